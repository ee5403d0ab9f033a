/*
 * Stand-in for the Baidu location SDK's LocationClient (the served SDK needs Android native
 * libraries that cannot load here). There is no device: the position is the setting
 * baidu.location ("lat,lon" in BD-09), the city the setting baidu.city. start() reports it once
 * on the main thread, as a first fix would arrive.
 */
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private boolean started;

	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void start() {
		started = true;
		String[] point = System.getProperty("baidu.location", "31.326524,121.528708").split(",");
		final BDLocation location = new BDLocation(Double.parseDouble(point[0].trim()),
				Double.parseDouble(point[1].trim()), System.getProperty("baidu.city", "上海市"));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (started) {
					for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
						listener.onReceiveLocation(location);
					}
				}
			}
		});
	}

	public void stop() {
		started = false;
	}
}
