package net.dorlevik.cabpassenger.activity;

import android.os.Bundle;

import net.dorlevik.cabpassenger.common.ActName;
import net.dorlevik.cabpassenger.service.UiManager;

/**
 * Cancelling a dispatched order with a reason (OrderManager.cancelOrder(reason)). So far only
 * what UiManager calls; the screen itself is still to come.
 */
public class CancelReasonActivity extends BaseActivity {
	private static CancelReasonActivity instance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
	}

	public static CancelReasonActivity getInstance() {
		return instance;
	}

	@Override
	protected void onResume() {
		super.onResume();
		UiManager.getInstance().setCurActivityName(ActName.CANCELREASON);
	}

	@Override
	protected void onDestroy() {
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}
}
