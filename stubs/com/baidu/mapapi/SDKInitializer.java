/*
 * Stand-in for the Baidu map SDK's SDKInitializer: the served SDK needs Android native
 * libraries that cannot load on the JVM that runs this app here, so there is no engine to start.
 */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

	public static void initialize(Context context) {
	}
}
