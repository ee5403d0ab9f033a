/*
 * Checks that both trimmed fields are filled, stores them in PassengerConst as a manual login and
 * sends the login request behind a progress dialog. The static instance lets the reply handling
 * find this screen.
 */
package net.dorlevik.cabpassenger.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import net.dorlevik.cabpassenger.R;
import net.dorlevik.cabpassenger.common.ActName;
import net.dorlevik.cabpassenger.common.PassengerConst;
import net.dorlevik.cabpassenger.http.interaction.HttpService;
import net.dorlevik.cabpassenger.service.UiManager;

/**
 * Log in with the mobile number and the verification code. An empty field is refused with a
 * toast; CustomerLoginAction handles the reply.
 */
public class LoginActivity extends BaseActivity {
	@ViewInject(R.id.login_mobile)
	private EditText login_mobile;
	@ViewInject(R.id.login_code)
	private EditText login_code;
	private static LoginActivity instance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.activity_login);
		ViewUtils.inject(this);
	}

	public void onClick(View v) {
		String mobile = login_mobile.getText().toString().trim();
		String verifyCode = login_code.getText().toString().trim();
		// The mobile number is checked first, so with both fields empty only its toast appears.
		if (mobile.length() == 0) {
			UiManager.getInstance().showShortToast(getString(R.string.login_mobile_empty));
			return;
		}
		if (verifyCode.length() == 0) {
			UiManager.getInstance().showShortToast(getString(R.string.login_code_empty));
			return;
		}
		// Stored before the request goes out; recovery false marks this as a typed login rather
		// than the launcher's automatic one.
		PassengerConst.mobile = mobile;
		PassengerConst.verifyCode = verifyCode;
		PassengerConst.recovery = false;
		UiManager.getInstance().showProgress(this, getString(R.string.login_progress));
		HttpService.getInstance().customerLogin(mobile, verifyCode);
	}

	@Override
	protected void onResume() {
		super.onResume();
		UiManager.getInstance().setCurActivityName(ActName.LOGIN);
	}

	@Override
	protected void onDestroy() {
		// Clears the field only if it still points at this screen, so a newer login screen keeps
		// its reference.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	public static LoginActivity getInstance() {
		return instance;
	}
}
