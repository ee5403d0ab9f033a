/*
 * Holds one order as plain fields with getters and setters, with no checks or derived values.
 * Customer name, phone, note, order time and order type have setters only here, so they are
 * written in but never read back through this class.
 */
package net.dorlevik.cabpassenger.vo;

/**
 * The passenger's order: as createOrder builds it (BD-09 points) or as the login reply sends an
 * ongoing one. orderStatus is a code of OrderStatus; serviceCost is the tip.
 */
public class CurrentOrder {
	private String orderId;
	/**
	 * Unset fields keep Java defaults, null for strings and 0 for numbers, so an orderStatus or
	 * carType of 0 cannot be told apart from one never set.
	 */
	private int orderStatus;
	private String customerName;
	private String orderTel;
	private String pickupPlace;
	private String destPlace;
	private String simpleMsg;
	/**
	 * The order and destination coordinates are stored exactly as given; no conversion between
	 * coordinate systems happens here.
	 */
	private double orderLat;
	private double orderLon;
	private double destLat;
	private double destLon;
	/**
	 * orderTime is stored as passed, with no check of its unit or range.
	 */
	private long orderTime;
	private int orderType;
	private int carType;
	private double serviceCost;

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public int getOrderStatus() {
		return orderStatus;
	}

	public void setOrderStatus(int orderStatus) {
		this.orderStatus = orderStatus;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public void setOrderTel(String orderTel) {
		this.orderTel = orderTel;
	}

	public String getPickupPlace() {
		return pickupPlace;
	}

	public void setPickupPlace(String pickupPlace) {
		this.pickupPlace = pickupPlace;
	}

	public String getDestPlace() {
		return destPlace;
	}

	public void setDestPlace(String destPlace) {
		this.destPlace = destPlace;
	}

	public void setSimpleMsg(String simpleMsg) {
		this.simpleMsg = simpleMsg;
	}

	public double getOrderLat() {
		return orderLat;
	}

	public void setOrderLat(double orderLat) {
		this.orderLat = orderLat;
	}

	public double getOrderLon() {
		return orderLon;
	}

	public void setOrderLon(double orderLon) {
		this.orderLon = orderLon;
	}

	public double getDestLat() {
		return destLat;
	}

	public void setDestLat(double destLat) {
		this.destLat = destLat;
	}

	public double getDestLon() {
		return destLon;
	}

	public void setDestLon(double destLon) {
		this.destLon = destLon;
	}

	public void setOrderTime(long orderTime) {
		this.orderTime = orderTime;
	}

	public void setOrderType(int orderType) {
		this.orderType = orderType;
	}

	public int getCarType() {
		return carType;
	}

	public void setCarType(int carType) {
		this.carType = carType;
	}

	public double getServiceCost() {
		return serviceCost;
	}

	public void setServiceCost(double serviceCost) {
		this.serviceCost = serviceCost;
	}
}
