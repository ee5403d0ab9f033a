/*
 * Carries a new order's fields to CreateOrder.do. HttpService passes the whole object to Gson,
 * which serialises its fields by reflection, so each field name is the JSON key the server reads.
 * Getters play no part in that: fields that have only a setter are still sent.
 */
package net.dorlevik.cabpassenger.http.bean.request;

/**
 * The CreateOrder.do request, sent as it is (Gson field names). Points are WGS84 when sent.
 */
public class CreateOrderRequest {
	/**
	 * Numeric fields left unset go out as 0. Null Strings are left out of the JSON, as Gson skips
	 * nulls by default.
	 */
	private int carType;
	private String destAddrName;
	private double destLat;
	private double destLon;
	private String mobile;
	private String orderAddrName;
	private double orderLat;
	private double orderLon;
	/**
	 * Sent as a JSON number although no getter exists for it.
	 */
	private long orderTime;
	private int orderType;
	private String remarks;
	/**
	 * The field name is the wire key, so it must stay as spelt even if its setter is renamed.
	 */
	private double callCose;
	private int isShared;
	private int tip;

	public int getCarType() {
		return carType;
	}

	public void setCarType(int carType) {
		this.carType = carType;
	}

	public String getDestAddrName() {
		return destAddrName;
	}

	public void setDestAddrName(String destAddrName) {
		this.destAddrName = destAddrName;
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

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getOrderAddrName() {
		return orderAddrName;
	}

	public void setOrderAddrName(String orderAddrName) {
		this.orderAddrName = orderAddrName;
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

	public void setOrderTime(long orderTime) {
		this.orderTime = orderTime;
	}

	public int getOrderType() {
		return orderType;
	}

	public void setOrderType(int orderType) {
		this.orderType = orderType;
	}

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	public void setCallCose(double callCose) {
		this.callCose = callCose;
	}

	public void setIsShared(int isShared) {
		this.isShared = isShared;
	}

	public int getTip() {
		return tip;
	}

	public void setTip(int tip) {
		this.tip = tip;
	}
}
