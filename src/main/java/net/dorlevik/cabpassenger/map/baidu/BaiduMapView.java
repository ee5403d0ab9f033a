/*
 * Shows the Baidu map inside a fragment and serves the screens' EasyMap calls. The constructor
 * wires the geocoder and the route searcher, whose results go to whichever listeners are set when
 * they arrive. onCreateView makes the map, applies a stored centre and starts location updates,
 * which onDestroyView stops. Each time the map settles, its centre goes to the home screen and the
 * map-change listener. Each location fix updates currentLocation and the shared
 * PassengerConst.curCity.
 */
package net.dorlevik.cabpassenger.map.baidu;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMap.OnMapStatusChangeListener;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.RoutePlanSearch;

import java.util.ArrayList;
import java.util.List;

import net.dorlevik.cabpassenger.activity.HomepageActivity;
import net.dorlevik.cabpassenger.common.PassengerConst;
import net.dorlevik.cabpassenger.map.EasyMap;
import net.dorlevik.cabpassenger.utils.FunUtils;
import net.dorlevik.cabpassenger.vo.CarInfo;
import net.dorlevik.cabpassenger.vo.Origin;
import net.dorlevik.cabpassenger.vo.SerchAddress;

/**
 * EasyMap on the Baidu map. It takes listeners and calls before its view exists (the fragment is
 * added asynchronously): a centre asked for then is applied when the map is made. When the map
 * stops moving it reports the centre to the home screen (setCenterOrigim) and the map-change
 * listener.
 */
public class BaiduMapView extends Fragment implements EasyMap {
	/**
	 * The zoom level that setMapZoom restores; centerTo keeps whatever zoom is current.
	 */
	private static final float DEFAULT_ZOOM = 17;
	private MapView mapView;
	private BaiduMap baiduMap;
	private LocationClient locationClient;
	private final GeoCoder geoCoder = GeoCoder.newInstance();
	private final RoutePlanSearch routePlanSearch = RoutePlanSearch.newInstance();
	private LatLng currentLocation;
	/**
	 * A centre asked for while baiduMap was still null. onCreateView applies it once the map
	 * exists, and centerTo clears it.
	 */
	private LatLng pendingCenter;
	/**
	 * The markers that loadNearEmpty last drew, kept so the next call can remove them before
	 * drawing the new set.
	 */
	private final List<Marker> carMarkers = new ArrayList<Marker>();
	private OnGetReverseGeoCodeResultListener reverseGeoCodeResultListener;
	private OnMapChangeListener mapChangeListener;
	private OnGetDrivingRouteResultListener drivingRouteResultListener;

