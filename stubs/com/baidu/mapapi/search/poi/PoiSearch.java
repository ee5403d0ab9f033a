/*
 * Stand-in for the Baidu map SDK's PoiSearch (the served SDK needs Android native libraries that
 * cannot load here; there is no place database either). A search around a point finds five
 * places named after the keyword, 0.8 to 4.4 km away in five directions, each with the address
 * that GeoCoder gives its point; an empty keyword finds nothing. Results arrive on the main thread.
 */
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCoder;

public class PoiSearch {
	private OnGetPoiSearchResultListener listener;

	public static PoiSearch newInstance() {
		return new PoiSearch();
	}

	public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
		this.listener = listener;
	}

	public boolean searchNearby(LatLng center, String keyword) {
		final PoiResult result = new PoiResult();
		String name = keyword == null ? "" : keyword.trim();
		for (int i = 0; name.length() > 0 && i < 5; i++) {
			double metres = 800 + 900 * i;
			double bearing = Math.toRadians(30 + 72 * i);
			double lat = center.latitude + metres * Math.cos(bearing) / 111320;
			double lon = center.longitude + metres * Math.sin(bearing)
					/ (111320 * Math.cos(Math.toRadians(center.latitude)));
			PoiInfo poi = new PoiInfo();
			poi.name = name + (i + 1);
			poi.location = new LatLng(lat, lon);
			poi.address = GeoCoder.addressOf(poi.location);
			result.getAllPoi().add(poi);
		}
		if (result.getAllPoi().isEmpty()) {
			result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onGetPoiResult(result);
				}
			}
		});
		return true;
	}

	public void destroy() {
		listener = null;
	}
}
