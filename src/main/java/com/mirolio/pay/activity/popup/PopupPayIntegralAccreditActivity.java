/*
 * Lets the user authorize a merchant's points account. It shows the merchant's logo and name, plus
 * a member name, ID number and masked phone taken from the launch extras, then sends an SMS code
 * request and an authorization request. The extras bundle is the shared state: check copies the
 * form into it, both requests are built from it, and on success it becomes the next screen's
 * extras. Requesting a code starts a 60-second countdown that locks the resend control, and a
 * failed code request ends the countdown early. A successful authorization opens the exchange list
 * and closes this screen and two others through their static instance fields.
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
import com.mirolio.pay.entity.TgBusinessEntity;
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
 * 积分账户授权
 */
public class PopupPayIntegralAccreditActivity extends Activity {

	/**
	 * Set to this screen in onCreate and used by setDatas as the logo-loading context and by the
	 * authorization success handler to finish this screen.
	 */
	public static PopupPayIntegralAccreditActivity	instance;
	/**
	 * Holds the launch extras; check adds the form values, the same object feeds both request
	 * builders and is forwarded as the next screen's extras.
	 */
	private Bundle									bundle;
	private ImageView								cancel_img;
	private TextView								titleTv;
	private LinearLayout							parent;
	private RoundImageView							cust_img;
	private TextView								custName, idTv, lzName, otherNameTv, timeTv;
	private String									custId;
	private EditText								nameEt, idEt, phoneEt, codeEt;
	private LinearLayout							TypeLl, getCodeLl, nameLl, idTypeLl, idLl, phoneLl;
	private RelativeLayout							nameRl, idRl, phoneRl;
	private Button									boundBtn;
	private String									phone, code, name, id;
	private boolean									flag			= false;
	private TgBusinessEntity						entityExchange;
	private ImageView								otherImg, lzImg;
	private View									lineV1, lineV2, lineV3;
	private int										pwidth;
	/**
	 * Read from the extras; the name and ID rows are shown only when it is true and the matching
	 * extra is non-empty.
	 */
	private boolean									checkFlag		= false;
	private ListView								listView		= null;
	private PopupWindow								selectPopupWindow= null;
	private OptionsAdapter							optionsAdapter;
	private ArrayList<String>						data_list		= null;
	private AsyncHttpClient							client_sendPhoneCode;
	private AsyncHttpClient							client_addUnionPointAcc= null;
	/**
	 * Null until the first code request; each request replaces it with a new countdown, so only
	 * the latest one can be cancelled through this field.
	 */
	private TimeCount								time;
	/**
	 * timerStarted becomes true on the first code request and never resets, which makes it a
	 * non-null guard for time; inputValid carries the result of the last check call.
	 */
	private boolean									timerStarted, inputValid;

	/**
	 * The cancel calls pass true so requests that are already running are interrupted as well as
	 * queued ones.
	 */
	protected void onPause() {
		super.onPause();
		// In-flight requests are cancelled when the screen closes, so their handlers do not run
		// against a screen that is leaving; a screen that only pauses keeps them.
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
		setContentView(MResource.getIdByName(getApplicationContext(), "layout", "activity_popup_pay_integral_account_bound"));
		instance = PopupPayIntegralAccreditActivity.this;
		Utils.addActivity(this);
		bundle = new Bundle();
		// The launch intent must carry extras holding a serializable TgBusinessEntity under
		// entityExchange; without them the next lines cannot run.
		bundle = getIntent().getExtras();
		entityExchange = (TgBusinessEntity) bundle.getSerializable("entityExchange");
		// Adds the merchant's customer id to the bundle before any request is built, so both
		// request payloads and the forwarded extras include it.
		bundle.putString("uncustId", entityExchange.getCustId());
		checkFlag = bundle.getBoolean("checkFlag");
		setviews();
		setListener();
	}

