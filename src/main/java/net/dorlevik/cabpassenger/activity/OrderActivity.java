/*
 * Builds the order screen from OrderManager's current order, driver, car and fee. It chooses the
 * views by the stage number taken from the intent and draws markers on a map view created in code.
 * The update methods such as distanceInfoUpdate, customerGotonUpdate, payingUpdate and
 * finishUpdate redraw the stage and are public, so other code can reach them through getInstance.
 * Buttons open the cancel screen, request a pay id for the order or send the rating, and a cancel
 * or a successful evaluation finishes the screen with result code 1.
 */
package net.dorlevik.cabpassenger.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.dorlevik.cabpassenger.R;
import net.dorlevik.cabpassenger.common.ActName;
import net.dorlevik.cabpassenger.enums.AppStatus;
import net.dorlevik.cabpassenger.http.interaction.HttpService;
import net.dorlevik.cabpassenger.service.OrderManager;
import net.dorlevik.cabpassenger.service.UiManager;
import net.dorlevik.cabpassenger.utils.FunUtils;
import net.dorlevik.cabpassenger.utils.StringUtil;
import net.dorlevik.cabpassenger.vo.CarInfo;
import net.dorlevik.cabpassenger.vo.CurrentOrder;
import net.dorlevik.cabpassenger.vo.DriverInfo;
import net.dorlevik.cabpassenger.vo.FeeInfo;

/**
 * The trip after a car was dispatched (extra "state": 1 dispatched, the default, 2 on board,
 * 3 paying, 4 finished): the driver and car, the car's distance, the fee; cancelling (the
 * cancel-reason screen), paying and the evaluation. The order tracking moves it on through
 * UiManager. It ends with result code 1. Car points come from the server (WGS84), the order's
 * from the app (BD-09).
 */
