/*
 * Handles the reply to the CancelOrder.do request. decode turns the JSON body into a
 * CancelOrderResponse with Gson. Both callbacks first dismiss the progress indicator. A transport
 * failure shows a fixed tip, while a reply with a non-zero errCode shows the server's message.
 */
package net.dorlevik.cabpassenger.http.action;

import com.google.gson.Gson;

import net.dorlevik.cabpassenger.CustomAppllication;
import net.dorlevik.cabpassenger.R;
import net.dorlevik.cabpassenger.http.bean.response.CancelOrderResponse;
import net.dorlevik.cabpassenger.http.interaction.HttpAction;
import net.dorlevik.cabpassenger.service.UiManager;

public class CancelOrderAction extends HttpAction<CancelOrderResponse> {

	@Override
	public void onFail(Exception cause) {
		UiManager.getInstance().cancelProgress();
		String tipStr = CustomAppllication.getInstance().getString(R.string.tip_cancel_order_fail);
		UiManager.getInstance().showShortToast(tipStr);
	}

	@Override
	public void onSucc(CancelOrderResponse cancelOrderResponse) {
		UiManager.getInstance().cancelProgress();
		// An errCode of 0 needs no further action here, so only errors are reported.
		if (cancelOrderResponse.getErrCode()!=0) {
			UiManager.getInstance().showShortToast(cancelOrderResponse.getErrMsg());
		}
	}

	@Override
	public CancelOrderResponse decode(String json) {
		return new Gson().fromJson(json, CancelOrderResponse.class);
	}

	@Override
	public String getUrl() {
		return "CancelOrder.do";
	}
}
