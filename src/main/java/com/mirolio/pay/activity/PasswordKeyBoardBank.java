/*
 * Drives the bank-card payment screen. The user types an SMS code and a payment password into a
 * secure keyboard, and the screen sends them as an encrypted consume request. onCreate starts one
 * of two chains. With UPPayFlag set, it queries the card's open status first and then fetches the
 * password key; otherwise it fetches the key directly. The key reply configures the PassGuardEdit.
 * Its ciphertext, the SMS code and the original extras travel in the one shared bundle, which
 * every request is built from. Each request has its own JsonHttpResponseHandler field, which
 * decrypts the reply, reads retcode and routes to a dialog, a toast or another activity.
 */
package com.mirolio.pay.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.passguard.PassGuardEdit;

import com.mirolio.pay.common.Common;
import com.mirolio.pay.dncryp.UXUNMSGEncrypt;
import com.loopj.android.http.AsyncHttpClient;
import com.mirolio.pay.http.AsyncHttpUtils;
import com.mirolio.pay.http.GetHeadMsg;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mirolio.pay.util.DownLoadDialog;
import com.mirolio.pay.util.Utils;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 安全控件密码键盘
 */
public class PasswordKeyBoardBank extends Activity {

	private Button nextBtn, getCodeBtn;
	private PassGuardEdit payPwdEt;
	private ImageView ivTop;
	private LinearLayout goback;
	private EditText codeEt;
	private TextView cardNoTv, phoneNoTv, changePhoneNoTv;

	private AlertDialog dlg;

	/**
	 * strFlag starts as "0" and is overwritten with the isOpen value from the open-status reply;
	 * the other strings are filled from the intent extras or from user input just before the
	 * consume request.
	 */
	private String cardNo, codeNo, payPassword, payServiceType, strFlag = "0", flag, isBalance, UPPayStr,UppWebPhone;
	/**
	 * bundle is the intent's extras object, shared by every request. Later steps add keys to it
	 * (keyId, keystr, accNo, smsCode, payPassword, paymsg, isSuc), so a key written by one reply
	 * is visible to every request built afterwards.
	 */
	private Bundle bundle,bundleUrl;

	/**
	 * timeFlag is true from a press of the code button until a failed or rejected SMS request or a
	 * 0010 consume reply resets it; the back key uses it to decide whether the countdown needs
	 * cancelling.
	 */
	private boolean timeFlag, inputValid, UPPayFlag;
	private String url = "";
	private TimeCount time;
	private String platTransNo,mobileNo,acctype;

