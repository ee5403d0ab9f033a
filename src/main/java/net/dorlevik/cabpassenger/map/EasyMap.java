package net.dorlevik.cabpassenger.map;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

import net.dorlevik.cabpassenger.vo.CarInfo;
import net.dorlevik.cabpassenger.vo.Origin;
import net.dorlevik.cabpassenger.vo.SerchAddress;

/**
 * The map as the screens use it. Points are BD-09; note lon before lat in onMapChange, centerTo
 * and bd09ToAddressName. Results arrive through the listeners, on the main thread.
 */
public interface EasyMap {

	interface OnGetReverseGeoCodeResultListener {
		void onGetReverseGeoCodeResult(SerchAddress serchAddress);
	}

	/** The map stopped moving; its centre. */
	interface OnMapChangeListener {
		void onMapChange(double lon, double lat);
	}

	/** Metres and seconds; isSuccess 0 when a route was found. */
	interface OnGetDrivingRouteResultListener {
		void onGetDrivingRouteResultListener(double totalDistance, double toalTime, int isSuccess);
	}

	void setOnGetReverseGeoCodeResultListener(OnGetReverseGeoCodeResultListener listener);

	void setOnMapChangeListener(OnMapChangeListener listener);

	void setOnGetDrivingRouteResultListener(OnGetDrivingRouteResultListener listener);

	/** The device location, or null before the first fix. */
	LatLng getCurrentLocation();

	void centerToLocation();

	void centerTo(double lon, double lat);

	void bd09ToAddressName(double lon, double lat);

	/** Shows the cars of carType (1 taxi, 2-4 a car type, 5 any car); their points are WGS84. */
	void loadNearEmpty(List<CarInfo> cars, int carType);

	void setMapZoom();

	void getDriverRoute(Origin start, Origin end);
}
