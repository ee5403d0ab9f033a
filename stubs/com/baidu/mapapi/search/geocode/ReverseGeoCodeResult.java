/*
 * Stand-in for the Baidu map SDK's ReverseGeoCodeResult (the served SDK needs Android native
 * libraries that cannot load here): the address of a point.
 */
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

public class ReverseGeoCodeResult extends SearchResult {
	private final LatLng location;
	private final String address;
	private final String city;

	ReverseGeoCodeResult(LatLng location, String address, String city) {
		this.location = location;
		this.address = address;
		this.city = city;
	}

	public LatLng getLocation() {
		return location;
	}

	public String getAddress() {
		return address;
	}

	public String getCity() {
		return city;
	}
}
