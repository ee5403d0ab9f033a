package net.dorlevik.cabpassenger.vo;

/** The driver of the dispatched car. */
public class DriverInfo {
	private String driverNo;

	public String getDriverNo() {
		return driverNo;
	}
}
