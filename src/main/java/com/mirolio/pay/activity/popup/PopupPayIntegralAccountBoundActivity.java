/*
 * Shows a popup screen that binds a points account for the merchant passed in the launch extras.
 * onCreate reads the entity and the flags from the intent bundle. setviews finds the views, and
 * setDatas fills the name, ID and phone as read-only fields. The bundle is the shared state: check
 * writes the form values into it, both request methods hand it to GetHeadMsg to build the request
 * body, and on success it goes to the next screen. Tapping the code area starts a 60-second
 * TimeCount and posts the SMS request, and the bind button posts the bind request once a
 * 6-character code is entered.
 */
package com.mirolio.pay.activity.popup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mirolio.pay.activity.MResource;
import com.mirolio.pay.adapter.OptionsAdapter;
import com.mirolio.pay.common.Common;
import com.mirolio.pay.dncryp.UXUNMSGEncrypt;
import com.mirolio.pay.entity.IntegralConvertSelectEntitiy;
import com.loopj.android.http.AsyncHttpClient;
import com.mirolio.pay.http.AsyncHttpUtils;
import com.mirolio.pay.http.GetHeadMsg;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mirolio.pay.util.DownLoadDialog;
import com.mirolio.pay.util.RoundImageView;
import com.mirolio.pay.util.Utils;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 积分账户绑定界面
 *
 */
public class PopupPayIntegralAccountBoundActivity extends Activity {
	/**
	 * 页面自身的引用
	 */

	public static PopupPayIntegralAccountBoundActivity instance;
	private ImageView cancel_img;
	private TextView timeTv;
	private RoundImageView cust_img;
	private TextView otherNameTv, custName;
	private LinearLayout TypeLl;
	/**
	 * checkFlag comes from the launch extras; setDatas shows the name and ID rows only when it is
	 * true and the matching extra is non-empty.
	 */
	private boolean checkFlag = false, flag = false;
	private EditText nameEt, idEt, phoneEt, codeEt;
	private ListView listView = null;
	private PopupWindow selectPopupWindow = null;
	/** 数据源 **/
	private ArrayList<String> data_list = null;
	private OptionsAdapter optionsAdapter;
	/**
	 * Set true only once a TimeCount has been created; both the cancel tap and the back key test
	 * it before calling time.cancel().
	 */
	private boolean timerStarted;
	private ImageView lzImg;
	private TextView lzName;

	/**
	 * Trimmed form values, captured again on every check call.
	 */
	private String id, code, name, phone;
	private Button boundBtn;
	/**
	 * Result of the last check call, read by the click handlers right after they call check.
	 */
	private boolean inputValid;
	/**
	 * Countdown for the resend area; a new instance replaces it on each accepted code request, and
	 * the SMS response handler ends it early on any error.
	 */
	private TimeCount time;
	private LinearLayout parent;
	private IntegralConvertSelectEntitiy entityIntegral;
	private LinearLayout nameLl, idTypeLl, idLl, phoneLl, getCodeLl;
	private RelativeLayout nameRl, idRl, phoneRl;
	private View lineV1, lineV2, lineV3;
	/**
	 * Holds the launch extras, which this screen changes: onCreate adds uncustId, check adds
	 * memberName, idNo and msgCode, and the whole bundle is passed to the next screen after a
	 * successful bind.
	 */
	private Bundle bundle;
	private int pwidth;
	private ImageView otherImg;
	/**
	 * Kept so onPause can cancel the SMS request when the screen is finishing.
	 */
	private AsyncHttpClient client_sendPhoneCode;
	private String custId;


