/*
 * Stand-in for the Baidu map SDK's Marker (the served SDK needs Android native libraries that
 * cannot load here): a point with a title on a BaiduMap.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class Marker {
	private final BaiduMap map;
	private final LatLng position;
	private final String title;

	Marker(BaiduMap map, LatLng position, String title) {
		this.map = map;
		this.position = position;
		this.title = title;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public void remove() {
		map.remove(this);
	}
}
