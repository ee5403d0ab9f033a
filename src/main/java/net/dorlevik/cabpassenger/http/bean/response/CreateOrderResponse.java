package net.dorlevik.cabpassenger.http.bean.response;

/** The CreateOrder.do reply: the new order's id and status. */
public class CreateOrderResponse extends HttpResponse {
	private String orderId;
	private int orderStatus;

	public String getOrderId() {
		return orderId;
	}

	public int getOrderStatus() {
		return orderStatus;
	}
}
