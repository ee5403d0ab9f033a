/*
 * Stand-in for the Baidu map SDK's RoutePlanSearch (the served SDK needs Android native libraries
 * that cannot load here; there is no road network either). A driving route is the straight line
 * lengthened by 30% for the roads, driven at 30 km/h; a point at 0,0 (no point) is not found.
 * Results arrive on the main thread.
 */
package com.baidu.mapapi.search.route;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.utils.DistanceUtil;

public class RoutePlanSearch {
	private OnGetRoutePlanResultListener listener;

	public static RoutePlanSearch newInstance() {
		return new RoutePlanSearch();
	}

	public void setOnGetRoutePlanResultListener(OnGetRoutePlanResultListener listener) {
		this.listener = listener;
	}

	public boolean drivingSearch(LatLng from, LatLng to) {
		double metres = DistanceUtil.getDistance(from, to) * 1.3;
		final DrivingRouteResult result = new DrivingRouteResult((int) Math.round(metres),
				(int) Math.round(metres / (30 / 3.6)));
		if ((from.latitude == 0 && from.longitude == 0) || (to.latitude == 0 && to.longitude == 0)) {
			result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onGetDrivingRouteResult(result);
				}
			}
		});
		return true;
	}

	public void destroy() {
		listener = null;
	}
}
