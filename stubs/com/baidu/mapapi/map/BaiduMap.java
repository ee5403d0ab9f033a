/*
 * Stand-in for the Baidu map SDK's BaiduMap (the served SDK needs Android native libraries that
 * cannot load here): keeps the map status and the markers put on it, draws nothing. A status set
 * through setMapStatus ends its move on the main thread, as an animated move would; a map moved
 * again before its move has finished stops once, reporting only the last status.
 */
package com.baidu.mapapi.map;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

	public interface OnMapStatusChangeListener {
		void onMapStatusChangeFinish(MapStatus status);
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private MapStatus status = new MapStatus(new LatLng(0, 0), 15);
	private OnMapStatusChangeListener listener;

	public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
		this.listener = listener;
	}

	public MapStatus getMapStatus() {
		return status;
	}

	public void setMapStatus(final MapStatus status) {
		this.status = status;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null && BaiduMap.this.status == status) {
					listener.onMapStatusChangeFinish(status);
				}
			}
		});
	}

	public Marker addMarker(LatLng position, String title) {
		Marker marker = new Marker(this, position, title);
		markers.add(marker);
		return marker;
	}

	void remove(Marker marker) {
		markers.remove(marker);
	}

	/** The markers on the map, in the order they were added. */
	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers);
	}
}