	/**
	 * Views are resolved by resource name through MResource instead of generated id constants, and
	 * setDatas runs last because it needs every lookup above.
	 */
	private void setviews() {
		cancel_img = (ImageView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "paymentdetails_popupwindow_cancel"));
		titleTv = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "paymentdetails_popupwindow_title_tv"));
		cust_img = (RoundImageView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "integral_account_bound_logo_iv0"));
		custName = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "integral_account_bound_logo_tv0"));
		idTv = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "integral_account_bound_id_tv1"));
		TypeLl = (LinearLayout) findViewById(MResource.getIdByName(getApplicationContext(), "id", "integral_account_bound_id_sp"));
		// Looks up the same resource id as custName, so both fields refer to one TextView.
		otherNameTv = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "integral_account_bound_logo_tv0"));
		lzName = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "integral_account_bound_logo_tv1"));
		timeTv = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "integral_account_bound_code_time_tv"));
		nameEt = (EditText) findViewById(MResource.getIdByName(getApplicationContext(), "id", "integral_account_bound_name_edt"));
		idEt = (EditText) findViewById(MResource.getIdByName(getApplicationContext(), "id", "integral_account_bound_idtype_edt"));
		phoneEt = (EditText) findViewById(MResource.getIdByName(getApplicationContext(), "id", "integral_account_bound_phone_edt"));
		codeEt = (EditText) findViewById(MResource.getIdByName(getApplicationContext(), "id", "integral_account_bound_code_edt"));
		boundBtn = (Button) findViewById(MResource.getIdByName(getApplicationContext(), "id", "paymentdetails_popupwindow_surepay_btn"));
		// Replaces whatever label the shared layout gives this button with the authorization
		// label.
		boundBtn.setText("申请授权");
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

	/**
	 * Fills the form from the extras. For example, checkFlag true with an empty memberName hides
	 * the name row and its divider, while a non-empty idNo still shows the ID type row, the ID row
	 * and their two dividers.
	 */
	private void setDatas() {
		titleTv.setText("积分账户授权");
		String logoStr = entityExchange.getLogo();
		Utils.setLogoUrl(instance, logoStr, cust_img);
		custName.setText(entityExchange.getSimpleName());
		if (checkFlag && !TextUtils.isEmpty(bundle.getString("memberName"))) {
			nameEt.setText(bundle.getString("memberName"));
		} else {
			nameLl.setVisibility(View.GONE);
			lineV1.setVisibility(View.GONE);
		}
		if (checkFlag && !TextUtils.isEmpty(bundle.getString("idNo"))) {
			idEt.setText(bundle.getString("idNo"));
		} else {
			idTypeLl.setVisibility(View.GONE);
			idLl.setVisibility(View.GONE);
			lineV2.setVisibility(View.GONE);
			lineV3.setVisibility(View.GONE);
		}
		// The phone row is never hidden, but it is filled only when phoneNo is present;
		// getMobileString produces its displayed form.
		if (!TextUtils.isEmpty(bundle.getString("phoneNo"))) {
			phoneEt.setText(Utils.getMobileString(bundle.getString("phoneNo")));
		}

		// The prefilled fields get hint-colour text and the popup background so they read as fixed
		// values rather than inputs.
		nameEt.setTextColor(getResources().getColor(MResource.getIdByName(getApplicationContext(), "color", "pay_set_pwd_hint_text_color")));
		idEt.setTextColor(getResources().getColor(MResource.getIdByName(getApplicationContext(), "color", "pay_set_pwd_hint_text_color")));
		phoneEt.setTextColor(getResources().getColor(MResource.getIdByName(getApplicationContext(), "color", "pay_set_pwd_hint_text_color")));
		nameLl.setBackgroundResource(MResource.getIdByName(getApplicationContext(), "color", "paymentdetails_popupwindow_background"));
		idLl.setBackgroundResource(MResource.getIdByName(getApplicationContext(), "color", "paymentdetails_popupwindow_background"));
		phoneLl.setBackgroundResource(MResource.getIdByName(getApplicationContext(), "color", "paymentdetails_popupwindow_background"));

		// Removing the key listeners stops keyboard editing, but check still reads whatever text
		// these fields hold, which is the prefilled value or empty.
		nameEt.setKeyListener(null);
		idEt.setKeyListener(null);
		phoneEt.setKeyListener(null);
	}

	private void setListener() {
		// 返回
		cancel_img.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The timer is created on the first code request. timerStarted guards against calling
				// cancel() on a null timer when the user leaves before ever asking for a code.
				if (timerStarted) {
					time.cancel();
				}
				finish();
			}
		});
		// 获取验证码
		getCodeLl.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// isFastClick filters rapid repeat taps, so a double tap cannot start two
				// countdowns or send two requests.
				if (!Utils.isFastClick()) {
					// Clears any earlier code so check(0) stores an empty msgCode rather than a
					// stale one in the bundle.
					codeEt.setText("");
					check(0);
					// check(0) always sets inputValid to true, so every accepted tap starts a
					// countdown and sends the request.
					if (inputValid) {
						timerStarted = true;
						// Total 60000 ms, ticking every 1000 ms; onTick locks the control and
						// onFinish unlocks it.
						time = new TimeCount(60000, 1000);// 构造CountDownTimer对象
						time.start();// 开始计时
						GetendPhoneCodeReqMsg(getApplicationContext(), bundle);
					}
				}
			}
		});
		// 申请授权
		boundBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (!Utils.isFastClick()) {
					// Type 1 also validates the SMS code, so authorization is sent only with a
					// 6-character code.
					check(1);
					if (inputValid) {
						GetUncustIdReqMsg(getApplicationContext(), bundle);
					}
				}
			}
		});
	}

	/**
	 * The result is stored in inputValid rather than returned. Type 0 only collects the fields. Type 1
	 * also requires a code of exactly 6 characters after trimming, so "12345" and "1234567" are
	 * both rejected. On rejection the method returns before anything is written to the bundle.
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
		// Reached only when validation passes; these keys overwrite the extras of the same names
		// that setDatas read.
		bundle.putString("memberName", name);
		bundle.putString("idNo", id);
		bundle.putString("msgCode", code);
	}

	/**
	 * Shows a progress dialog, builds the payload from the bundle, sets a 20-second timeout and
	 * one retry after 10 seconds, then posts to the send-code endpoint. Exceptions here are only
	 * printed.
	 */
	private void GetendPhoneCodeReqMsg(Context context, Bundle bundle) {
		DownLoadDialog.showMyProgressDialog(this, "百合易付");
		String entity = GetHeadMsg.GetendPhoneCodeReqMsg("unionPointReqMsg", bundle, PopupPayIntegralAccreditActivity.this).toString();
		try {
			client_sendPhoneCode = AsyncHttpUtils.getHttpClient();
			client_sendPhoneCode.setTimeout(20000);
			client_sendPhoneCode.setMaxRetriesAndTimeout(1, 10000);
			AsyncHttpUtils.post(context, entity, SendPhoneCodeHandler, Common.SENDPHONECODE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each failure path and any non-success reply stops the countdown and then calls onFinish
	 * directly, because CountDownTimer.cancel does not fire onFinish; this restores the resend
	 * label and makes the control clickable at once.
	 */
	JsonHttpResponseHandler	SendPhoneCodeHandler	= new JsonHttpResponseHandler() {
											@Override
											public void onStart() {
												super.onStart();// 开始执行网络连接
												Log.i("info", "onStart");
											}

											@Override
											public void onFailure(int statusCode,
													org.apache.http.Header[] headers, Throwable throwable,
													JSONObject errorResponse) {
												super.onFailure(statusCode,headers, throwable, errorResponse);// 网络连接失败
												Log.i("onfailure====解析-获取短信验证码返回报文" + errorResponse, throwable.toString());
												Utils.pwdErrorDialog(PopupPayIntegralAccreditActivity.this, "连接超时,请检查您的网络。请查看订单详情!");
												time.cancel();
												time.onFinish();
												DownLoadDialog.dismissProgressDialog();
											}

											public void onFailure(int statusCode,org.apache.http.Header[] headers, String responseString, Throwable throwable) {
												super.onFailure(statusCode,headers, responseString, throwable);// 网络连接失败
												Log.i("info", "onFailure");
												Utils.pwdErrorDialog(PopupPayIntegralAccreditActivity.this, "连接超时,请检查您的网络。请查看订单详情!");
												time.cancel();
												time.onFinish();
												DownLoadDialog.dismissProgressDialog();
											}

											@Override
											public void onFinish() {
												super.onFinish();
												Log.i("info", "onFinish");
											}

											// 返回报文方法： 200
											@Override
											public void onSuccess(int statusCode,
													org.apache.http.Header[] headers,
													JSONObject response) {
												super.onSuccess(statusCode,headers, response);
												String retcode, retshow;
												// The reply is decrypted before parsing; the status
												// sits at unionPointRspMsg.msgrsp as retcode with a
												// display text in retshow.
												String decrypt = UXUNMSGEncrypt.getInstance().decrypt(response);
												Log.i("TAG", "获取短信验证码返回报文：" + decrypt);
												try {
													// Dismissed before parsing so the dialog closes even
													// when the JSON is malformed.
													DownLoadDialog.dismissProgressDialog();
													JSONObject json = new JSONObject(decrypt);
													JSONObject msgrsp = json.getJSONObject("unionPointRspMsg").getJSONObject("msgrsp");
													retcode = msgrsp.getString("retcode");
													retshow = msgrsp.getString("retshow");
													// On 0000 the countdown keeps running, so the user
													// must wait out the 60 seconds before requesting
													// another code.
													if ("0000".equals(retcode)) {
														
													} else {
														Toast.makeText(getApplicationContext(), retshow, Toast.LENGTH_LONG).show();
														time.cancel();
														time.onFinish();
													}
												} catch (JSONException e) {
													Utils.ToastCenter(instance,"短信验证码获取失败，请重新获取");
													System.out.println("========onFinish");
													time.cancel();
													time.onFinish();
													e.printStackTrace();
												}

											}
										};
										
	/**
	 * Same client setup and timeouts as the code request, posted to the add-account endpoint; this
	 * path never touches the countdown.
	 */
	private void GetUncustIdReqMsg(Context context, Bundle bundle) {
		DownLoadDialog.showMyProgressDialog(this, "百合易付");
		String entity = GetHeadMsg.GetUncustIdReqMsg("unionPointReqMsg", bundle, PopupPayIntegralAccreditActivity.this).toString();

		try {
			client_addUnionPointAcc = AsyncHttpUtils.getHttpClient();
			client_addUnionPointAcc.setTimeout(20000);
			client_addUnionPointAcc.setMaxRetriesAndTimeout(1, 10000);
			AsyncHttpUtils.post(context, entity, AddUnionPointAccHandler, Common.ADDUNIONPOINTACC);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Failures here only show an error dialog and dismiss the progress dialog; the form stays open
	 * for another attempt.
	 */
	JsonHttpResponseHandler	AddUnionPointAccHandler	= new JsonHttpResponseHandler() {
											@Override
											public void onStart() {
												super.onStart();// 开始执行网络连接
												Log.i("info", "onStart");
											}

											@Override
											public void onFailure(int statusCode,
													org.apache.http.Header[] headers, Throwable throwable,
													JSONObject errorResponse) {
												super.onFailure(statusCode,headers, throwable, errorResponse);// 网络连接失败
												Log.i("onfailure====解析-授权积分账户返回报文" + errorResponse, throwable.toString());
												Utils.pwdErrorDialog(PopupPayIntegralAccreditActivity.this, "连接超时,请检查您的网络。请查看订单详情!");
												DownLoadDialog.dismissProgressDialog();
											}

											public void onFailure(int statusCode,
													org.apache.http.Header[] headers,
													String responseString, Throwable throwable) {
												super.onFailure(statusCode,headers,responseString, throwable);// 网络连接失败
												Log.i("info", "onFailure");
												Utils.pwdErrorDialog(PopupPayIntegralAccreditActivity.this, "连接超时,请检查您的网络。请查看订单详情!");
												DownLoadDialog.dismissProgressDialog();
											}

											@Override
											public void onFinish() {
												super.onFinish();
												System.out.println("========onFinish");
												Log.i("info", "onFinish");
											}

											// 返回报文方法： 200
											@Override
											public void onSuccess(int statusCode,
													org.apache.http.Header[] headers,
													JSONObject response) {
												super.onSuccess(statusCode,headers, response);
												String decrypt = UXUNMSGEncrypt.getInstance().decrypt(response);
												Log.i("TAG", "授权积分账户返回报文：" + decrypt);
												try {
													// Dismissed before parsing for the same reason as in
													// the code handler.
													DownLoadDialog.dismissProgressDialog();
													JSONObject json = new JSONObject(decrypt);
													JSONObject msgrsp = json.getJSONObject("unionPointRspMsg").getJSONObject("msgrsp");
													String retcode = msgrsp.getString("retcode");
													String retshow = msgrsp.getString("retshow");
													// On 0000 the next screen starts with the current
													// bundle. startActivity returns before that screen
													// is created, so the three finish calls act on the
													// screens each static instance field holds at that
													// moment.
													if ("0000".equals(retcode)) {
														Utils.ToastCenter(getApplicationContext(),"授权成功！");
														Intent intent = new Intent(PopupPayIntegralAccreditActivity.this, PopupPaySelectIntegraExchangeListActivity.class);
														intent.putExtras(bundle);
														startActivity(intent);
														PopupPaySelectIntegraAccreditListActivity.instance.finish();
														PopupPayIntegralAccreditActivity.instance.finish();
														PopupPaySelectIntegraExchangeListActivity.instance.finish();
													} else if("7001".equals(retcode)){
														Utils.ToastCenter(getApplicationContext(),"积分账户已被授权，请勿重复操作！");
													}else {
														Toast.makeText(getApplicationContext(), retshow, Toast.LENGTH_LONG).show();
													}

												} catch (JSONException e) {
													e.printStackTrace();
												}
											}
										};
	
	/***
	 * android 倒计时
	 */
	class TimeCount extends CountDownTimer {
		/**
		 * An inner class so its callbacks can update this screen's countdown label and resend
		 * control.
		 */
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			// Shows the resend prompt from a string resource id and re-enables the control; the
			// failure handlers also call this directly.
			timeTv.setText(MResource.getIdByName(getApplicationContext(), "string", "activity_popup_pay_integral_account_bound_tiem_tv1"));
			getCodeLl.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			// Integer division shows whole seconds, so 42500 ms remaining displays 42, and the
			// control is relocked on every tick.
			timeTv.setText((millisUntilFinished / 1000) + "秒后重新发送");
			getCodeLl.setClickable(false);
		}
	}

	/**
	 * Back cancels the countdown only if one was ever created, finishes the screen, and still
	 * returns the default handling's result.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (timerStarted) {
				time.cancel();
			}
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
