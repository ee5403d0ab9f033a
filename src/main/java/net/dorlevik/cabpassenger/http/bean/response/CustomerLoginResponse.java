/*
 * Holds what the login reply returns about the customer and any order still under way. Gson fills
 * each field from the JSON key that matches its name.
 */
package net.dorlevik.cabpassenger.http.bean.response;

import net.dorlevik.cabpassenger.vo.CarInfo;
import net.dorlevik.cabpassenger.vo.CurrentOrder;
import net.dorlevik.cabpassenger.vo.CustomerInfo;
import net.dorlevik.cabpassenger.vo.DriverInfo;

/** The CustomerLogin.do reply: the customer, an ongoing order with its car and driver. */
public class CustomerLoginResponse extends HttpResponse {
	private CustomerInfo customerInfo;
	/**
	 * Null when the reply carries no currentOrder key, as Gson leaves absent fields unset; the
	 * same holds for the car and driver fields.
	 */
	private CurrentOrder currentOrder;
	private CarInfo carInfo;
	private DriverInfo driverInfo;
	private String alpNotifyUrl;

	public CustomerInfo getCustomerInfo() {
		return customerInfo;
	}

	public CurrentOrder getCurrentOrder() {
		return currentOrder;
	}

	public CarInfo getCarInfo() {
		return carInfo;
	}

	public DriverInfo getDriverInfo() {
		return driverInfo;
	}

	public String getAlpNotifyUrl() {
		return alpNotifyUrl;
	}
}
