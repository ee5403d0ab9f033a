package net.dorlevik.cabpassenger.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

import net.dorlevik.cabpassenger.CustomAppllication;
import net.dorlevik.cabpassenger.R;
import net.dorlevik.cabpassenger.adapter.DrawAdapter;
import net.dorlevik.cabpassenger.common.ActName;
import net.dorlevik.cabpassenger.common.PassengerConst;
import net.dorlevik.cabpassenger.enums.AppStatus;
import net.dorlevik.cabpassenger.map.EasyMap;
import net.dorlevik.cabpassenger.map.EasyMap.OnGetDrivingRouteResultListener;
import net.dorlevik.cabpassenger.map.EasyMap.OnGetReverseGeoCodeResultListener;
import net.dorlevik.cabpassenger.map.EasyMap.OnMapChangeListener;
import net.dorlevik.cabpassenger.map.baidu.BaiduMapView;
import net.dorlevik.cabpassenger.service.OrderManager;
import net.dorlevik.cabpassenger.service.UiManager;
import net.dorlevik.cabpassenger.service.UsableCarsManager;
import net.dorlevik.cabpassenger.utils.BgUtils;
import net.dorlevik.cabpassenger.utils.FeeUtil;
import net.dorlevik.cabpassenger.utils.FunUtils;
import net.dorlevik.cabpassenger.utils.StringUtil;
import net.dorlevik.cabpassenger.view.PickerScrollView;
import net.dorlevik.cabpassenger.view.PickerScrollView.onSelectListener;
import net.dorlevik.cabpassenger.vo.CarInfo;
import net.dorlevik.cabpassenger.vo.CurrentOrder;
import net.dorlevik.cabpassenger.vo.DispatchInfo;
import net.dorlevik.cabpassenger.vo.Origin;
import net.dorlevik.cabpassenger.vo.Pickers;
import net.dorlevik.cabpassenger.vo.SerchAddress;

/**
 * Handles its own clicks in onClick by switching on the clicked view's id.
 */
