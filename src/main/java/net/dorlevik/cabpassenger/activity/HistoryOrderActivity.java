package net.dorlevik.cabpassenger.activity;

import net.dorlevik.cabpassenger.common.ActName;
import net.dorlevik.cabpassenger.service.UiManager;

/** My trips (from the drawer). The screen itself is still to come. */
public class HistoryOrderActivity extends BaseActivity {

	@Override
	protected void onResume() {
		super.onResume();
		UiManager.getInstance().setCurActivityName(ActName.HISTORY);
	}
}
