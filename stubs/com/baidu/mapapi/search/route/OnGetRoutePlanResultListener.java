/*
 * Stand-in for the Baidu map SDK's OnGetRoutePlanResultListener (the served SDK needs Android
 * native libraries that cannot load here); only the driving route.
 */
package com.baidu.mapapi.search.route;

public interface OnGetRoutePlanResultListener {
	void onGetDrivingRouteResult(DrivingRouteResult result);
}
