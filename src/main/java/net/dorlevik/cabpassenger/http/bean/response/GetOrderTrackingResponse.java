/*
 * Holds one polling reply for an order. Gson fills each field from the matching JSON key, and any
 * key the reply omits stays null.
 */
package net.dorlevik.cabpassenger.http.bean.response;

import net.dorlevik.cabpassenger.vo.CarInfo;
import net.dorlevik.cabpassenger.vo.DispatchInfo;
import net.dorlevik.cabpassenger.vo.DriverInfo;
import net.dorlevik.cabpassenger.vo.FeeInfo;
import net.dorlevik.cabpassenger.vo.OrderStatusInfo;

/** The GetOrderTracking.do reply: the order's status and what goes with its stage. */
public class GetOrderTrackingResponse extends HttpResponse {
	/**
	 * This is an object here, unlike the int orderStatus of the create-order reply, so the server
	 * must send a JSON object under this key.
	 */
	private OrderStatusInfo orderStatus;
	private DispatchInfo dispatchInfo;
	private CarInfo carInfo;
	private DriverInfo driverInfo;
	private FeeInfo feeInfo;

	public OrderStatusInfo getOrderStatus() {
		return orderStatus;
	}

	public DispatchInfo getDispatchInfo() {
		return dispatchInfo;
	}

	public CarInfo getCarInfo() {
		return carInfo;
	}

	public DriverInfo getDriverInfo() {
		return driverInfo;
	}

	public FeeInfo getFeeInfo() {
		return feeInfo;
	}
}
