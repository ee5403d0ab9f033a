/*
 * Stand-in for the Baidu map SDK's OnGetGeoCoderResultListener (the served SDK needs Android
 * native libraries that cannot load here).
 */
package com.baidu.mapapi.search.geocode;

public interface OnGetGeoCoderResultListener {
	void onGetReverseGeoCodeResult(ReverseGeoCodeResult result);
}
