/*
 * Handles the reply to the evaluation request. Gson decodes the JSON; error code 0 passes on to
 * OrderManager.evaluateSuccess, any other code shows the server's message, and a failed request
 * shows a fixed toast.
 */
package net.dorlevik.cabpassenger.http.action;

import com.google.gson.Gson;

import net.dorlevik.cabpassenger.CustomAppllication;
import net.dorlevik.cabpassenger.R;
import net.dorlevik.cabpassenger.http.bean.response.EvaluateOrderResponse;
import net.dorlevik.cabpassenger.http.interaction.HttpAction;
import net.dorlevik.cabpassenger.service.OrderManager;
import net.dorlevik.cabpassenger.service.UiManager;

/** Sends the passenger's evaluation of the finished trip. */
public class EvaluateOrderAction extends HttpAction<EvaluateOrderResponse> {

	@Override
	public void onFail(Exception cause) {
		String tipStr = CustomAppllication.getInstance().getString(R.string.tip_evaluate_fail);
		UiManager.getInstance().showShortToast(tipStr);
	}

	@Override
	public void onSucc(EvaluateOrderResponse evaluateOrderResponse) {
		// Only a zero error code counts as accepted; otherwise the only effect is the toast.
		if (evaluateOrderResponse.getErrCode() == 0) {
			OrderManager.getInstance().evaluateSuccess();
		} else {
			UiManager.getInstance().showShortToast(evaluateOrderResponse.getErrMsg());
		}
	}

	@Override
	public EvaluateOrderResponse decode(String json) {
		return new Gson().fromJson(json, EvaluateOrderResponse.class);
	}

	@Override
	public String getUrl() {
		return "EvaluateOrder.do";
	}
}
