/*
 * Stand-in for the Baidu map SDK's PoiInfo (the served SDK needs Android native libraries that
 * cannot load here): a place found by a search.
 */
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.model.LatLng;

public class PoiInfo {
	public String name;
	public String address;
	public LatLng location;
}
