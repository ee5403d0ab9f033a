package net.dorlevik.cabpassenger.activity;

import android.os.Bundle;

import net.dorlevik.cabpassenger.R;
import net.dorlevik.cabpassenger.common.ActName;
import net.dorlevik.cabpassenger.common.PassengerConst;
import net.dorlevik.cabpassenger.dao.DbManager;
import net.dorlevik.cabpassenger.dao.bean.PassengerInfo;
import net.dorlevik.cabpassenger.http.interaction.HttpService;
import net.dorlevik.cabpassenger.service.UiManager;

/**
 * The launcher. With saved credentials it logs in by itself (PassengerConst.recovery); the login
 * reply then opens the home screen, or the login screen if it failed. Without, the login screen.
 */
public class SplashActivity extends BaseActivity {
	private static SplashActivity instance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.activity_splash);
		PassengerInfo saved = DbManager.getInstance().getPassengerInfo();
		if (saved == null) {
			UiManager.getInstance().splashAToLoginA();
		} else {
			PassengerConst.mobile = saved.mobile;
			PassengerConst.verifyCode = saved.verifyCode;
			PassengerConst.recovery = true;
			HttpService.getInstance().customerLogin(saved.mobile, saved.verifyCode);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		UiManager.getInstance().setCurActivityName(ActName.SPLASH);
	}

	@Override
	protected void onDestroy() {
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	public static SplashActivity getInstance() {
		return instance;
	}
}
