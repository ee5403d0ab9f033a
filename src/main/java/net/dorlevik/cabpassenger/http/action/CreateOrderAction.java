/*
 * Handles the reply to the create-order request: Gson turns the JSON into a CreateOrderResponse,
 * and onSucc either fills in the current order and starts tracking or shows the server's message.
 * A failed request shows a fixed toast and changes nothing.
 */
package net.dorlevik.cabpassenger.http.action;

import com.google.gson.Gson;

import net.dorlevik.cabpassenger.CustomAppllication;
import net.dorlevik.cabpassenger.R;
import net.dorlevik.cabpassenger.http.bean.response.CreateOrderResponse;
import net.dorlevik.cabpassenger.http.interaction.HttpAction;
import net.dorlevik.cabpassenger.service.OrderManager;
import net.dorlevik.cabpassenger.service.RefreshOrderStatusThread;
import net.dorlevik.cabpassenger.service.UiManager;

/**
 * Creates the order that OrderManager.createOrder built. On success the order gets its id and
 * status, the search for a car starts and the order is tracked.
 */
public class CreateOrderAction extends HttpAction<CreateOrderResponse> {

	@Override
	public void onFail(Exception cause) {
		String tipStr = CustomAppllication.getInstance().getString(R.string.tip_create_order_fail);
		UiManager.getInstance().showShortToast(tipStr);
	}

	@Override
	public void onSucc(CreateOrderResponse createOrderResponse) {
		// Error code 0 means the order exists on the server; any other code leaves the order
		// without an id.
		if (createOrderResponse.getErrCode() == 0) {
			OrderManager.getInstance().getCurrentOrder().setOrderId(createOrderResponse.getOrderId());
			OrderManager.getInstance().getCurrentOrder().setOrderStatus(createOrderResponse.getOrderStatus());
			// The id and status are set first, then the car search state, and only then does a new
			// status polling thread start.
			OrderManager.getInstance().lookingCarDeal();
			new RefreshOrderStatusThread().start();
		} else {
			UiManager.getInstance().showShortToast(createOrderResponse.getErrMsg());
		}
	}

	@Override
	public CreateOrderResponse decode(String json) {
		return new Gson().fromJson(json, CreateOrderResponse.class);
	}

	@Override
	public String getUrl() {
		return "CreateOrder.do";
	}
}
