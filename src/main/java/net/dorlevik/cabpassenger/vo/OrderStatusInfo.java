package net.dorlevik.cabpassenger.vo;

/** The order's status code (see OrderStatus). */
public class OrderStatusInfo {
	private int orderStatus;

	public int getOrderStatus() {
		return orderStatus;
	}
}
