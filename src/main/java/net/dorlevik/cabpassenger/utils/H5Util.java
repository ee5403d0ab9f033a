/*
 * Builds web page addresses on the service host. Each address passes its parameters as a
 * Gson-serialised JSON map in the jsonParam query value, tagged from=app and carrying the app's
 * current locale.
 */
package net.dorlevik.cabpassenger.utils;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import net.dorlevik.cabpassenger.CustomAppllication;
import net.dorlevik.cabpassenger.common.Constants;
import net.dorlevik.cabpassenger.common.PassengerConst;

public class H5Util {

	public static String getOrderListUrl() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("mobile", PassengerConst.mobile);
		params.put("from", "app");
		params.put("i18n", CustomAppllication.getInstance().getResources()
				.getConfiguration().locale.toString());
		return Constants.SERVICE_URL + "ShowCustomerOrders.do"
				+ "?jsonParam=" + new Gson().toJson(params);
	}

	public static String getOrderDetailUrl(String orderUrl) {
		String urlPrefix = orderUrl.substring(orderUrl.indexOf("//") + 2,
				orderUrl.indexOf("?"))
				+ ".do";
		String orderId = orderUrl.substring(orderUrl.indexOf("=") + 1);
		Map<String, String> params = new HashMap<String, String>();
		params.put("orderId", orderId);
		params.put("from", "app");
		params.put("i18n", CustomAppllication.getInstance().getResources()
				.getConfiguration().locale.toString());
		return Constants.SERVICE_URL + urlPrefix
				+ "?jsonParam=" + new Gson().toJson(params);
	}

}
