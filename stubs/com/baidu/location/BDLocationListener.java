/*
 * Stand-in for the Baidu location SDK's BDLocationListener (the served SDK needs Android native
 * libraries that cannot load here).
 */
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
