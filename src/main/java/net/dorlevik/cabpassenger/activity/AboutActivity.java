package net.dorlevik.cabpassenger.activity;

import net.dorlevik.cabpassenger.common.ActName;
import net.dorlevik.cabpassenger.service.UiManager;

/** About the app (from the drawer). The screen itself is still to come. */
public class AboutActivity extends BaseActivity {

	@Override
	protected void onResume() {
		super.onResume();
		UiManager.getInstance().setCurActivityName(ActName.ABOUT);
	}
}
