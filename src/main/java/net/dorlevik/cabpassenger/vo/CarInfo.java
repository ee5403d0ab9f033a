package net.dorlevik.cabpassenger.vo;

/** A car as the server sends it: plate, type (1 taxi, 2-4 cars) and WGS84 position. */
public class CarInfo {
	private String carNo;
	private int carType;
	private double lat;
	private double lon;

	public String getCarNo() {
		return carNo;
	}

	public int getCarType() {
		return carType;
	}

	public double getLat() {
		return lat;
	}

	public double getLon() {
		return lon;
	}
}
