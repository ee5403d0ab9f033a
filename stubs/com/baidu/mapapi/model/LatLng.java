/*
 * Stand-in for the Baidu map SDK's LatLng (the served SDK needs Android native libraries that
 * cannot load here): a point in BD-09 coordinates.
 */
package com.baidu.mapapi.model;

public class LatLng {
	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
