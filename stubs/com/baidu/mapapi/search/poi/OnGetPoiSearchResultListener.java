/*
 * Stand-in for the Baidu map SDK's OnGetPoiSearchResultListener (the served SDK needs Android
 * native libraries that cannot load here).
 */
package com.baidu.mapapi.search.poi;

public interface OnGetPoiSearchResultListener {
	void onGetPoiResult(PoiResult result);
}