	/**
	 * One field per request type, so that onPause can cancel each kind separately; a field stays
	 * null until its request is first sent.
	 */
	private AsyncHttpClient client_getPasswordKey,client_consume,client_queryOpen,client_openCard,client_sms ;
	private SharedPreferences sp;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Layout and view ids are resolved by name at run time through MResource rather than
		// through generated R constants.
		setContentView(MResource.getIdByName(getApplicationContext(), "layout", "activity_popup_pay_other_bankcard"));
		Utils.addActivity(this);
		bundle = getIntent().getExtras();
		platTransNo = bundle.getString("platTransNo");
		flag = bundle.getString("flag");
		isBalance = bundle.getString("isBalance");
		UPPayStr = bundle.getString("UPPayStr");
		cardNo = bundle.getString("cardNo");
		mobileNo = bundle.getString("mobile");
		UPPayFlag = getIntent().getBooleanExtra("UPPayFlag", false);
		// The first request goes out before the views are found, but its reply arrives through a
		// handler callback, so initWebView has already run by the time any handler touches a view.
		if (UPPayFlag) {
			DownLoadDialog.showMyProgressDialog(this, "百合易付");
			GetQueryOpen(getApplicationContext(), bundle);
		} else {
			DownLoadDialog.showMyProgressDialog(this, "百合易付");
			GetPasswordKeyReqMsg(getApplicationContext());
		}
		initWebView();
		listener();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Each client is created lazily, so a null client means that request was never sent.
		// Only a screen that is closing cancels (with true, so requests still in flight are dropped
		// and no response handler touches it); one only paused, e.g. to read the SMS code, keeps
		// its request and shows the outcome.
		if (client_getPasswordKey != null && isFinishing()) {
			System.out.println("========================client_getPasswordKey退出成功！");
			client_getPasswordKey.cancelAllRequests(true);
		}
		if (client_consume != null && isFinishing()) {
			System.out.println("========================client_consume退出成功！");
			client_consume.cancelAllRequests(true);
		}
		if (client_queryOpen != null && isFinishing()) {
			System.out.println("========================client_queryOpen退出成功！");
			client_queryOpen.cancelAllRequests(true);
		}
		if (client_openCard != null && isFinishing()) {
			System.out.println("========================client_openCard退出成功！");
			client_openCard.cancelAllRequests(true);
		}
		if (client_sms != null && isFinishing()) {
			System.out.println("========================client_sms退出成功！");
			client_sms.cancelAllRequests(true);
		}
	}

	// 初始化控件
	private void initWebView() {
		((TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_self_title_name_tx"))).setText("请输入支付密码");
		goback = (LinearLayout) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_self_goback_lay"));
		payPwdEt = (PassGuardEdit) findViewById(MResource.getIdByName(getApplicationContext(), "id", "other_bank_pay_et2"));
		cardNoTv = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "bankcard_add_set_code_text_et0"));
		phoneNoTv = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "bankcard_add_set_code_text_et"));
		changePhoneNoTv = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "bankcard_add_set_code_btn_send"));
		codeEt = (EditText) findViewById(MResource.getIdByName(getApplicationContext(), "id", "bankcard_add_set_code_text_et2"));
		getCodeBtn = (Button) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_self_pay_code"));
		nextBtn = (Button) findViewById(MResource.getIdByName(getApplicationContext(), "id", "bankcard_add_set_code_next_btn"));
		// Without UPPayFlag the masked number from the extras is shown; with it, the phone text is
		// filled only when the open-status reply returns isOpen "0".
		if (!UPPayFlag) 
			phoneNoTv.setText(Utils.getMobileString(mobileNo));
		cardNoTv.setText(cardNo);
	}

	// 对控件添加的事件处理
	private void listener() {
		goback.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 防止快速点击
				if (Utils.isFastClick()) {
					return;
				}
				finish();
			}
		});
		// 修改手机号
		changePhoneNoTv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 防止快速点击
				if (Utils.isFastClick()) {
					return;
				}
				// The request builders read the card number under "accNo", while the extras carry
				// it as "cardNo", so it is copied across before each request that needs it.
				bundle.putString("accNo", cardNo);
				DownLoadDialog.showMyProgressDialog(PasswordKeyBoardBank.this, "百合易付");
				GetOpenCardReqMsg(getApplicationContext(), bundle);
			}
		});
		// 获取验证码
		getCodeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 防止快速点击
				if (Utils.isFastClick()) {
					return;
				}
				// The countdown starts before the SMS request is sent; the SMS handler stops it
				// early and restores the button if the request fails or returns a code other than
				// 0000.
				timeFlag = true;
				time = new TimeCount(60000, 1000);
				time.start();
				bundle.putString("accNo", cardNo);
				DownLoadDialog.showMyProgressDialog(PasswordKeyBoardBank.this, "百合易付");
				GetSMSToken(getApplicationContext(), bundle);
			}
		});
		// 设置页点击下一步
		nextBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// 防止快速点击
				if (Utils.isFastClick()) {
					return;
				}
				// check() reports its result only through the inputValid field, so it must run
				// before the field is read.
				check();
				if (inputValid) {
					codeNo = codeEt.getText().toString().trim();
					// The password is taken as AES ciphertext produced with the key set in
					// initPassGuard, so this is only meaningful once the password-key reply has
					// arrived.
					payPassword = payPwdEt.getAESCiphertext();

					bundle.putString("smsCode", codeNo);
					// UPPayStr is forced to "1" for the consume request, replacing whatever value
					// the extras carried.
					bundle.putString("UPPayStr", "1");
					bundle.putString("payPassword", payPassword);
					DownLoadDialog.showMyProgressDialog(PasswordKeyBoardBank.this, "百合易付");
					GetConsumeReqMsg(getApplicationContext(), bundle);
				}
			}
		});
	}

	// 客户端判断
	protected void check() {
		// The checks run in order and stop at the first failure, so only one toast appears. For
		// example, the code "12345" has length 5 and fails the format check, and the password is
		// not examined. The code must be exactly 6 characters after trimming; the password must
		// hold at least 6 characters.
		codeNo = codeEt.getText().toString().trim();
		inputValid = true;
		// 短信验正码
		if (TextUtils.isEmpty(codeNo)) {
			inputValid = false;
			Utils.ToastCenter(getApplicationContext(), "短信校验码不能为空！");
		} else if (codeNo.length() != 6) {
			inputValid = false;
			Utils.ToastCenter(getApplicationContext(), "短信校验码格式不正确！");
		} else if (payPwdEt.getLength() == 0) {
			Utils.ToastCenter(getApplicationContext(), "支付密码不能为空！");
			inputValid = false;
		} else if (payPwdEt.getLength() < 6) {
			Utils.ToastCenter(getApplicationContext(), "支付密码长度不能低于6位！");
			inputValid = false;
		}
	}

	/*
	 * 获取验正key
	 */
	private void GetPasswordKeyReqMsg(Context context) {
		// The body is built from the field bundle; the other request methods are handed the same
		// object as a parameter.
		String body = GetHeadMsg.GetPasswordKeyReqMsg("getPasswordKeyReqMsg", bundle, context).toString();
		try {
			client_getPasswordKey = AsyncHttpUtils.getHttpClient();
			// A 20 000 ms timeout, then at most one retry with 10 000 ms between attempts, is set
			// on the client returned by getHttpClient.
			client_getPasswordKey.setTimeout(20000);
			client_getPasswordKey.setMaxRetriesAndTimeout(1, 10000);
			AsyncHttpUtils.post(context, body, PasswordKeyHandler, Common.GETPASSWORDKEYSTR);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles the password-key reply. Both failure overloads show a closing error dialog. On
	 * success, keyId and keystr are stored in the bundle and the keyboard is initialised; any
	 * other retcode leaves the keyboard unconfigured and shows retshow.
	 */
	JsonHttpResponseHandler PasswordKeyHandler = new JsonHttpResponseHandler() {
		@Override
		public void onStart() {
			super.onStart();
			Log.i("info", "onStart");
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			Log.i("onfailure====解析获取密码控件加密因子返回报文" + errorResponse, throwable.toString());
			Utils.ErrorClossDialog(PasswordKeyBoardBank.this, "连接超时,请检查您的网络。请查看订单详情!");
			DownLoadDialog.dismissProgressDialog();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
			Utils.ErrorClossDialog(PasswordKeyBoardBank.this, "连接超时,请检查您的网络。请查看订单详情!");
			DownLoadDialog.dismissProgressDialog();
		}

		@Override
		public void onFinish() {
			super.onFinish();
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			// 解密
			String decryptStr = UXUNMSGEncrypt.getInstance().decrypt(response);
			try {
				// Dismissing first means the spinner also goes away when a missing JSON key throws
				// below. This reply uses the lowercase names retcode and retshow.
				DownLoadDialog.dismissProgressDialog();
				JSONObject msgrsp = new JSONObject(decryptStr).getJSONObject("getPasswordKeyRspMsg").getJSONObject("msgrsp");
				String retcode = msgrsp.getString("retcode");
				String retshow = msgrsp.getString("retshow");
				if ("0000".equals(retcode)) {
					// 取得传过来的其他值
					String id = msgrsp.getString("id");
					String keystr = msgrsp.getString("keystr");
					// keyId is stored so the consume request built later from the bundle can send
					// it alongside the ciphertext.
					bundle.putString("keyId", id);
					bundle.putString("keystr", keystr);
					initPassGuard();
				} else {
					Utils.ToastCenter(getApplicationContext(), retshow);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * The license comes from the intent extras and the cipher key from the key reply. Input is
	 * encrypted with that key, capped at 20 characters, and uses the reordering mode given by
	 * KEY_CHAOS_SWITCH_VIEW. initPassGuardKeyBoard is called after these setters.
	 */
	private void initPassGuard() {
		PassGuardEdit.setLicense(bundle.getString("license"));
		payPwdEt.setEncrypt(true);
		payPwdEt.setCipherKey(bundle.getString("keystr"));
		payPwdEt.setMaxLength(20);
		payPwdEt.setButtonPress(true);
		payPwdEt.setReorder(PassGuardEdit.KEY_CHAOS_SWITCH_VIEW);
		payPwdEt.initPassGuardKeyBoard();
		payPwdEt.setWatchOutside(true);
	}

	/**
	 * Sends the payment itself; the bundle must already hold keyId, smsCode and payPassword from
	 * the earlier steps.
	 */
	private void GetConsumeReqMsg(Context context, Bundle bundle) {
		String body = GetHeadMsg.GetConsumeReqMsg("consumeReqMsg", bundle, this).toString();
		try {
			client_consume = AsyncHttpUtils.getHttpClient();
			client_consume.setTimeout(20000);
			client_consume.setMaxRetriesAndTimeout(1, 10000);
			AsyncHttpUtils.post(context, body, ConsumeHandler, Common.CONSUMETOKEN);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Routes the consume reply. Network failures show the cancel-payment dialog. Success and codes
	 * 7000 and other unlisted codes open PayFinishActivity, with isSuc 1, 3 and 2 respectively.
	 * Codes 0010, 01102, 1030 and 0311 keep the user on this screen or show a dialog.
	 */
	JsonHttpResponseHandler ConsumeHandler = new JsonHttpResponseHandler() {
		@Override
		public void onStart() {
			super.onStart();
			Log.i("info", "onStart");
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			Log.i("onfailure====解析 银联无跳支付消费返回报文" + errorResponse, throwable.toString());
			Utils.cacelPayDialog(PasswordKeyBoardBank.this, "连接超时,请检查您的网络。请查看订单详情!");
			DownLoadDialog.dismissProgressDialog();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
			Log.i("info", "onFailure");
			Utils.cacelPayDialog(PasswordKeyBoardBank.this, "连接超时,请检查您的网络。请查看订单详情!");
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
			// 解密
			String decryptStr = UXUNMSGEncrypt.getInstance().decrypt(response);
			Log.i("TAG", " 银联无跳支付消费返回报文：" + decryptStr);
			try {
				DownLoadDialog.dismissProgressDialog();
				// Unlike the key and open-status replies, this one uses camel-case names retCode
				// and retShow.
				JSONObject msgrsp = new JSONObject(decryptStr).getJSONObject("consumeRspMsg").getJSONObject("msgrsp");
				String retcode = msgrsp.getString("retCode");
				String retshow = msgrsp.getString("retShow");
				// retShow is saved before branching, so PayFinishActivity receives the server
				// message whatever the outcome.
				bundle.putString("paymsg", retshow);
				Intent intent = new Intent();
				if ("0000".equals(retcode)) {
					if (bundle == null) {
						Utils.promptDialog(PasswordKeyBoardBank.this, "您的操作已超时，请重新发起支付！");
					} else {
						bundle.putString("isSuc", "1");
						bundle.putString("title", "支付成功");
						intent.putExtras(bundle);
						intent.setClass(PasswordKeyBoardBank.this, PayFinishActivity.class);
						startActivity(intent);
					}
				} else if ("0010".equals(retcode)) {
					// cancel() alone does not run onFinish, so onFinish is called directly. That
					// restores the code button at once, and the password is cleared for a fresh
					// attempt. No timer exists when the code was typed without pressing the button.
					if (time != null) {
						time.cancel();
						time.onFinish();
					}
					timeFlag = false;
					Utils.ToastCenter(getApplicationContext(), retshow);
					payPwdEt.clear();
				} else if ("01102".equals(retcode)) {
					Utils.promptDialog(PasswordKeyBoardBank.this, retshow);
				} else if ("1030".equals(retcode)) {
					// 1030 shows the password-error dialog; the typed password is not cleared
					// here, unlike the 0010 branch.
					Utils.pwdErrorDialog(PasswordKeyBoardBank.this, retshow);
				} else if ("0311".equals(retcode)) {
					// 0311 shows a fixed locked-password message and passes the bundle along so
					// the dialog has the order data.
					Utils.pwdErrorReturnDialog(PasswordKeyBoardBank.this, "您的支付密码已被锁定，您还可以选择其他付款方式！", bundle);
				} else if ("0010".equals(retcode)) {
					Utils.SocketErrorClossDialog(PasswordKeyBoardBank.this, retshow);
				} else if ("7000".equals(retcode)) {
					if (bundle == null) {
						Utils.promptDialog(PasswordKeyBoardBank.this, "您的操作已超时，请重新发起支付！");
					} else {
						// 7000 opens the finish screen with isSuc "3" and no title set here.
						bundle.putString("isSuc", "3");
						intent.putExtras(bundle);
						intent.setClass(PasswordKeyBoardBank.this, PayFinishActivity.class);
						startActivity(intent);
					}
				} else {
					if (bundle == null) {
						Utils.promptDialog(PasswordKeyBoardBank.this, "您的操作已超时，请重新发起支付！");
					} else {
						// Any code not matched above is treated as a failed payment, with isSuc
						// "2".
						bundle.putString("isSuc", "2");
						intent.putExtras(bundle);
						intent.setClass(PasswordKeyBoardBank.this, PayFinishActivity.class);
						startActivity(intent);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Only sent when UPPayFlag is set; its success path continues to the password-key request
	 * through getKeyId.
	 */
	private void GetQueryOpen(Context context, Bundle bundle) {
		String body = GetHeadMsg.GetQueryOpenReqMsg("queryOpenReqMsg", bundle, this).toString();
		try {
			client_queryOpen = AsyncHttpUtils.getHttpClient();
			client_queryOpen.setTimeout(20000);
			client_queryOpen.setMaxRetriesAndTimeout(1, 10000);
			AsyncHttpUtils.post(context, body, QueryOpenHandler, Common.QUERYOPENTOKEN);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles the open-status reply. Network failures show the password-error dialog with a
	 * timeout message.
	 */
	JsonHttpResponseHandler QueryOpenHandler = new JsonHttpResponseHandler() {
		@Override
		public void onStart() {
			super.onStart();
			Log.i("info", "onStart");
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			Log.i("onfailure====解析银联无跳转查询开通状态返回报文" + errorResponse, throwable.toString());
			Utils.pwdErrorDialog(PasswordKeyBoardBank.this, "连接超时,请检查您的网络。请查看订单详情!");
			DownLoadDialog.dismissProgressDialog();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
			Log.i("info", "onFailure");
			Utils.pwdErrorDialog(PasswordKeyBoardBank.this, "连接超时,请检查您的网络。请查看订单详情!");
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
			// 解密
			String decryptStr = UXUNMSGEncrypt.getInstance().decrypt(response);
			Log.i("TAG", "银联无跳转查询开通状态返回报文：" + decryptStr);
			try {
				DownLoadDialog.dismissProgressDialog();
				JSONObject msgrsp = new JSONObject(decryptStr).getJSONObject("queryOpenRspMsg").getJSONObject("msgrsp");
				String retcode = msgrsp.getString("retcode");
				String retshow = msgrsp.getString("retshow");
				
				// With retcode 0000, isOpen 0 shows the bank's phone number, while 1 and 2 show
				// dialogs. In every 0000 case, including an unlisted isOpen, the code goes on to
				// record isOpen and fetch the password key.
				if ("0000".equals(retcode)) {
					String isOpen = msgrsp.getString("isOpen");
					if ("0".equals(isOpen)) {
						String phone = msgrsp.getString("phone");
						phoneNoTv.setText(phone);
					} else if ("1".equals(isOpen)) {
						Utils.pwdErrorDialog(PasswordKeyBoardBank.this, "号码更换操作失败，请重新发起更换操作！");
					} else if ("2".equals(isOpen)) {
						Utils.SocketErrorClossDialog(PasswordKeyBoardBank.this, "号码更换操作正在处理中，请重新选择支付方式！");
					}
					strFlag = isOpen;
					getKeyId();
				} else if ("0313".equalsIgnoreCase(retcode)) {
					Utils.promptDialog(PasswordKeyBoardBank.this, retshow);
				} else {
					Toast.makeText(getApplicationContext(), retshow, 1000).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Triggered by the change-phone link; this request uses the same builder as the SMS request,
	 * differing only in the message name.
	 */
	private void GetOpenCardReqMsg(Context context, Bundle bundle) {
		String body = GetHeadMsg.GetOpenAndConsumeReqMsg("openCardReqMsg", bundle, this).toString();
		try {
			client_openCard = AsyncHttpUtils.getHttpClient();
			client_openCard.setTimeout(20000);
			client_openCard.setMaxRetriesAndTimeout(1, 10000);
			AsyncHttpUtils.post(context, body, OpenCardHandler, Common.OPENCARDTOKEN);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	JsonHttpResponseHandler OpenCardHandler = new JsonHttpResponseHandler() {
		@Override
		public void onStart() {
			super.onStart();
			Log.i("info", "onStart");
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			Log.i("onfailure====解析银联无跳转开通返回报文" + errorResponse, throwable.toString());
			Utils.pwdErrorDialog(PasswordKeyBoardBank.this, "连接超时,请检查您的网络。请查看订单详情!");
			DownLoadDialog.dismissProgressDialog();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
			Log.i("info", "onFailure");
			Utils.pwdErrorDialog(PasswordKeyBoardBank.this, "连接超时,请检查您的网络。请查看订单详情!");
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
			// 解密
			String decryptStr = UXUNMSGEncrypt.getInstance().decrypt(response);
			Log.i("TAG", "银联无跳转开通返回报文：" + decryptStr);
			try {
				DownLoadDialog.dismissProgressDialog();
				JSONObject msgrsp = new JSONObject(decryptStr).getJSONObject("openCardRspMsg").getJSONObject("msgrsp");
				String retcode = msgrsp.getString("retCode");
				String retshow = msgrsp.getString("retShow");
				// On 0000 the server returns an HTML page, which is handed to
				// UPPayWebDredgeActivity as htmlStr. This screen then finishes, so onPause cancels
				// any requests still running here.
				if ("0000".equals(retcode)) {
					String html = msgrsp.getString("html");
					Log.i("info", "======银联无跳转开通返回报文：html=" + html);
					if (bundle == null) {
						Utils.promptDialog(PasswordKeyBoardBank.this, "您的操作已超时，请重新发起支付！");
					} else {
						bundle.putString("htmlStr", html);
						Intent intent = new Intent();
						intent.setClass(PasswordKeyBoardBank.this, UPPayWebDredgeActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
						finish();
					}
				} else {
					if ("0313".equalsIgnoreCase(retcode)) {
						Utils.promptDialog(PasswordKeyBoardBank.this, retshow);
					} else {
						Toast.makeText(getApplicationContext(), retshow, 1000).show();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Asks the server to send the SMS code for the card in accNo; the countdown was already
	 * started by the click handler.
	 */
	private void GetSMSToken(Context context, Bundle bundle) {
		String body = GetHeadMsg.GetOpenAndConsumeReqMsg("smsReqMsg", bundle, this).toString();
		try {
			client_sms = AsyncHttpUtils.getHttpClient();
			client_sms.setTimeout(20000);
			client_sms.setMaxRetriesAndTimeout(1, 10000);
			AsyncHttpUtils.post(context, body, SMSHandler, Common.GETSMSTOKEN);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The countdown is stopped in both failure overloads and on a non-0000 reply. cancel alone
	 * would leave the button disabled, so onFinish is also called to make it clickable again.
	 */
	JsonHttpResponseHandler SMSHandler = new JsonHttpResponseHandler() {
		@Override
		public void onStart() {
			super.onStart();
			Log.i("info", "onStart");
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			Log.i("onfailure====解析银联无跳发送短信验证码返回报文" + errorResponse, throwable.toString());
			Utils.pwdErrorDialog(PasswordKeyBoardBank.this, "连接超时,请检查您的网络。请查看订单详情!");
			DownLoadDialog.dismissProgressDialog();
			// time is non-null here because the click handler creates the timer before this
			// request is sent.
			time.cancel();
			time.onFinish();
			timeFlag = false;
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
			Log.i("info", "onFailure");
			Utils.pwdErrorDialog(PasswordKeyBoardBank.this, "连接超时,请检查您的网络。请查看订单详情!");
			DownLoadDialog.dismissProgressDialog();
			time.cancel();
			time.onFinish();
			timeFlag = false;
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
			// 解密
			String decryptStr = UXUNMSGEncrypt.getInstance().decrypt(response);
			Log.i("TAG", "银联无跳发送短信验证码返回报文：" + decryptStr);
			try {
				DownLoadDialog.dismissProgressDialog();
				JSONObject msgrsp = new JSONObject(decryptStr).getJSONObject("smsRspMsg").getJSONObject("msgrsp");
				String retCode = msgrsp.getString("retCode");
				String retShow = msgrsp.getString("retShow");
				// A 0000 reply changes nothing: the countdown keeps running until the user can ask
				// for another code.
				if (!"0000".equals(retCode)) {
					time.cancel();
					time.onFinish();
					timeFlag = false;
					Toast.makeText(getApplicationContext(), retShow, 1000).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
		
	// 定义倒计时
	class TimeCount extends CountDownTimer {
		/**
		 * Counts down from millisInFuture in steps of countDownInterval; the code button uses
		 * 60000 and 1000, a one-minute wait between SMS requests.
		 */
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		@Override
		public void onFinish() {
			// Restores the button's text, colour and background and makes it clickable. The
			// handlers call this directly after cancel to end the wait early.
			getCodeBtn.setText(MResource.getIdByName(getApplicationContext(), "string", "activity_popup_pay_other_bankcard_btn_hint_text"));
			getCodeBtn.setTextColor(getResources().getColor(MResource.getIdByName(getApplicationContext(), "color", "pay_self_bank_edit_hint_font")));
			getCodeBtn.setBackgroundResource(MResource.getIdByName(getApplicationContext(), "drawable", "pay_activity_note_btn_shape"));
			getCodeBtn.setClickable(true);
		}
		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division of the remaining time: at 59 500 ms the text reads 59 seconds. Each
			// tick also keeps the button unclickable.
			getCodeBtn.setText("剩余" + millisUntilFinished / 1000 + "秒");
			getCodeBtn.setTextColor(Color.BLACK);
			getCodeBtn.setBackgroundResource(MResource.getIdByName(getApplicationContext(), "drawable", "pay_activity_note_btn_shape"));
			getCodeBtn.setClickable(false);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back stops a running countdown and finishes the screen. The event still goes to super,
		// and because the activity is now finishing, onPause cancels any outstanding requests.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(timeFlag){
				time.cancel();
			}
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/*
	 * 获取验正key
	 */
	private void getKeyId() {
		// Reached only from a 0000 open-status reply; it shows the spinner again, because the
		// open-status handler dismissed it before calling here.
		DownLoadDialog.showMyProgressDialog(this, "百合易付");
		GetPasswordKeyReqMsg(getApplicationContext());
	}
}
