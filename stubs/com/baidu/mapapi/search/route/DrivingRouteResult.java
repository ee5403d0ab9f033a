/*
 * Stand-in for the Baidu map SDK's DrivingRouteResult (the served SDK needs Android native
 * libraries that cannot load here): length in metres and duration in seconds of a driving route.
 */
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

public class DrivingRouteResult extends SearchResult {
	private final int distance;
	private final int duration;

	DrivingRouteResult(int distance, int duration) {
		this.distance = distance;
		this.duration = duration;
	}

	public int getDistance() {
		return distance;
	}

	public int getDuration() {
		return duration;
	}
}
