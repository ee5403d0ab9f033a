package net.dorlevik.cabpassenger.activity;

import android.os.Bundle;

import net.dorlevik.cabpassenger.R;
import net.dorlevik.cabpassenger.common.ActName;
import net.dorlevik.cabpassenger.service.UiManager;
import net.dorlevik.cabpassenger.vo.CarInfo;
import net.dorlevik.cabpassenger.vo.FeeInfo;

/**
 * The trip after a car was dispatched (extra "state": 1 dispatched, the default, 2 on board,
 * 3 paying, 4 finished). So far only what the order tracking and UiManager call; the trip's own
 * screen is still to come. It ends with result code 1.
 */
public class OrderActivity extends BaseActivity {
	private static OrderActivity instance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
	}

	public static OrderActivity getInstance() {
		return instance;
	}

	public void addCarUserOverlay(CarInfo carInfo) {
	}

	public void addUserOverlay() {
	}

	public void distanceInfoUpdate(CarInfo carInfo) {
	}

	public void customerGotonUpdate() {
	}

	public void feeInfoUpdate(FeeInfo feeInfo) {
	}

	public void payingUpdate(FeeInfo feeInfo) {
	}

	public void finishUpdate() {
	}

	public void orderCanceledUpdate() {
		UiManager.getInstance().showLongToast(getString(R.string.homepage_order_canceled));
		setResult(1);
		finish();
	}

	public void evaluateSuccess() {
		setResult(1);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		UiManager.getInstance().setCurActivityName(ActName.ORDER);
	}

	@Override
	protected void onDestroy() {
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}
}
