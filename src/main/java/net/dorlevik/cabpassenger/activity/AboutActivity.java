/*
 * Shows the app's about screen with the installed version name filled into a formatted string, and
 * marks the screen as current when resumed.
 */
package net.dorlevik.cabpassenger.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import net.dorlevik.cabpassenger.R;
import net.dorlevik.cabpassenger.common.ActName;
import net.dorlevik.cabpassenger.service.UiManager;

/** About the app (from the drawer): its name and version. */
public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		try {
			// Reads the version of this app's own package; if the lookup throws, the version view
			// keeps whatever text the layout gives it.
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			((TextView) findViewById(R.id.about_version)).setText(getString(R.string.about_version, version));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		UiManager.getInstance().setCurActivityName(ActName.ABOUT);
	}
}
