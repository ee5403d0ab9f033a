/*
 * Stand-in for the Baidu map SDK's GeoCoder (the served SDK needs Android native libraries that
 * cannot load here; there is no address database either). The address of a point is made from
 * the point itself: a road for each band of 0.005 degrees of latitude and a house number for each
 * 0.0005 degrees of longitude, so nearby points share a road and the same point always gets the
 * same address. The city is the setting baidu.city. Results arrive on the main thread.
 */
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

public class GeoCoder {
	private OnGetGeoCoderResultListener listener;

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	public boolean reverseGeoCode(final LatLng location) {
		final ReverseGeoCodeResult result = new ReverseGeoCodeResult(location, addressOf(location),
				System.getProperty("baidu.city", "上海市"));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onGetReverseGeoCodeResult(result);
				}
			}
		});
		return true;
	}

	public static String addressOf(LatLng point) {
		long road = Math.floorMod((long) Math.floor(point.latitude * 200), 100) + 1;
		long number = Math.floorMod((long) Math.floor(point.longitude * 2000), 500) * 2 + 1;
		return "纬" + road + "路" + number + "号";
	}

	public void destroy() {
		listener = null;
	}
}
