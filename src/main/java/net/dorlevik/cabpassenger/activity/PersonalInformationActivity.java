package net.dorlevik.cabpassenger.activity;

import net.dorlevik.cabpassenger.common.ActName;
import net.dorlevik.cabpassenger.service.UiManager;

/** The customer's personal information (from the drawer's header). The screen itself is still to come. */
public class PersonalInformationActivity extends BaseActivity {

	@Override
	protected void onResume() {
		super.onResume();
		UiManager.getInstance().setCurActivityName(ActName.PERSONAL);
	}
}
