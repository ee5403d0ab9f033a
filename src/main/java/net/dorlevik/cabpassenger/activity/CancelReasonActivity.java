/*
 * Lists the cancel reasons from a string array as a single-choice list and sends the chosen one,
 * as a number, to OrderManager.cancelOrder behind a progress dialog. Picking any reason enables
 * the submit button, and back closes the screen without cancelling. A static instance lets other
 * code reach the screen while it exists.
 */
package net.dorlevik.cabpassenger.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import net.dorlevik.cabpassenger.R;
import net.dorlevik.cabpassenger.common.ActName;
import net.dorlevik.cabpassenger.service.OrderManager;
import net.dorlevik.cabpassenger.service.UiManager;

/**
 * Cancelling a dispatched order with a reason (OrderManager.cancelOrder(reason), the reasons
 * numbered from 1 as listed). The order tracking sees the cancel while this screen is in front,
 * and UiManager.cancelOrderSuccessO closes it and the order screen.
 */
public class CancelReasonActivity extends BaseActivity {
	@ViewInject(R.id.cancel_reason_list)
	private ListView cancel_reason_list;
	@ViewInject(R.id.cancel_reason_submit)
	private Button cancel_reason_submit;
	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null when no cancel screen
	 * exists.
	 */
	private static CancelReasonActivity instance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cancel_reason);
		ViewUtils.inject(this);
		instance = this;
		cancel_reason_list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice,
				getResources().getStringArray(R.array.cancel_reasons)));
		cancel_reason_list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				cancel_reason_submit.setEnabled(true);
			}
		});
	}

	public static CancelReasonActivity getInstance() {
		return instance;
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel_reason_submit:
			UiManager.getInstance().showProgress(this, getString(R.string.cancel_reason_progress));
			// List positions start at 0 and the reasons at 1, so the third reason, at position 2,
			// is sent as 3.
			OrderManager.getInstance().cancelOrder(cancel_reason_list.getCheckedItemPosition() + 1);
			break;
		case R.id.cancel_reason_back:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		UiManager.getInstance().setCurActivityName(ActName.CANCELREASON);
	}

	@Override
	protected void onDestroy() {
		// Clears only its own reference, so a newer screen already stored here is not wiped when
		// an older one is destroyed.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}
}