	public BaiduMapView() {
		geoCoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
			@Override
			public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
				// A failed lookup is dropped: neither curCity nor the listener hears of it.
				if (result.error != SearchResult.ERRORNO.NO_ERROR) {
					return;
				}
				PassengerConst.curCity = result.getCity();
				if (reverseGeoCodeResultListener != null) {
					SerchAddress serchAddress = new SerchAddress();
					serchAddress.setAddress(result.getAddress());
					// The address name field receives the city, not a place name.
					serchAddress.setAddressName(result.getCity());
					reverseGeoCodeResultListener.onGetReverseGeoCodeResult(serchAddress);
				}
			}
		});
		routePlanSearch.setOnGetRoutePlanResultListener(new OnGetRoutePlanResultListener() {
			@Override
			public void onGetDrivingRouteResult(DrivingRouteResult result) {
				if (drivingRouteResultListener != null) {
					// The distance and duration are passed even when the search failed, with
					// isSuccess 1. They describe a route found only when isSuccess is 0.
					drivingRouteResultListener.onGetDrivingRouteResultListener(result.getDistance(),
							result.getDuration(), result.error == SearchResult.ERRORNO.NO_ERROR ? 0 : 1);
				}
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mapView = new MapView(getActivity());
		baiduMap = mapView.getMap();
		baiduMap.setOnMapStatusChangeListener(new OnMapStatusChangeListener() {
			@Override
			public void onMapStatusChangeFinish(MapStatus status) {
				Origin center = new Origin();
				center.setPointLat(status.target.latitude);
				center.setPointLon(status.target.longitude);
				// Only the home screen is told of the new centre; when the fragment sits in
				// another activity, only the listener hears.
				if (getActivity() instanceof HomepageActivity) {
					((HomepageActivity) getActivity()).setCenterOrigim(center);
				}
				if (mapChangeListener != null) {
					mapChangeListener.onMapChange(status.target.longitude, status.target.latitude);
				}
			}
		});
		// Applied only after baiduMap is set, since centerTo merely stores the point while
		// baiduMap is null.
		if (pendingCenter != null) {
			centerTo(pendingCenter.longitude, pendingCenter.latitude);
		}
		// A new client is made each time the view is created, and onDestroyView stops it.
		locationClient = new LocationClient(getActivity().getApplicationContext());
		locationClient.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				boolean first = currentLocation == null;
				currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
				PassengerConst.curCity = location.getCity();
				// Centres on the device only on the first fix, and only when pendingCenter is null
				// at that moment. Later fixes just update currentLocation.
				if (first && pendingCenter == null) {
					centerToLocation();
				}
			}
		});
		locationClient.start();
		return mapView;
	}

	@Override
	public void onDestroyView() {
		locationClient.stop();
		super.onDestroyView();
	}

	@Override
	public void setOnGetReverseGeoCodeResultListener(OnGetReverseGeoCodeResultListener listener) {
		reverseGeoCodeResultListener = listener;
	}

	@Override
	public void setOnMapChangeListener(OnMapChangeListener listener) {
		mapChangeListener = listener;
	}

	@Override
	public void setOnGetDrivingRouteResultListener(OnGetDrivingRouteResultListener listener) {
		drivingRouteResultListener = listener;
	}

	@Override
	public LatLng getCurrentLocation() {
		return currentLocation;
	}

	@Override
	public void centerToLocation() {
		if (currentLocation != null) {
			centerTo(currentLocation.longitude, currentLocation.latitude);
		}
	}

	@Override
	public void centerTo(double lon, double lat) {
		// The interface takes lon first, but LatLng takes lat first: centerTo(116.4, 39.9) builds
		// LatLng(39.9, 116.4).
		LatLng target = new LatLng(lat, lon);
		if (baiduMap == null) {
			pendingCenter = target;
		} else {
			pendingCenter = null;
			// Keeps the current zoom and moves only the target.
			baiduMap.setMapStatus(new MapStatus(target, baiduMap.getMapStatus().zoom));
		}
	}

	/** Reverse geocoding of a map point (BD-09, as the map gives it). */
	@Override
	public void bd09ToAddressName(double lon, double lat) {
		geoCoder.reverseGeoCode(new LatLng(lat, lon));
	}

	@Override
	public void loadNearEmpty(List<CarInfo> cars, int carType) {
		// Before the map exists, the car list is ignored, not stored.
		if (baiduMap == null) {
			return;
		}
		for (Marker marker : carMarkers) {
			marker.remove();
		}
		carMarkers.clear();
		for (CarInfo car : cars) {
			// carType 5 keeps every car that is not type 1; any other value keeps exact matches.
			// For cars of types 1, 2 and 3, carType 5 draws types 2 and 3, while carType 2 draws
			// only type 2.
			if (carType == 5 ? car.getCarType() != 1 : car.getCarType() == carType) {
				// Each car's WGS84 point goes through FunUtils.getBaiduLatLng before it is drawn,
				// and the marker is labelled with the car number.
				carMarkers.add(baiduMap.addMarker(FunUtils.getBaiduLatLng(car.getLat(), car.getLon()),
						car.getCarNo()));
			}
		}
	}

	@Override
	public void setMapZoom() {
		if (baiduMap != null) {
			// Keeps the centre and resets the zoom to DEFAULT_ZOOM.
			baiduMap.setMapStatus(new MapStatus(baiduMap.getMapStatus().target, DEFAULT_ZOOM));
		}
	}

	@Override
	public void getDriverRoute(Origin start, Origin end) {
		// The result comes back asynchronously through the route listener wired in the
		// constructor.
		routePlanSearch.drivingSearch(new LatLng(start.getPointLat(), start.getPointLon()),
				new LatLng(end.getPointLat(), end.getPointLon()));
	}
}