	@Override
	protected void onPause() {
		super.onPause();
		// Pending requests are cancelled when the page closes; a page that only pauses (the user
		// leaves briefly) keeps an SMS or bind request that is in flight.
		if (client_sendPhoneCode != null && isFinishing()) {
			System.out.println("========================client_sendPhoneCode退出成功！");
			client_sendPhoneCode.cancelAllRequests(true);
			}
		if (client_addUnionPointAcc != null && isFinishing()) {
			System.out.println("========================client_addUnionPointAcc退出成功！");
			client_addUnionPointAcc.cancelAllRequests(true);
			}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MResource.getIdByName(getApplicationContext(), "layout",
				"activity_popup_pay_integral_account_bound"));
		instance=this;
		Utils.addActivity(this);
		// The caller must pass extras that contain entityIntegral; the fresh Bundle is discarded
		// as soon as the extras are assigned.
		bundle = new Bundle();
		bundle = getIntent().getExtras();
		entityIntegral = (IntegralConvertSelectEntitiy) bundle.getSerializable("entityIntegral");
		// uncustId is added from the entity so the request builders find it in the same bundle as
		// the form values.
		bundle.putString("uncustId", entityIntegral.getCustId());
		checkFlag = bundle.getBoolean("checkFlag");
		// setviews also runs setDatas, so the entity must be loaded before this call and the views
		// must exist before setListener.
		setviews();
		setListener();
	}

	private void setviews() {
		cancel_img = (ImageView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "paymentdetails_popupwindow_cancel"));
		cust_img = (RoundImageView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "integral_account_bound_logo_iv0"));
		custName = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "integral_account_bound_logo_tv0"));
		idTv = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "integral_account_bound_id_tv1"));
		TypeLl = (LinearLayout) findViewById(MResource.getIdByName(getApplicationContext(), "id", "integral_account_bound_id_sp"));
		// Uses the same view id as custName, so both fields refer to one TextView.
		otherNameTv = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "integral_account_bound_logo_tv0"));
		lzName = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "integral_account_bound_logo_tv1"));
		timeTv = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "integral_account_bound_code_time_tv"));
		nameEt = (EditText) findViewById(MResource.getIdByName(getApplicationContext(), "id", "integral_account_bound_name_edt"));
		idEt = (EditText) findViewById(MResource.getIdByName(getApplicationContext(), "id", "integral_account_bound_idtype_edt"));
		phoneEt = (EditText) findViewById(MResource.getIdByName(getApplicationContext(), "id", "integral_account_bound_phone_edt"));
		codeEt = (EditText) findViewById(MResource.getIdByName(getApplicationContext(), "id", "integral_account_bound_code_edt"));
		boundBtn = (Button) findViewById(MResource.getIdByName(getApplicationContext(), "id", "paymentdetails_popupwindow_surepay_btn"));
		getCodeLl = (LinearLayout) findViewById(MResource.getIdByName(getApplicationContext(), "id", "integral_account_bound_code_time_ll"));
		nameLl = (LinearLayout) findViewById(MResource.getIdByName(getApplicationContext(), "id", "integral_account_bound_ll2"));
		idTypeLl = (LinearLayout) findViewById(MResource.getIdByName(getApplicationContext(), "id", "integral_account_bound_ll3"));
		idLl = (LinearLayout) findViewById(MResource.getIdByName(getApplicationContext(), "id", "integral_account_bound_ll4"));
		phoneLl = (LinearLayout) findViewById(MResource.getIdByName(getApplicationContext(), "id", "integral_account_bound_ll5"));
		lineV1 = findViewById(MResource.getIdByName(getApplicationContext(), "id", "bankcard_add_phone_hint_view2"));
		lineV2 = findViewById(MResource.getIdByName(getApplicationContext(), "id", "bankcard_add_phone_hint_view3"));
		lineV3 = findViewById(MResource.getIdByName(getApplicationContext(), "id", "bankcard_add_phone_hint_view4"));
		setDatas();
	}

	private void setDatas() {
		String logoStr = entityIntegral.getLogo();
		Utils.setLogoUrl(instance, logoStr, cust_img);

		custName.setText(entityIntegral.getSimpleName());

		// The name row stays visible only when checkFlag is set and memberName came with the
		// extras; with checkFlag false it is hidden even if a memberName was passed.
		if (checkFlag && !TextUtils.isEmpty(bundle.getString("memberName"))) {
			nameEt.setText(bundle.getString("memberName"));
		} else {
			nameLl.setVisibility(View.GONE);
			lineV1.setVisibility(View.GONE);
		}
		// Same rule for the ID, which hides the ID type row, the ID row and both of their
		// dividers.
		if (checkFlag && !TextUtils.isEmpty(bundle.getString("idNo"))) {
			idEt.setText(bundle.getString("idNo"));
		} else {
			idTypeLl.setVisibility(View.GONE);
			idLl.setVisibility(View.GONE);
			lineV2.setVisibility(View.GONE);
			lineV3.setVisibility(View.GONE);
		}
		// The phone is shown whatever checkFlag is, passed through Utils.getMobileString before
		// display.
		if (!TextUtils.isEmpty(bundle.getString("phoneNo"))) {
			phoneEt.setText(Utils.getMobileString(bundle.getString("phoneNo")));
		}

		nameEt.setTextColor(getResources().getColor(MResource.getIdByName(getApplicationContext(), "color", "pay_set_pwd_hint_text_color")));
		idEt.setTextColor(getResources().getColor(MResource.getIdByName(getApplicationContext(), "color", "pay_set_pwd_hint_text_color")));
		phoneEt.setTextColor(getResources().getColor(MResource.getIdByName(getApplicationContext(), "color", "pay_set_pwd_hint_text_color")));
		nameLl.setBackgroundResource(MResource.getIdByName(getApplicationContext(), "color", "paymentdetails_popupwindow_background"));
		idLl.setBackgroundResource(MResource.getIdByName(getApplicationContext(), "color", "paymentdetails_popupwindow_background"));
		phoneLl.setBackgroundResource(MResource.getIdByName(getApplicationContext(), "color", "paymentdetails_popupwindow_background"));
		// With no key listener the three prefilled fields can't be typed into, so check reads back
		// the values set here; only codeEt stays editable.
		nameEt.setKeyListener(null);
		idEt.setKeyListener(null);
		phoneEt.setKeyListener(null);
	}

	private void setListener() {
		cancel_img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// timerStarted is set only after the timer is created, so it keeps cancel() from running
				// on a null timer.
				if (timerStarted) {
					time.cancel();

				}

				finish();
			}
		});
		getCodeLl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A tap is ignored when Utils.isFastClick returns true.
				if (Utils.isFastClick()) {

				} else {
					// Clearing codeEt means a code typed for an earlier request has to be entered
					// again.
					codeEt.setText("");
					// check(0) never sets inputValid to false, so every tap that gets past the
					// fast-click test starts the timer and sends a request.
					check(0);
					if (inputValid) {
						timerStarted = true;
						// 60000 ms in all with 1000 ms ticks; onTick shows the seconds left and
						// locks the area, and onFinish restores the label and unlocks it.
						time = new TimeCount(60000, 1000);
						time.start();
						// The timer starts before the request goes out, so the area is locked
						// while the request is pending.
						GetendPhoneCodeReqMsg(getApplicationContext(), bundle);
					}

				}

			}
		});

		boundBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Utils.isFastClick()) {

				} else {
					// check(1) rejects an empty code or one whose length isn't 6; for example a
					// 5-character code shows the format toast and no request is sent.
					check(1);
					if (inputValid) {
						GetUncustIdReqMsg(getApplicationContext(), bundle);

					}
				}
			}
		});

	}

	/**
	 * type 0 is used before sending an SMS code and skips code validation; type 1 is used before
	 * binding and requires exactly 6 characters. The result is left in inputValid for the caller to
	 * read.
	 */
	protected void check(int type) {
		name = nameEt.getText().toString().trim();
		id = idEt.getText().toString().trim();
		phone = phoneEt.getText().toString().trim();
		code = codeEt.getText().toString().trim();
		inputValid = true;
		if (type == 1) {
			if (TextUtils.isEmpty(code)) {
				inputValid = false;
				Utils.ToastCenter(getApplicationContext(), "短信验证码不能为空！");
				return;
			}

			if (6 != code.length()) {
				inputValid = false;
				Utils.ToastCenter(getApplicationContext(), "短信验证码格式不正确！");
				return;
			}

		}

		// Reached only when validation passes. The phone is read but not stored, so the bundle
		// keeps the phoneNo it arrived with.
		bundle.putString("memberName", name);
		bundle.putString("idNo", id);

		bundle.putString("msgCode", code);

	}

	/**
	 * Handles the SMS code reply. Both failure callbacks, a non-0000 retcode and a parse error
	 * each cancel the countdown and call its onFinish directly, so the resend area can be tapped
	 * again at once.
	 */
	JsonHttpResponseHandler SendPhoneCodeHandler = new JsonHttpResponseHandler() {

		@Override
		public void onStart() {
			super.onStart();
			Log.i("info", "onStart");
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			Log.i("onfailure====解析-获取短信验证码返回报文" + errorResponse, throwable.toString());
			Utils.pwdErrorDialog(PopupPayIntegralAccountBoundActivity.this, "连接超时,请检查您的网络。请查看订单详情!");

			time.cancel();
			time.onFinish();
			DownLoadDialog.dismissProgressDialog();

		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
			Log.i("info", "onFailure");
			Utils.pwdErrorDialog(PopupPayIntegralAccountBoundActivity.this, "连接超时,请检查您的网络。请查看订单详情!");
			time.cancel();
			time.onFinish();
			DownLoadDialog.dismissProgressDialog();
		}

		@Override
		public void onFinish() {
			super.onFinish();
			Log.i("info", "onFinish");
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			// The reply is decrypted before parsing, and the decrypted text is expected to hold
			// unionPointRspMsg.msgrsp with retcode and retshow.
			String body = UXUNMSGEncrypt.getInstance().decrypt(response);
			Log.i("TAG", "获取短信验证码返回报文：" + body);
			try {
				DownLoadDialog.dismissProgressDialog();
				JSONObject json = new JSONObject(body);
				JSONObject unionPointRspMsg = json.getJSONObject("unionPointRspMsg");
				JSONObject msgrsp = unionPointRspMsg.getJSONObject("msgrsp");
				String retcode = msgrsp.getString("retcode");
				String retshow = msgrsp.getString("retshow");
				// On 0000 the countdown keeps running; any other retcode shows the server's
				// retshow text and resets the timer.
				if ("0000".equals(retcode)) {
				} else {
					Toast.makeText(getApplicationContext(), retshow, Toast.LENGTH_LONG).show();
					time.cancel();
					time.onFinish();
				}
			} catch (JSONException e) {
				// Reached when the decrypted text can't be parsed or a key is missing; the
				// progress dialog was already dismissed at the top of the try.
				Utils.ToastCenter(instance, "短信验证码获取失败，请重新获取");
				System.out.println("========onFinish");
				time.cancel();
				time.onFinish();
				e.printStackTrace();
			}

		}

	};

	/**
	 * Handles the bind reply. Its failure paths only show the error dialog and dismiss the
	 * progress dialog, because no timer is tied to this request.
	 */
	JsonHttpResponseHandler AddUnionPointAccHandler = new JsonHttpResponseHandler() {

		@Override
		public void onStart() {
			super.onStart();
			Log.i("info", "onStart");
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			Log.i("onfailure====解析-绑定积分账户返回报文" + errorResponse, throwable.toString());
			Utils.pwdErrorDialog(PopupPayIntegralAccountBoundActivity.this, "连接超时,请检查您的网络。请查看订单详情!");
			DownLoadDialog.dismissProgressDialog();

		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
			Log.i("info", "onFailure");
			Utils.pwdErrorDialog(PopupPayIntegralAccountBoundActivity.this, "连接超时,请检查您的网络。请查看订单详情!");
			DownLoadDialog.dismissProgressDialog();
		}

		@Override
		public void onFinish() {
			super.onFinish();
			System.out.println("========onFinish");
			Log.i("info", "onFinish");
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			String body = UXUNMSGEncrypt.getInstance().decrypt(response);
			Log.i("TAG", "绑定积分账户返回报文：" + body);
			try {
				DownLoadDialog.dismissProgressDialog();
				JSONObject json = new JSONObject(body);
				JSONObject unionPointRspMsg = json.getJSONObject("unionPointRspMsg");
				JSONObject msgrsp = unionPointRspMsg.getJSONObject("msgrsp");
				String retcode = msgrsp.getString("retcode");
				String retshow = msgrsp.getString("retshow");
				// 0000 means the account is bound, 7001 gets a fixed already-bound toast, and any
				// other code shows the server's retshow text.
				if ("0000".equals(retcode)) {
					Utils.ToastCenter(getApplicationContext(), "绑定成功！");
					Intent intent;
					// The BhLife screen marks its bundle (integralBhLife); without the mark the flow
					// came from PopupPaySelectIntegralModeActivity, whose successor is started by it
					// so that it answers the pay-way choice in its place.
					if (!bundle.getBoolean("integralBhLife")) {
						intent = new Intent(PopupPayIntegralAccountBoundActivity.this, PopupPaySelectIntegralModeActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
					} else {
						intent = new Intent(PopupPayIntegralAccountBoundActivity.this, PopupPaySelectIntegralModeBhLifeActivity.class);
					}
					// The next screen receives the whole bundle, including the memberName, idNo
					// and msgCode that check added.
					intent.putExtras(bundle);
					if (!bundle.getBoolean("integralBhLife")) {
						// Calling startActivity through
						// PopupPaySelectIntegralModeActivity.instance makes the forward-result
						// flag take over that activity's result target, because the flag applies
						// to whichever activity starts the intent.
						PopupPaySelectIntegralModeActivity.instance.startActivity(intent);
					} else {
						startActivity(intent);
					}
					// Next the list screen, this screen and the mode screen that launched the flow
					// are closed through their static instance fields, so those fields must still
					// be set when the reply arrives.
					PopupPaySelectIntegralModeListActivity.instance.finish();
					PopupPayIntegralAccountBoundActivity.instance.finish();
					if (!bundle.getBoolean("integralBhLife")) {
						PopupPaySelectIntegralModeActivity.instance.finish();
					} else {
						PopupPaySelectIntegralModeBhLifeActivity.instance.finish();
					}
				} else if ("7001".equals(retcode)) {
					Utils.ToastCenter(getApplicationContext(), "积分账户已被绑定，请勿重复操作！");
				} else {
					Toast.makeText(getApplicationContext(), retshow, Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				// A malformed bind reply is only logged, and the user sees no message.
				e.printStackTrace();
			}

		}

	};
	/**
	 * Created for each bind request; onPause cancels its requests when the screen is finishing.
	 */
	private AsyncHttpClient client_addUnionPointAcc = null;
	private TextView idTv;

	private void GetendPhoneCodeReqMsg(Context context, Bundle bundle) {
		// The progress dialog opened here is closed by the SMS response handler.
		DownLoadDialog.showMyProgressDialog(this, "百合易付");
		// The body is built from the bundle after check has written the form values into it.
		String entity = GetHeadMsg.GetendPhoneCodeReqMsg("unionPointReqMsg", bundle, this).toString();
		try {
			client_sendPhoneCode = AsyncHttpUtils.getHttpClient();
			// 20-second timeout, and setMaxRetriesAndTimeout(1, 10000) allows one retry after a
			// 10-second pause.
			client_sendPhoneCode.setTimeout(20 * 1000);
			client_sendPhoneCode.setMaxRetriesAndTimeout(1, 10000);
			// Posted to Common.SENDPHONECODE, and SendPhoneCodeHandler receives the result.
			AsyncHttpUtils.post(context, entity, SendPhoneCodeHandler, Common.SENDPHONECODE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void GetUncustIdReqMsg(Context context, Bundle bundle) {
		// The progress dialog opened here is closed by AddUnionPointAccHandler.
		DownLoadDialog.showMyProgressDialog(this, "百合易付");
		String entity = GetHeadMsg.GetUncustIdReqMsg("unionPointReqMsg", bundle, this).toString();
		try {
			client_addUnionPointAcc = AsyncHttpUtils.getHttpClient();
			// Same timeout and retry settings as the SMS request, posted to
			// Common.ADDUNIONPOINTACC.
			client_addUnionPointAcc.setTimeout(20 * 1000);
			client_addUnionPointAcc.setMaxRetriesAndTimeout(1, 10000);
			AsyncHttpUtils.post(context, entity, AddUnionPointAccHandler, Common.ADDUNIONPOINTACC);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back stops the countdown when one exists and finishes the screen; the key event is still
		// passed to super afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (timerStarted) {
				time.cancel();

			}

			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Works on the activity's timeTv and getCodeLl. The SMS response handler calls onFinish
	 * directly to end the countdown early, after cancelling it so no later tick locks the area
	 * again.
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {

			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Restores the label from its string resource and lets the area be tapped again.
			timeTv.setText(MResource.getIdByName(getApplicationContext(), "string", "activity_popup_pay_integral_account_bound_tiem_tv1"));
			getCodeLl.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Shows whole seconds left, so 42300 ms left shows 42; every tick keeps the area
			// unclickable.
			timeTv.setText(millisUntilFinished / 1000 + "秒后重新发送");
			getCodeLl.setClickable(false);
		}
	}

}