public class OrderActivity extends BaseActivity {
	@ViewInject(R.id.order_map)
	private FrameLayout order_map;
	@ViewInject(R.id.order_state)
	private TextView order_state;
	@ViewInject(R.id.order_driver)
	private TextView order_driver;
	@ViewInject(R.id.order_car)
	private TextView order_car;
	@ViewInject(R.id.order_distance)
	private TextView order_distance;
	@ViewInject(R.id.order_fee)
	private TextView order_fee;
	@ViewInject(R.id.order_rating)
	private RatingBar order_rating;
	@ViewInject(R.id.order_cancel)
	private Button order_cancel;
	@ViewInject(R.id.order_pay)
	private Button order_pay;
	@ViewInject(R.id.order_evaluate)
	private Button order_evaluate;
	/**
	 * The stage numbers match the intent extra and, minus one, index the titles array in
	 * showState, so they must stay 1 to 4.
	 */
	private static final int DISPATCHED = 1;
	private static final int GETON = 2;
	private static final int PAYING = 3;
	private static final int FINISH = 4;
	private static final float ZOOM = 16;
	private static OrderActivity instance;
	private BaiduMap baiduMap;
	/**
	 * Every marker this screen adds is kept here so clearMarkers can remove them before a redraw.
	 */
	private final List<Marker> markers = new ArrayList<Marker>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order);
		ViewUtils.inject(this);
		instance = this;
		// The map view is created in code and added into the FrameLayout from the layout.
		MapView mapView = new MapView(this);
		order_map.addView(mapView);
		baiduMap = mapView.getMap();
		int state = getIntent().getIntExtra("state", DISPATCHED);
		showState(state);
		CarInfo car = OrderManager.getInstance().getMyCarInfo();
		FeeInfo fee = OrderManager.getInstance().getMyFeeInfo();
		// While dispatched, the markers and the distance appear only once car info exists; every
		// later stage shows the passenger and the destination.
		if (state == DISPATCHED && car != null) {
			addCarUserOverlay(car);
			distanceInfoUpdate(car);
		} else if (state != DISPATCHED) {
			addUserOverlay();
		}
		if (fee != null) {
			showFee(state, fee);
		}
	}

	public static OrderActivity getInstance() {
		return instance;
	}

	/** Shows the views of the stage: cancel while the car comes, pay, then the evaluation. */
	private void showState(int state) {
		int[] titles = { R.string.order_state_dispatched, R.string.order_state_geton, R.string.order_state_paying,
				R.string.order_state_finish };
		// The stage picks its title by index, so PAYING, 3, gives titles[2]; a value outside 1 to
		// 4 would throw ArrayIndexOutOfBoundsException.
		order_state.setText(titles[state - 1]);
		order_distance.setVisibility(state == DISPATCHED ? View.VISIBLE : View.GONE);
		order_cancel.setVisibility(state == DISPATCHED ? View.VISIBLE : View.GONE);
		order_fee.setVisibility(state == DISPATCHED ? View.GONE : View.VISIBLE);
		order_pay.setVisibility(state == PAYING ? View.VISIBLE : View.GONE);
		order_rating.setVisibility(state == FINISH ? View.VISIBLE : View.GONE);
		order_evaluate.setVisibility(state == FINISH ? View.VISIBLE : View.GONE);
		showDriver();
	}

	private void showDriver() {
		DriverInfo driver = OrderManager.getInstance().getMyDriverInfo();
		CarInfo car = OrderManager.getInstance().getMyCarInfo();
		if (driver != null) {
			order_driver.setText(getString(R.string.order_driver, driver.getDriverNo()));
		}
		if (car != null) {
			int[] types = { R.string.homepage_taxi, R.string.homepage_comfortable, R.string.homepage_business,
					R.string.homepage_luxury };
			// Car types 1 to 4 map to the four homepage type names, so type 2 gives
			// homepage_comfortable; any other type shows an empty name.
			String type = car.getCarType() >= 1 && car.getCarType() <= 4 ? getString(types[car.getCarType() - 1]) : "";
			order_car.setText(getString(R.string.order_car, car.getCarNo(), type));
		}
	}

	/** The running meter on board, the amount after. */
	private void showFee(int state, FeeInfo feeInfo) {
		// Locale.ROOT keeps a point as the decimal sign whatever the device language, so an amount
		// of 23.456 reads "23.46".
		String amount = String.format(Locale.ROOT, "%.2f", feeInfo.getAmount());
		if (state == GETON) {
			// On board the text shows the distance to one decimal, the time cut to a whole number
			// and the amount; every other stage shows the amount alone.
			order_fee.setText(getString(R.string.order_fee_running, StringUtil.keepOneDecimalPlaces(feeInfo.getFeeMile()),
					(int) feeInfo.getFeeTime(), amount));
		} else {
			order_fee.setText(getString(R.string.order_fee_amount, amount));
		}
	}

	private void clearMarkers() {
		for (Marker marker : markers) {
			marker.remove();
		}
		markers.clear();
	}

	/** The car and the passenger waiting at the start. */
	public void addCarUserOverlay(CarInfo carInfo) {
		clearMarkers();
		CurrentOrder order = OrderManager.getInstance().getCurrentOrder();
		LatLng user = new LatLng(order.getOrderLat(), order.getOrderLon());
		// The car's point goes through FunUtils.getBaiduLatLng before drawing, while the order's
		// start point is used as stored; the map centres on the passenger.
		markers.add(baiduMap.addMarker(FunUtils.getBaiduLatLng(carInfo.getLat(), carInfo.getLon()), carInfo.getCarNo()));
		markers.add(baiduMap.addMarker(user, getString(R.string.order_me)));
		baiduMap.setMapStatus(new MapStatus(user, ZOOM));
	}

	/** The passenger, in the car once on board, and the destination. */
	public void addUserOverlay() {
		clearMarkers();
		CurrentOrder order = OrderManager.getInstance().getCurrentOrder();
		CarInfo car = OrderManager.getInstance().getMyCarInfo();
		// Once a car is known the passenger is drawn at the car's converted position, otherwise at
		// the order's start point.
		LatLng user = car != null ? FunUtils.getBaiduLatLng(car.getLat(), car.getLon())
				: new LatLng(order.getOrderLat(), order.getOrderLon());
		markers.add(baiduMap.addMarker(user, getString(R.string.order_me)));
		markers.add(baiduMap.addMarker(new LatLng(order.getDestLat(), order.getDestLon()), order.getDestPlace()));
		baiduMap.setMapStatus(new MapStatus(user, ZOOM));
	}

	public void distanceInfoUpdate(CarInfo carInfo) {
		CurrentOrder order = OrderManager.getInstance().getCurrentOrder();
		// The getDistance result between the converted car point and the start point is divided by
		// 1000 before formatting, so 2345 is passed on as 2.345.
		double metres = FunUtils.getDistance(FunUtils.getBaiduLatLng(carInfo.getLat(), carInfo.getLon()),
				new LatLng(order.getOrderLat(), order.getOrderLon()));
		order_distance.setText(getString(R.string.order_distance, StringUtil.keepOneDecimalPlaces(metres / 1000)));
		// Redraws the driver and car lines from OrderManager along with the distance.
		showDriver();
	}

	public void customerGotonUpdate() {
		showState(GETON);
	}

	public void feeInfoUpdate(FeeInfo feeInfo) {
		// A fee update uses the final-amount format when the app status is PAYING and the running
		// meter otherwise.
		showFee(OrderManager.getInstance().getAppStatus() == AppStatus.PAYING ? PAYING : GETON, feeInfo);
	}

	public void payingUpdate(FeeInfo feeInfo) {
		showState(PAYING);
		showFee(PAYING, feeInfo);
	}

	public void finishUpdate() {
		showState(FINISH);
	}

	public void orderCanceledUpdate() {
		UiManager.getInstance().showLongToast(getString(R.string.homepage_order_canceled));
		// Result code 1 is what the screen that started this one receives when the order is over.
		setResult(1);
		finish();
	}

	public void evaluateSuccess() {
		UiManager.getInstance().showShortToast(getString(R.string.order_evaluate_succ));
		setResult(1);
		finish();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.order_cancel:
			startActivity(new Intent(this, CancelReasonActivity.class));
			break;
		case R.id.order_pay:
			UiManager.getInstance().showProgress(this, getString(R.string.order_pay_progress));
			// The progress dialog goes up before the pay-id request for the current order is sent.
			HttpService.getInstance().getEpayPrePayId(OrderManager.getInstance().getCurrentOrder().getOrderId());
			break;
		case R.id.order_evaluate:
			// The rating is cut to a whole number, so 3.5 stars are sent as 3.
			OrderManager.getInstance().evaluateOrder((int) order_rating.getRating());
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		UiManager.getInstance().setCurActivityName(ActName.ORDER);
	}

	@Override
	protected void onDestroy() {
		// Clears only its own reference, so a newer order screen keeps its place in instance.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}
}
