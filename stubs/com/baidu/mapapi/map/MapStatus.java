/*
 * Stand-in for the Baidu map SDK's MapStatus (the served SDK needs Android native libraries that
 * cannot load here): the map's centre (BD-09) and zoom level.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatus {
	public final LatLng target;
	public final float zoom;

	public MapStatus(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
