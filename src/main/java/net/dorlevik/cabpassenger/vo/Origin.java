package net.dorlevik.cabpassenger.vo;

import java.io.Serializable;

/**
 * A start or destination point: BD-09 coordinates, the address shown and a second line (the place
 * or area name).
 */
public class Origin implements Serializable {
	private static final long serialVersionUID = 1L;

	private String address;
	private String addressName;
	private double pointLat;
	private double pointLon;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getAddressName() {
		return addressName;
	}

	public void setAddressName(String addressName) {
		this.addressName = addressName;
	}

	public double getPointLat() {
		return pointLat;
	}

	public void setPointLat(double pointLat) {
		this.pointLat = pointLat;
	}

	public double getPointLon() {
		return pointLon;
	}

	public void setPointLon(double pointLon) {
		this.pointLon = pointLon;
	}
}
