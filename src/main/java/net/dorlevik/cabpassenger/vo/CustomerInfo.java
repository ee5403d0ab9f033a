package net.dorlevik.cabpassenger.vo;

/**
 * The logged-in customer as the server sends it. Home and company are WGS84 from the server and
 * BD-09 after login; 0 means not set.
 */
public class CustomerInfo {
	private String nickName;
	/** 1 man, else woman */
	private int gender;
	private double homeLat;
	private double homeLon;
	private double compLat;
	private double compLon;

	public String getNickName() {
		return nickName;
	}

	public int getGender() {
		return gender;
	}

	public double getHomeLat() {
		return homeLat;
	}

	public void setHomeLat(double homeLat) {
		this.homeLat = homeLat;
	}

	public double getHomeLon() {
		return homeLon;
	}

	public void setHomeLon(double homeLon) {
		this.homeLon = homeLon;
	}

	public double getCompLat() {
		return compLat;
	}

	public void setCompLat(double compLat) {
		this.compLat = compLat;
	}

	public double getCompLon() {
		return compLon;
	}

	public void setCompLon(double compLon) {
		this.compLon = compLon;
	}
}
