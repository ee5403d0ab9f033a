/*
 * Handles the reply to the GetFeeStrategies.do request. On errCode 0 it stores the strategy list
 * in OrderManager, then updates FeeUtil. Neither callback dismisses a progress indicator; errors
 * only show a toast, with a fixed tip on transport failure and the server's message otherwise.
 */
package net.dorlevik.cabpassenger.http.action;

import com.google.gson.Gson;

import java.util.List;

import net.dorlevik.cabpassenger.CustomAppllication;
import net.dorlevik.cabpassenger.R;
import net.dorlevik.cabpassenger.http.bean.response.GetFeeStrategiesResponse;
import net.dorlevik.cabpassenger.http.interaction.HttpAction;
import net.dorlevik.cabpassenger.service.OrderManager;
import net.dorlevik.cabpassenger.service.UiManager;
import net.dorlevik.cabpassenger.utils.FeeUtil;
import net.dorlevik.cabpassenger.vo.FeeStrategy;

public class GetFeeStrategiesAction extends HttpAction<GetFeeStrategiesResponse> {

	@Override
	public void onFail(Exception cause) {
		String tipStr = CustomAppllication.getInstance().getString(R.string.tip_fee_strategies_fail);
		UiManager.getInstance().showShortToast(tipStr);
	}

	@Override
	public void onSucc(GetFeeStrategiesResponse feeStrategiesResponse) {
		if (feeStrategiesResponse.getErrCode()==0) {
			List<FeeStrategy> feeStrategies = feeStrategiesResponse.getFeeStrategies();
			OrderManager.getInstance().setFeeStrategies(feeStrategies);
			// Runs only after the list has been stored through setFeeStrategies, keeping that
			// order.
			FeeUtil.getInstance().setTipParameters(1);
			//如果是派发（已订单状态）获取派发的费用
			if (OrderManager.getInstance().getCurrentOrder()!=null) {
				FeeUtil.getInstance().getRetainerFee(OrderManager.getInstance().getCurrentOrder().getCarType());
			}
			
		}else{
			UiManager.getInstance().showShortToast(feeStrategiesResponse.getErrMsg());
		}
	}

	@Override
	public GetFeeStrategiesResponse decode(String json) {
		return new Gson().fromJson(json, GetFeeStrategiesResponse.class);
	}

	@Override
	public String getUrl() {
		return "GetFeeStrategies.do";
	}
}
