/*
 * Holds one latitude and longitude pair, set only in the constructor and read through getters.
 */
package net.dorlevik.cabpassenger.vo;

/** A WGS84 point. */
public class Gps {
	private final double lat;
	private final double lon;

	public Gps(double lat, double lon) {
		this.lat = lat;
		this.lon = lon;
	}

	public double getLat() {
		return lat;
	}

	public double getLon() {
		return lon;
	}
}
