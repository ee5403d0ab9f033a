/*
 * Handles the reply to the GetEpayPrePayId.do request. Both callbacks dismiss the progress
 * indicator. A transport failure shows a fixed tip, and a server error shows the server's message.
 */
package net.dorlevik.cabpassenger.http.action;

import com.google.gson.Gson;

import net.dorlevik.cabpassenger.CustomAppllication;
import net.dorlevik.cabpassenger.R;
import net.dorlevik.cabpassenger.http.bean.response.GetEpayPrePayIdResponse;
import net.dorlevik.cabpassenger.http.interaction.HttpAction;
import net.dorlevik.cabpassenger.service.OrderManager;
import net.dorlevik.cabpassenger.service.UiManager;

public class GetEpayPrePayIdAction extends HttpAction<GetEpayPrePayIdResponse> {

	@Override
	public void onFail(Exception cause) {
		UiManager.getInstance().cancelProgress();
		String tipStr = CustomAppllication.getInstance().getString(R.string.tip_lanzhou_preid_fail);
		UiManager.getInstance().showShortToast(tipStr);
	}

	@Override
	public void onSucc(GetEpayPrePayIdResponse getLanZhouPrePayIdResponse) {
		UiManager.getInstance().cancelProgress();
		if (getLanZhouPrePayIdResponse.getErrCode()==0) {
			// On errCode 0, the returned prePayId is handed to OrderManager.requestLanzhouPay,
			// which carries the payment on to its next request. No toast is shown on this path.
			String prePayId = getLanZhouPrePayIdResponse.getPrePayId();
			OrderManager.getInstance().requestLanzhouPay(prePayId);
		}else{
			UiManager.getInstance().showShortToast(getLanZhouPrePayIdResponse.getErrMsg());
		}
	}

	@Override
	public GetEpayPrePayIdResponse decode(String json) {
		return new Gson().fromJson(json, GetEpayPrePayIdResponse.class);
	}

	@Override
	public String getUrl() {
		return "GetEpayPrePayId.do";
	}
}
