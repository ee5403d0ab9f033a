/*
 * Stand-in for the Baidu map SDK's MapView (the served SDK needs Android native libraries that
 * cannot load here): a view that draws nothing and holds one BaiduMap.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.view.View;

public class MapView extends View {
	private final BaiduMap map = new BaiduMap();

	public MapView(Context context) {
		super(context);
	}

	public BaiduMap getMap() {
		return map;
	}
}