public class HomepageActivity extends BaseActivity implements OnClickListener {
	@ViewInject(R.id.drawer_layout)
	private DrawerLayout drawlayout;
	@ViewInject(R.id.location_balloon)
	private RelativeLayout balloon;
	@ViewInject(R.id.baidumap_administrator)
	private ImageButton admin;
	@ViewInject(R.id.location_title)
	private TextView location_title;
	@ViewInject(R.id.location_body)
	private TextView location_body;
	@ViewInject(R.id.left_drawer)
	private ListView drawerList;
	@ViewInject(R.id.baidumap_mylocation)
	private ImageButton baidumap_mylocation;
	@ViewInject(R.id.address_start)
	private TextView address_start;
	@ViewInject(R.id.address_end)
	private TextView address_end;
	@ViewInject(R.id.car_reward)
	private EditText car_reward;
	@ViewInject(R.id.car_reward_all)
	private LinearLayout car_reward_all;
	@ViewInject(R.id.baidumap_cancel)
	private TextView baidumap_cancel;
	@ViewInject(R.id.baidumap_car)
	private TextView baidumap_car;
	@ViewInject(R.id.baidumap_taxi)
	private TextView baidumap_taxi;
	@ViewInject(R.id.car_comfortableluxury_car)
	private TextView comfortable_car;
	@ViewInject(R.id.car_business_car)
	private TextView business_car;
	@ViewInject(R.id.car_luxury_car)
	private TextView luxury_car;
	@ViewInject(R.id.car_chooser)
	private LinearLayout car_chooser;
	@ViewInject(R.id.baidumap_origin_name_address)
	private TextView baidumap_origin_name_address;
	@ViewInject(R.id.baidumap_terminal_name_address)
	private TextView baidumap_terminal_name_address;
	@ViewInject(R.id.baidumap_origin_terminal_distance)
	private TextView baidumap_origin_terminal_distance;
	@ViewInject(R.id.baidumap_layout)
	private RelativeLayout baidumap_layout;
	@ViewInject(R.id.baidumap_origin_layout)
	private RelativeLayout baidumap_origin_layout;
	@ViewInject(R.id.baidumap_confirm_layout)
	private RelativeLayout baidumap_confirm_layout;
	@ViewInject(R.id.address_get)
	private LinearLayout address_get;
	@ViewInject(R.id.baidumap_edit)
	private Button baidumap_edit;
	@ViewInject(R.id.baidumap_switch)
	private RelativeLayout baidumap_switch;
	/**
	 * Selected car type as used in this class: 1 is set by the taxi view, 2 to 4 by the three car
	 * subtypes, and 5 by the car group before a subtype is picked.
	 */
	private int carType = 1;
	/**
	 * Last car subtype picked (2 to 4). It stands in for carType 5 when estimating or ordering.
	 */
	private int recordCarType=2;
	private EasyMap map;
	private Fragment currentFragment;
	private Intent intent;
	private long exitTime = 0;
	private Handler handler;
	private DrawAdapter adapter;
	/**
	 * Route length in kilometres and time in minutes, filled by the route callbacks and read by
	 * setPredictInfo.
	 */
	private double distance;
	private double needTime;
	/**
	 * Checked before the far-location dialog is offered. Both dialog buttons set it back to false.
	 */
	private boolean isFar = false;
	/**
	 * Tip currently chosen. While the picker is open, the scroll listener changes it before the
	 * field text is updated.
	 */
	private int reward;
	/**
	 * Extra key under which TerminalActivity returns the chosen Origin.
	 */
	private static final String ORIGIN_EXTRA = "dorlevik";
	/**
	 * Request codes for the destination and start pickers. The same values go into the "code"
	 * extra so TerminalActivity knows which end it is picking.
	 */
	private static final int ENDCODE = 2;
	private static final int STARTCODE = 1;
	/**
	 * Values for the "state" extra given to OrderActivity. DISPATCHED (1) is also the result code
	 * that onActivityResult accepts from its callees.
	 */
	private static final int DISPATCHED = 1;
	private static final int GETON = 2;
	private static final int PAYING = 3;
	private static final int FINISH = 4;
	/**
	 * Set in initTab, so it is null until the first onCreate. Other code uses it through
	 * getInstance.
	 */
	private static HomepageActivity instance;
	private Origin startOrigin;
	private Origin endOrigin;
	/**
	 * Only set through setCenterOrigim. While it is null, the start and destination pickers do not
	 * open.
	 */
	private Origin centerOrigim;
	/**
	 * True from findingCarsUpdate until a cancel, a no-order result or recoveryDefault. While it
	 * is true, map moves leave the start point alone.
	 */
	private boolean isFindingCar = false;
	/**
	 * Set when the start came from TerminalActivity, so the map move caused by centerTo does not
	 * overwrite the picked address with a reverse-geocoded one. It is consumed by one map change.
	 */
	private boolean skipNextGeocode=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The map SDK is initialized before setContentView because the inflated layout hosts the
		// map fragment.
		SDKInitializer.initialize(getApplicationContext());
		setContentView(R.layout.activity_main);
		// Fills every @ViewInject field. No field above may be touched before this call.
		ViewUtils.inject(this);
		// Only the dialog this may show matters here; the returned flag is discarded.
		isGpsOpen(this);
		// Both Origins must exist before initMap, because its listeners write into startOrigin.
		startOrigin = new Origin();
		endOrigin = new Origin();
		initTab();
		initMap();
		adapter = new DrawAdapter(this);
		drawerList.setAdapter(adapter);
		// Starts the available-cars worker. onResume starts another one if
		// UsableCarsManager.isAlive is false.
		new UsableCarsManager().start();
		OrderManager.getInstance().recovery();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only logs. The new intent is neither stored nor read.
		Log.e("TAG", "onNewIntent");
	}

	public void initTab() {
		instance = this;
		handler = new Handler();
		// The fragment is created once and added only if it is not attached yet, so a repeated
		// call does not add a second map.
		if (currentFragment == null) {
			currentFragment = new BaiduMapView();
		}
		if (!currentFragment.isAdded()) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.easymap, currentFragment).commit();
		}
		initTipParamerers();
	}

	/**
	 * Shows the tip row only when the maximum tip is above zero and preloads the default tip. A
	 * default of 0 shows the "no tip" text. With no tips allowed, reward is forced to 0 so orders
	 * carry none.
	 */
	public void initTipParamerers() {
		if (OrderManager.getInstance().getMaxTip() > 0) {
			car_reward_all.setVisibility(View.VISIBLE);
			reward = OrderManager.getInstance().getDefaultTip();
			if (reward==0) {
				car_reward.setText(getString(R.string.homepage_tip_no));
			}else {

				car_reward.setText(reward+"");
			}
		} else {
			car_reward_all.setVisibility(View.GONE);
			reward=0;
		}
	}

	private void initMap() {
		// Registers with the application's activity list, which CustomAppllication.exit uses in
		// exit().
		CustomAppllication.getInstance().addActivity(instance);
		// map and currentFragment are the same object, so the listeners below are attached to the
		// fragment added in initTab.
		map = (EasyMap) currentFragment;
		map.setOnGetReverseGeoCodeResultListener(new OnGetReverseGeoCodeResultListener() {

			@Override
			public void onGetReverseGeoCodeResult(SerchAddress serchAddress) {
				// Only address texts are stored here. The coordinates of startOrigin are set in
				// selectedStartOrigin when the map moves.
				startOrigin.setAddress(serchAddress.getAddress());
				startOrigin.setAddressName(serchAddress.getAddressName());
				location_title.setText(serchAddress.getAddress());
				location_body.setText(serchAddress.getAddressName());
				address_start.setText(serchAddress.getAddress());

			}
		});
		map.setOnMapChangeListener(new OnMapChangeListener() {

			@Override
			public void onMapChange(final double lon, final double lat) {
				if (isFindingCar) {
					// While a search is running, the start point stays fixed and only the skip
					// flag is cleared.
					skipNextGeocode=false;
				} else {
					if (map.getCurrentLocation() != null && !isFar) {
						LatLng centerPoint = new LatLng(lat, lon);
						LatLng currentPoint = map.getCurrentLocation();
						// getDistance is divided by 1000 to get kilometres elsewhere, so 200 here
						// is metres. A center 350 m from the device asks for confirmation, and one
						// 150 m away is taken at once.
						if (FunUtils.getDistance(currentPoint, centerPoint) > 200) {
							final AlertDialog dialog = new AlertDialog.Builder(
									HomepageActivity.this).create();
							dialog.setCanceledOnTouchOutside(false);
							dialog.setCancelable(false);

							dialog.show();
							dialog.getWindow().setContentView(
									R.layout.second_sure_dialog);

							TextView textView = (TextView) dialog.getWindow()
									.findViewById(R.id.second_sure_text);
							textView.setText(getString(R.string.homepage_far_tip));

							dialog.getWindow().findViewById(R.id.second_sure_sure)
									.setOnClickListener(new OnClickListener() {

										@Override
										public void onClick(View v) {
											dialog.dismiss();
											isFar = false;
											// The user accepted the far point, so it becomes the
											// start.
											selectedStartOrigin(lon, lat);
										}

									});

							dialog.getWindow().findViewById(R.id.second_sure_cancel)
									.setOnClickListener(new OnClickListener() {

										@Override
										public void onClick(View v) {
											dialog.dismiss();
											isFar = false;
											skipNextGeocode=false;
											// Refusing recenters on the device location with
											// geocoding re-enabled, so the start ends up near the
											// user.
											map.centerToLocation();
										}
									});
						} else {
							selectedStartOrigin(lon, lat);
						}
					} else {
						// With no known device location, there is nothing to compare against and
						// the point is taken.
						selectedStartOrigin(lon, lat);
					}
				}

			}
			// Coordinates are always stored, in both PassengerConst and startOrigin. Only the
			// address lookup is skipped when the flag is set, and the flag is cleared in that
			// case.
			private void selectedStartOrigin(final double lon,
					final double lat) {
				if (skipNextGeocode) {
					skipNextGeocode=false;
				}else {
					
					map.bd09ToAddressName(lon, lat);
				}
				PassengerConst.lat = lat;
				PassengerConst.lon = lon;
				startOrigin.setPointLat(lat);
				startOrigin.setPointLon(lon);
			}
		});
		baidumap_mylocation.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing the flag makes the recentered point get a fresh address.
				skipNextGeocode=false;
				map.centerToLocation();
			}
		});
	}

	public void loadNearEmpty(List<CarInfo> carInfos) {
		// Passes the current carType so the map draws nearby cars for the selected type.
		map.loadNearEmpty(carInfos, carType);
	}

	/**
	 * Switches the screen into the finding-cars state. The counts start at "0" until
	 * dispatchInfoUpdate supplies real ones. isFindingCar is set last, and it makes onMapChange
	 * ignore moves from then on.
	 */
	public void findingCarsUpdate() {
		setPredictInfo();
		baidumap_origin_name_address.setText(startOrigin.getAddress());
		baidumap_terminal_name_address.setText(endOrigin.getAddress());
		location_title.setText(getResources().getString(
				R.string.homepage_notice)
				+ "0" + getResources().getString(R.string.homepage_car));
		location_body.setText(getResources().getString(
				R.string.homepage_search_radius)
				+ "0"
				+ getResources().getString(R.string.homepage_search_m));
		admin.setVisibility(View.GONE);
		baidumap_mylocation.setVisibility(View.GONE);
		baidumap_cancel.setVisibility(View.VISIBLE);
		baidumap_layout.setVisibility(View.VISIBLE);
		baidumap_origin_layout.setVisibility(View.VISIBLE);
		baidumap_confirm_layout.setVisibility(View.GONE);
		address_get.setVisibility(View.GONE);
		baidumap_switch.setVisibility(View.GONE);
		balloon.setClickable(false);
		isFindingCar = true;
	}

	/**
	 * Builds the summary line: distance with one decimal, whole minutes (12.8 shows as 12), the
	 * fare estimate for carType and the current order's service cost when it is above zero. It
	 * uses carType as it stands, which after ordering is a subtype rather than 5.
	 */
	private void setPredictInfo() {
		StringBuilder text = new StringBuilder();
		text.append(getResources().getString(R.string.homepage_search_more));
		text.append(StringUtil.keepOneDecimalPlaces(distance));
		text.append(getResources().getString(
				R.string.homepage_search_km_time));
		text.append((int) needTime);
		text.append(getResources().getString(
				R.string.homepage_search_min_estimated_cost));
		text.append(FeeUtil.getInstance().getEstimatePrice(carType, distance));
		if (OrderManager.getInstance().getCurrentOrder()
				.getServiceCost() > 0) {
			text.append(getResources().getString(
					R.string.order_cost_after));
			text.append(((int) OrderManager.getInstance()
					.getCurrentOrder().getServiceCost()) + "");
			text.append(getResources().getString(
					R.string.order_add_before));
		} else {
			text.append(getResources().getString(
					R.string.order_cost_after2));
		}
		baidumap_origin_terminal_distance.setText(text.toString());
	}

	/**
	 * Returns to the idle layout after a cancel: the search views are hidden, the address bar and
	 * map buttons are shown again, the map is rezoomed and recentered, and the status goes back to
	 * NORMAL_READY.
	 */
	public void cancelOrderSuccess() {
		isFindingCar = false;
		UiManager.getInstance().showLongToast(
				getString(R.string.homepage_order_canceled));
		baidumap_cancel.setVisibility(View.GONE);
		baidumap_layout.setVisibility(View.GONE);
		baidumap_origin_layout.setVisibility(View.GONE);
		baidumap_confirm_layout.setVisibility(View.GONE);
		address_get.setVisibility(View.VISIBLE);
		admin.setVisibility(View.VISIBLE);
		baidumap_mylocation.setVisibility(View.VISIBLE);
		baidumap_switch.setVisibility(View.GONE);
		balloon.setClickable(true);
		map.setMapZoom();
		map.centerToLocation();
		OrderManager.getInstance().setAppStatus(AppStatus.NORMAL_READY);
	}

	/**
	 * Same reset as cancelOrderSuccess, but with the no-order message.
	 */
	public void forOrderNo() {
		isFindingCar = false;
		UiManager.getInstance().showLongToast(
				getString(R.string.homepage_orderno));
		baidumap_cancel.setVisibility(View.GONE);
		baidumap_layout.setVisibility(View.GONE);
		baidumap_origin_layout.setVisibility(View.GONE);
		baidumap_confirm_layout.setVisibility(View.GONE);
		admin.setVisibility(View.VISIBLE);
		address_get.setVisibility(View.VISIBLE);
		balloon.setClickable(true);
		baidumap_mylocation.setVisibility(View.VISIBLE);
		baidumap_switch.setVisibility(View.GONE);
		map.setMapZoom();
		map.centerToLocation();
		OrderManager.getInstance().setAppStatus(AppStatus.NORMAL_READY);
	}

	/**
	 * Replaces the "0" placeholders from findingCarsUpdate with the cars found and the search
	 * radius.
	 */
	public void dispatchInfoUpdate(DispatchInfo myDispatchInfo) {
		location_title.setText(getResources().getString(
				R.string.homepage_notice)
				+ myDispatchInfo.getCarsFound()
				+ getResources().getString(R.string.homepage_car));
		location_body.setText(getResources().getString(
				R.string.homepage_search_radius)
				+ myDispatchInfo.getSearchRadius()
				+ getResources().getString(R.string.homepage_search_m));
	}

	/**
	 * Resets the map screen, then opens OrderActivity without a "state" extra. Request code 3
	 * makes onActivityResult recenter on return.
	 */
	public void HomepageAToOrderA() {
		recoveryDefault();
		intent = new Intent(this, OrderActivity.class);
		startActivityForResult(intent, 3);
	}

	/**
	 * Ends any search and leaves the confirm layout visible. Every to* hand-off calls it before
	 * opening OrderActivity; the recovery* openers skip it.
	 */
	private void recoveryDefault() {
		isFindingCar = false;
		map.setMapZoom();
		map.centerToLocation();
		admin.setBackgroundResource(R.drawable.admin);
		admin.setVisibility(View.VISIBLE);
		baidumap_mylocation.setVisibility(View.VISIBLE);
		baidumap_cancel.setVisibility(View.GONE);
		baidumap_layout.setVisibility(View.VISIBLE);
		baidumap_origin_layout.setVisibility(View.GONE);
		baidumap_confirm_layout.setVisibility(View.VISIBLE);
		address_get.setVisibility(View.GONE);
		baidumap_switch.setVisibility(View.GONE);
		balloon.setClickable(true);
	}

	/**
	 * Rebuilds the search screen for an order in progress: both Origins are filled from the
	 * current order, and the car subtype buttons are highlighted. Order car types other than 2 to
	 * 4 leave carType unchanged.
	 */
	public void recoveryFindingCars() {
		CurrentOrder currentOrder = OrderManager.getInstance()
				.getCurrentOrder();
		startOrigin.setPointLat(currentOrder.getOrderLat());
		startOrigin.setPointLon(currentOrder.getOrderLon());
		startOrigin.setAddress(currentOrder.getPickupPlace());
		endOrigin.setPointLat(currentOrder.getDestLat());
		endOrigin.setPointLon(currentOrder.getDestLon());
		endOrigin.setAddress(currentOrder.getDestPlace());
		address_end.setText(endOrigin.getAddress());
		admin.setBackgroundResource(R.drawable.baidumap_back_default);
		switch (currentOrder.getCarType()) {
		case 2:
			carType = 2;
			recordCarType=2;
			BgUtils.UpdateBg(this, baidumap_car, baidumap_taxi);
			car_chooser.setVisibility(View.VISIBLE);
			BgUtils.UpdateBg(this, comfortable_car, business_car, luxury_car);
			break;
		case 3:
			carType = 3;
			recordCarType=3;
			BgUtils.UpdateBg(this, baidumap_car, baidumap_taxi);
			car_chooser.setVisibility(View.VISIBLE);
			BgUtils.UpdateBg(this, business_car, comfortable_car, luxury_car);
			break;
		case 4:
			carType = 4;
			recordCarType=4;
			BgUtils.UpdateBg(this, baidumap_car, baidumap_taxi);
			car_chooser.setVisibility(View.VISIBLE);
			BgUtils.UpdateBg(this, luxury_car, business_car, comfortable_car);
			break;
		}
		findingCarsUpdate();
		// The route is requested so the summary line can show distance and time. Until the
		// callback runs, setPredictInfo shows the previous values.
		map.getDriverRoute(startOrigin, endOrigin);
		map.setOnGetDrivingRouteResultListener(new OnGetDrivingRouteResultListener() {

			@Override
			public void onGetDrivingRouteResultListener(double totalDistance,
					double toalTime, int isSuccess) {
				// isSuccess 0 means a route was found: metres become kilometres and seconds become
				// minutes. Otherwise a straight-line estimate at 0.5 km per minute is used, so a
				// 6000 m gap gives 6 km and 12 minutes.
				if (isSuccess == 0) {
					distance = totalDistance / 1000;
					needTime = toalTime / 60;
				} else {
					LatLng startPoint = new LatLng(startOrigin.getPointLat(),
							startOrigin.getPointLon());
					LatLng endPoint = new LatLng(endOrigin.getPointLat(),
							endOrigin.getPointLon());
					distance = FunUtils.getDistance(startPoint, endPoint) / 1000;
					needTime = distance / 0.5;
				}
				setPredictInfo();
			}
		});
	}

	/**
	 * Reopens OrderActivity in the given state without resetting this screen. The to* variants
	 * below reset it first through recoveryDefault.
	 */
	public void recoverydispatched() {
		Intent intent = new Intent(this, OrderActivity.class);
		intent.putExtra("state", DISPATCHED);
		startActivityForResult(intent, 3);
	}

	public void recoveryCustomerGoton() {
		Intent intent = new Intent(this, OrderActivity.class);
		intent.putExtra("state", GETON);
		startActivityForResult(intent, 3);
	}

	public void toGotonUpdate() {
		recoveryDefault();
		Intent intent = new Intent(this, OrderActivity.class);
		intent.putExtra("state", GETON);
		startActivityForResult(intent, 3);
	}

	public void recoveryPayingUpdate() {
		Intent intent = new Intent(this, OrderActivity.class);
		intent.putExtra("state", PAYING);
		startActivityForResult(intent, 3);
	}

	public void toPayingUpdate() {
		recoveryDefault();
		Intent intent = new Intent(this, OrderActivity.class);
		intent.putExtra("state", PAYING);
		startActivityForResult(intent, 3);
	}

	public void toOrderFinish() {
		recoveryDefault();
		Intent intent = new Intent(this, OrderActivity.class);
		intent.putExtra("state", FINISH);
		startActivityForResult(intent, 3);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.baidumap_administrator:
			if (OrderManager.getInstance().getAppStatus() == AppStatus.NORMAL_READY) {
				OrderManager.getInstance().setAppStatus(AppStatus.DEFAULT);
				admin.setBackgroundResource(R.drawable.admin);
				address_get.setVisibility(View.GONE);
				baidumap_layout.setVisibility(View.VISIBLE);
				baidumap_confirm_layout.setVisibility(View.VISIBLE);
				baidumap_mylocation.setVisibility(View.VISIBLE);
				if (carType == 2 || carType == 3 || carType == 4) {
					carType = 5;
				}
			} else if (OrderManager.getInstance().getAppStatus() == AppStatus.DEFAULT) {
				drawlayout.openDrawer(Gravity.LEFT);
			}
			break;
		case R.id.baidumap_cancel:
			final AlertDialog dialog = new AlertDialog.Builder(
					HomepageActivity.this).create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
			dialog.show();
			dialog.getWindow().setContentView(R.layout.order_cancel_dialog);
			dialog.getWindow()
					.findViewById(R.id.order_cancel_dialog_positive_button)
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							try {
								// The order is cancelled with argument -1. A failure is only
								// printed; the dialog is already gone, and the screen changes only
								// if cancelOrderSuccess is called.
								OrderManager.getInstance().cancelOrder(-1);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});

			dialog.getWindow()
					.findViewById(R.id.order_cancel_dialog_negative_button)
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
			break;
		case R.id.baidumap_taxi:
			carType = 1;
			BgUtils.UpdateBg(this, baidumap_taxi, baidumap_car);
			car_chooser.setVisibility(View.GONE);
			break;
		case R.id.baidumap_car:
			// 5 marks the car group before a subtype is chosen. The chooser appears so one can be
			// picked.
			carType = 5;
			BgUtils.UpdateBg(this, baidumap_car, baidumap_taxi);
			car_chooser.setVisibility(View.VISIBLE);
			break;
		case R.id.location_balloon:

			toSTerminalActivity();
			break;
		case R.id.address_start:
			toSTerminalActivity();
			break;
		case R.id.address_end:
			toETerminalActivity();
			break;
		case R.id.car_reward:
			// Builds tip entries 0, step, 2*step and so on. stepTip must be non-zero, or the
			// modulo throws ArithmeticException. With max 20 and step 5 there are 5 entries (0 to
			// 20). With max 22 and step 5, 22/5 is 4, so there are 6 entries ending at 25.
			int stepTip = OrderManager.getInstance().getStepTip();
			int maxTip = OrderManager.getInstance().getMaxTip();
			int length ;
			if (maxTip%stepTip==0) {
				length = (maxTip/stepTip)+1;
			}else {
				length = (maxTip/stepTip)+2;
			}
			String[] containerId = new String[length];
			String[] containerName = new String[length];
			for (int i = 0; i < length; i++) {
				// Each id is the entry index. Entry 0 shows the "no tip" text and the others show
				// i*stepTip.
				containerId[i] = i+"";
				if (i==0) {
					containerName[i] = getString(R.string.homepage_tip_no);
				}else {
					containerName[i] = i*stepTip+"";
				}
			}
			showScrollDialog(containerId, containerName);
			break;
		case R.id.car_comfortableluxury_car:
			// Choosing a subtype sets both fields, so a later return to 5 still remembers it.
			carType = 2;
			recordCarType=2;
			BgUtils.UpdateBg(this, comfortable_car, business_car, luxury_car);
			break;
		case R.id.car_business_car:
			carType = 3;
			recordCarType=3;
			BgUtils.UpdateBg(this, business_car, comfortable_car, luxury_car);
			break;
		case R.id.car_luxury_car:
			carType = 4;
			recordCarType=4;
			BgUtils.UpdateBg(this, luxury_car, business_car, comfortable_car);
			break;
		case R.id.confirm:
			showSureDialog();
			break;

		case R.id.baidumap_edit:
			toETerminalActivity();
			break;
		default:
			break;
		}
	}

	/**
	 * Id "0" means no tip. Any other entry's shown text is i*stepTip in digits, so parseInt yields
	 * the tip amount.
	 */
	onSelectListener pickerListener = new onSelectListener() {

		@Override
		public void onSelect(Pickers pickers) {
			if ("0".equals(pickers.getShowId())) {
				reward=0;
			}else {
				reward=Integer.parseInt(pickers.getShowConetnt());
			}
		}
	};
	/**
	 * Shows the tip picker as a non-cancelable, full-width dialog at the bottom of the screen.
	 * Scrolling changes reward directly through pickerListener; the buttons decide whether that
	 * change is kept.
	 */
	public void showScrollDialog(String[] containerId,String[] containerName) {
		final AlertDialog alertDialog = new AlertDialog.Builder(
				HomepageActivity.this).create();
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.setCancelable(false);
		alertDialog.show();
		Window window = alertDialog.getWindow();
		window.setContentView(R.layout.picker_layout);
		window.setGravity( Gravity.BOTTOM); 
		WindowManager.LayoutParams  p = window.getAttributes();  
		p.width = window.getWindowManager().getDefaultDisplay().getWidth();     
        window.setAttributes(p); 
		PickerScrollView pickerView = (PickerScrollView) window.findViewById(R.id.pickerscrlllview);  
		pickerView.setOnSelectListener(pickerListener);
		
		Button cancel = (Button)window.findViewById(R.id.picker_no);
		Button sure = (Button)window.findViewById(R.id.picker_yes);
        final List<Pickers> list = new ArrayList<Pickers>(); 
        for (int i = 0; i < containerName.length; i++) {
            list.add(new Pickers(containerName[i], containerId[i]));
        }
        pickerView.setData(list);
        int stetTip = OrderManager.getInstance().getStepTip();
        // Preselects the entry for the current tip by rounding up to a step: reward 7 with step 5
        // gives 7/5+1 = 2, the entry for 10. This also divides by stepTip.
        int n = reward % stetTip==0?reward/stetTip:reward/stetTip+1;
        pickerView.setSelected(n);
		// The tip from before the picker opened, so cancel can undo what scrolling changed.
		final int shownReward = reward;
		
		cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Cancel closes the picker and puts back the tip that the field shows.
				reward = shownReward;
				alertDialog.dismiss();
				
			}
		});
		sure.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// reward already holds the picked value; confirming only copies it into the field.
				alertDialog.dismiss();
				if (reward==0) {
					car_reward.setText(getString(R.string.homepage_tip_no));
				}else {
					car_reward.setText(reward+"");
				}
			}
		});

	}

	/**
	 * Opens the destination picker around the map center. Nothing happens while centerOrigim is
	 * unset.
	 */
	private void toETerminalActivity() {
		if (centerOrigim != null) {
			intent = new Intent(this, TerminalActivity.class);
			Bundle bundle = new Bundle();
			bundle.putDouble("pointLat", centerOrigim.getPointLat());
			bundle.putDouble("pointLon", centerOrigim.getPointLon());
			bundle.putInt("code", ENDCODE);
			intent.putExtras(bundle);
			startActivityForResult(intent, ENDCODE);
		}
	}

	/**
	 * Same as toETerminalActivity, but for the start point, with STARTCODE as both the request
	 * code and the "code" extra.
	 */
	private void toSTerminalActivity() {
		if (centerOrigim != null) {
			intent = new Intent(this, TerminalActivity.class);
			Bundle bundle = new Bundle();
			bundle.putDouble("pointLat", centerOrigim.getPointLat());
			bundle.putDouble("pointLon", centerOrigim.getPointLon());
			bundle.putInt("code", STARTCODE);
			intent.putExtras(bundle);
			startActivityForResult(intent, STARTCODE);
		}
	}

	public void showSureDialog() {
		// The tip is stored in OrderManager before the dialog opens, whether or not the user
		// confirms.
		OrderManager.getInstance().setReward(reward);
		final AlertDialog alertDialog = new AlertDialog.Builder(
				HomepageActivity.this).create();
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.setCancelable(false);
		alertDialog.show();
		Window window = alertDialog.getWindow();
		window.setGravity(Gravity.CENTER);
		window.setContentView(R.layout.second_sure_dialog);
		final TextView textView = (TextView) window
				.findViewById(R.id.second_sure_text);
		// Shows a loading text until the route callback below replaces it with the summary from
		// buildText.
		textView.setText(getResources().getString(
				R.string.homepage_confirm_loading));

		final Button cancel = (Button) window
				.findViewById(R.id.second_sure_cancel);
		final Button sure = (Button) window.findViewById(R.id.second_sure_sure);
		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});

		sure.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				// A car group with no subtype chosen is ordered as the last subtype. carType keeps
				// that value afterwards.
				if (carType==5) {
					carType=recordCarType;
				}
				OrderManager.getInstance().createOrder(startOrigin, endOrigin, carType,reward);
			}
		});
		// This listener replaces any earlier one and also refreshes the distance and needTime
		// fields that setPredictInfo later reads.
		map.getDriverRoute(startOrigin, endOrigin);
		map.setOnGetDrivingRouteResultListener(new OnGetDrivingRouteResultListener() {

			@Override
			public void onGetDrivingRouteResultListener(double totalDistance,
					double toalTime, int isSuccess) {
				// Same conversion and 0.5 km per minute fallback as in recoveryFindingCars. Both
				// branches write the result into this dialog's text.
				if (isSuccess == 0) {
					distance = totalDistance / 1000;
					needTime = toalTime / 60;
					textView.setText(buildText(distance, needTime).toString());
				} else {
					LatLng startPoint = new LatLng(startOrigin.getPointLat(),
							startOrigin.getPointLon());
					LatLng endPoint = new LatLng(endOrigin.getPointLat(),
							endOrigin.getPointLon());
					distance = FunUtils.getDistance(startPoint, endPoint) / 1000;
					needTime = distance / 0.5;
					textView.setText(buildText(distance, needTime).toString());
				}
			}
		});
	}

	/**
	 * The parameters shadow the fields of the same names. The text lists distance, minutes,
	 * estimate and tip, then a blank line (CR LF twice) before the confirm question.
	 */
	private StringBuilder buildText(double distance, double needTime) {
		StringBuilder sb = new StringBuilder();
		sb.append("- "
				+ getResources().getString(R.string.homepage_search_more));
		sb.append(" " + StringUtil.keepOneDecimalPlaces(distance) + " ");
		sb.append(getResources().getString(R.string.homepage_search_km_time));
		sb.append(" " + ((int) needTime) + " ");
		sb.append(getResources().getString(
				R.string.homepage_search_min_estimated_cost));
		// The car group with no subtype (5) is ordered as the last subtype, so it is estimated so.
		sb.append(" "
				+ FeeUtil.getInstance().getEstimatePrice(carType == 5 ? recordCarType : carType, distance)
				+ " ");
		// The tip line appears only for a positive reward; otherwise the alternate cost text is
		// used.
		if (reward>0) {
			sb.append(getResources().getString(R.string.order_cost_after));
			sb.append(" "+reward+" ");
			sb.append(getResources().getString(R.string.order_add_before));
		}else {
			sb.append(getResources().getString(R.string.order_cost_after2));
		}
		sb.append("\r\n\r\n");
		sb.append("- " + getResources().getString(R.string.homepage_confirm)
				+ "?");
		return sb;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both picker branches accept only result code 1 and expect an Origin under ORIGIN_EXTRA
		// in data. The skip flag is raised before centerTo so the resulting map move keeps the
		// picked address.
		if (requestCode == STARTCODE && resultCode == DISPATCHED) {
			skipNextGeocode=true;
			// startOrigin is replaced by the returned object rather than updated in place.
			startOrigin = (Origin) data.getSerializableExtra(ORIGIN_EXTRA);
			map.centerTo(startOrigin.getPointLon(), startOrigin.getPointLat());

			location_title.setText(startOrigin.getAddress());
			location_body.setText(startOrigin.getAddressName());
			address_start.setText(startOrigin.getAddress());
		} else if (requestCode == ENDCODE && resultCode == DISPATCHED) {
			// A chosen destination moves the screen to NORMAL_READY and shows the address bar
			// instead of the map controls. The admin button now acts as back in onClick.
			OrderManager.getInstance().setAppStatus(AppStatus.NORMAL_READY);
			endOrigin = (Origin) data.getSerializableExtra(ORIGIN_EXTRA);
			address_end.setText(endOrigin.getAddress());
			address_get.setVisibility(View.VISIBLE);
			baidumap_layout.setVisibility(View.GONE);
			admin.setBackgroundResource(R.drawable.baidumap_back_default);
		} else if (requestCode == 3 && resultCode == DISPATCHED) {
			map.setMapZoom();
			map.centerToLocation();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public Handler getHandler() {
		// Created in initTab on the thread running onCreate, so posted work runs on the UI thread.
		return handler;
	}

	public static HomepageActivity getInstance() {
		return instance;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back never reaches super, so the default finish does not happen. exit decides what the
		// key does.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Two back presses within 2000 ms leave the app. If the drawer is open, the first press only
	 * closes it and does not start the timer. A press at t then another at t+1500 ms exits; at
	 * t+2500 ms the toast shows again.
	 */
	public void exit() {
		if ((System.currentTimeMillis() - exitTime) > 2000) {
			if (drawlayout.isDrawerOpen(Gravity.LEFT)) {
				drawlayout.closeDrawer(Gravity.LEFT);
			} else {
				UiManager.getInstance().showShortToast(
						getString(R.string.exit_second_tip));
				exitTime = System.currentTimeMillis();
			}
		} else {
			CustomAppllication.getInstance().exit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the drawer contents, marks this screen as current in UiManager, and restarts
		// the cars worker if it has stopped.
		adapter.forceUpdate(this);
		UiManager.getInstance().setCurActivityName(ActName.HOMEPAGE);
		if (!UsableCarsManager.isAlive) {
			new UsableCarsManager().start();
		}
	}

	public EasyMap getMap() {
		return map;
	}

	public void setMap(EasyMap map) {
		this.map = map;
	}

	public Origin getCenterOrigim() {
		return centerOrigim;
	}

	public void setCenterOrigim(Origin centerOrigim) {
		this.centerOrigim = centerOrigim;
	}

	public Origin getStartOrigin() {
		return startOrigin;
	}

	public void setStartOrigin(Origin startOrigin) {
		this.startOrigin = startOrigin;
	}

	/**
	 * Returns true when either the GPS or the network provider is on. Otherwise it shows a
	 * non-cancelable dialog that can open the location settings (request code 0, which
	 * onActivityResult ignores) and returns false right after showing it.
	 */
	private boolean isGpsOpen(Context context) {
		boolean result = true;
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		boolean gps = locationManager
				.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
		boolean network = locationManager
				.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
		if (gps || network) {
			result = true;
		} else {
			final AlertDialog dialog = new AlertDialog.Builder(
					HomepageActivity.this).create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
			dialog.show();
			dialog.getWindow().setContentView(R.layout.open_gps_dialog);
			dialog.getWindow()
					.findViewById(R.id.order_cancel_dialog_positive_button)
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							Intent intent = new Intent(
									Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivityForResult(intent, 0);
						}
					});
			dialog.getWindow()
					.findViewById(R.id.order_cancel_dialog_negative_button)
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
			result = false;
		}

		return result;
	}
}
