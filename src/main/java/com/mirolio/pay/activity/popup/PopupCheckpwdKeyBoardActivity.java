/*
 * Shows a password keypad screen that checks the user's password with the server before a payment
 * goes on. On creation it reads the caller's extras into one bundle, picks pwdType and the title
 * from checkMemberAndBind, and requests a cipher key. A successful key reply stores keyId and
 * keystr in the bundle and only then sets up the PassGuardEdit keypad. Tapping confirm checks the
 * entry length, adds the keypad's AES ciphertext and pwdType to the same bundle and posts the
 * check request. On a 0000 reply the whole bundle, with added flags, is forwarded to one of two
 * next screens and this one finishes; other codes show a dialog or toast and keep the screen open.
 */
package com.mirolio.pay.activity.popup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.passguard.PassGuardEdit;

import com.mirolio.pay.activity.MResource;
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
 * 支付详情界面（输入密码）
 */
public class PopupCheckpwdKeyBoardActivity extends Activity{

	private ProgressBar pb;
	private AlertDialog dlg;
	private ImageView ivTop,cancel_img;
	private WebView mWebView;
	private SharedPreferences sp;
	private Button sureBtn;
	/**
	 * The intent extras, kept as one object. The key handler and the confirm listener add keys to
	 * it, and it is forwarded whole as the next screen's extras, so anything put here reaches that
	 * screen.
	 */
	private Bundle bundle;
	/**
	 * Set to 1 only on a successful password check and then passed on under resultCode; otherwise
	 * it stays 0.
	 */
	private int resultCode = 0;
	private String flag;
	/**
	 * payFlag holds the outcome of the latest check() call and decides whether confirm sends a
	 * request.
	 */
	private boolean loginFlag = true, payFlag ;
	private String platTransNo,isBalance,checkMemberAndBind,url ="";
	private boolean cardFleg;
	/**
	 * Sent under loginTag: "1" when checkMemberAndBind is "9100", "2" for "9200" or "9300"; any
	 * other value leaves it null.
	 */
	private String pwdType;

	private Bundle bundleUrl;
	private String countStr;
	private String payPassword;
	private PassGuardEdit payPwdEt;
	private String payServiceType;
	
	private AsyncHttpClient client_getPasswordKey = null;//获取密码控件key请求
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MResource.getIdByName(getApplicationContext(), "layout", "activity_popup_check_pwd_keyboard"));
		
		Utils.addActivity(this);
		TextView titletv = (TextView)findViewById(MResource.getIdByName(getApplicationContext(), "id", "paymentdetails_popupwindow_title_tv"));
		titletv.setText(MResource.getIdByName(getApplicationContext(), "string", "pay_set_login_pwd_title")); 
				
		bundle = getIntent().getExtras();
		
		platTransNo = bundle.getString("platTransNo");
		flag = bundle.getString("flag");
		isBalance = bundle.getString("isBalance");
		checkMemberAndBind = bundle.getString("checkMemberAndBind");
		cardFleg = bundle.getBoolean("cardFleg");
		
		
		// The title set above is the default. Only the 9200/9300 branch replaces it, so for any
		// other value the default stays.
		if("9100".equals(checkMemberAndBind)){
			pwdType="1";
			titletv.setText(MResource.getIdByName(getApplicationContext(), "string", "pay_set_login_pwd_title"));
			
		}else if("9200".equals(checkMemberAndBind)||"9300".equals(checkMemberAndBind)){
			pwdType="2";
			titletv.setText(MResource.getIdByName(getApplicationContext(), "string", "pay_set_login_pwd_title1"));
		}
		
		// This progress dialog is dismissed by either outcome of the key request, so it stays up
		// until that reply arrives.
		DownLoadDialog.showMyProgressDialog(PopupCheckpwdKeyBoardActivity.this, "示例钱包");
		// initWebView runs right after this call in the same onCreate; it is what looks up
		// payPwdEt, which initPassGuard later configures.
		GetPasswordKeyReqMsg(getApplicationContext());
		initWebView();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// A screen that closes cancels its requests (the shared client's: the key request and the
		// check alike); one only paused keeps them, as nothing sends them again on resume.
		if(client_getPasswordKey != null && isFinishing()){
			System.out.println("========================client_getPasswordKey退出成功！");
			client_getPasswordKey.cancelAllRequests(true);;
		}
	}
	
	private void initWebView() {
		cancel_img = (ImageView)findViewById(
				MResource.getIdByName(getApplicationContext(), "id", "paymentdetails_popupwindow_cancel"));
		cancel_img.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (!Utils.isFastClick()){
					finish();
				}
			}
		});
		payPwdEt = (PassGuardEdit)findViewById(
				MResource.getIdByName(getApplicationContext(), "id", "bankcard_add_set_code_text_et2"));
		
		sureBtn= (Button) findViewById(MResource.getIdByName(getApplicationContext(), "id", "paymentdetails_popupwindow_surepay_btn"));
		sureBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (!Utils.isFastClick()){
					// check() sets payFlag synchronously, so the test below sees the result for
					// this tap.
					check();
					if(payFlag){
						// Only the keypad's ciphertext is taken from the field. It and pwdType go
						// into the shared bundle, which the check message is built from.
						payPassword = payPwdEt.getAESCiphertext();
						bundle.putString("loginpass", payPassword);
						bundle.putString("loginTag", pwdType);
						DownLoadDialog.showMyProgressDialog(PopupCheckpwdKeyBoardActivity.this, "示例钱包");
						GetcheckLoginPwd(getApplicationContext(),bundle);
					}					
				}
			}
		});
	}
	
	/**
	 * Validates the entered length. A length of 0 gives the empty-password toast and 1 to 5 gives
	 * the too-short toast; both clear payFlag. For example, a length of 4 fails the second test
	 * and no request is sent. A length of 6, up to the keypad's maximum of 20, passes.
	 */
	protected void check(){
		payFlag = true;

		if(payPwdEt.getLength() == 0){
			Utils.ToastCenter(getApplicationContext(), "支付密码不能为空！");
			payFlag = false;
		}else if(payPwdEt.getLength()<6){
			Utils.ToastCenter(getApplicationContext(), "支付密码长度不能低于6位！");
			payFlag = false;
		}
		
	
	}
	
	/**
	 * 获取密码控件key请求
	 */
	private void GetPasswordKeyReqMsg(Context context) {
		final String inGetPasswordKeyReqMsg = GetHeadMsg.GetPasswordKeyReqMsg("getPasswordKeyReqMsg",bundle, context).toString();
		
		try {
			client_getPasswordKey = AsyncHttpUtils.getHttpClient();
			// Sets a 20 000 ms timeout. The next call allows one retry after a 10 000 ms pause.
			client_getPasswordKey.setTimeout(20000);
			client_getPasswordKey.setMaxRetriesAndTimeout(1, 10000);

			// Any exception while getting the client or sending is only printed.
			AsyncHttpUtils.post(
					context,
					inGetPasswordKeyReqMsg,PasswordKeyHandler,Common.GETPASSWORDKEYSTR);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	JsonHttpResponseHandler PasswordKeyHandler = new JsonHttpResponseHandler() {

		@Override
		public void onStart() {
			super.onStart();
			Log.i("info", "onStart");
		}

		@Override
		public void onFinish() {
			super.onFinish();
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			super.onSuccess(statusCode, headers, response);

			DownLoadDialog.dismissProgressDialog();
			String decryptStr = UXUNMSGEncrypt.getInstance().decrypt(response);
			Log.i("获取密码控件加密因子返回报文:encryptStr", decryptStr.toString());

			try {
				// The decrypted text must hold getPasswordKeyRspMsg.msgrsp with retcode and
				// retshow. A missing key throws JSONException, which is only printed, and
				// initPassGuard is then never reached.
				JSONObject getPasswordKeyRspMsg = new JSONObject(decryptStr).getJSONObject("getPasswordKeyRspMsg");
				JSONObject msgrsp = getPasswordKeyRspMsg.getJSONObject("msgrsp");
				String retcode = msgrsp.getString("retcode");
				String retshow = msgrsp.getString("retshow");
				// Only 0000 stores id and keystr and sets up the keypad. Any other code shows
				// retshow as a toast, and the keypad never receives a cipher key.
				if ("0000".equals(retcode)) {
					String id = msgrsp.getString("id");
					String keystr = msgrsp.getString("keystr");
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

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			
			super.onFailure(statusCode, headers, throwable, errorResponse);
			Log.i("onfailure====解析获取密码控件加密因子返回报文" + errorResponse, throwable.toString());
			// Both failure overloads end the same way: an error dialog, then the progress dialog
			// is dismissed.
			Utils.ErrorClossDialog(PopupCheckpwdKeyBoardActivity.this, "连接超时,请检查您的网络。请查看订单详情!");
			DownLoadDialog.dismissProgressDialog();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
			Utils.ErrorClossDialog(PopupCheckpwdKeyBoardActivity.this, "连接超时,请检查您的网络。请查看订单详情!");
			DownLoadDialog.dismissProgressDialog();
		}

	};
	
	/**
	 * Must run after the key reply, because it reads keystr, which only the success handler
	 * stores. The license comes from the same bundle, so it has to arrive in the caller's extras.
	 */
	private void initPassGuard(){
		PassGuardEdit.setLicense(bundle.getString("license"));
		payPwdEt.setEncrypt(true);
		payPwdEt.setCipherKey(bundle.getString("keystr"));
		// Together with check() this sets the accepted length to 6 through 20.
		payPwdEt.setMaxLength(20);
		payPwdEt.setButtonPress(true);
		payPwdEt.setReorder(PassGuardEdit.KEY_CHAOS_SWITCH_VIEW);
		payPwdEt.initPassGuardKeyBoard();
		payPwdEt.setWatchOutside(true);
	}
	
	/**
	 * 校验登录密码请求
	 */
	private void GetcheckLoginPwd(Context context ,Bundle bundle) {
		// Builds the check message from the bundle, which after a successful key reply holds the
		// extras plus keyId, keystr, loginpass and loginTag.
		final String inGetMemberBindReqMsg = GetHeadMsg.GetcheckLoginPwd("memberBindReqMsg",bundle, context).toString();

		try {
			
			AsyncHttpUtils.post(context, inGetMemberBindReqMsg,CheckLoginPwdHandler, Common.CHECKLOGINPWD);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 校验登录密码
	 */
	JsonHttpResponseHandler CheckLoginPwdHandler = new JsonHttpResponseHandler() {

		@Override
		public void onStart() {
			super.onStart();
			Log.i("info", "onStart");
		}

		@Override
		public void onFinish() {
			super.onFinish();
			Log.i("info", "onFinish");
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {

			super.onSuccess(statusCode, headers, response);
			String decryptStr = UXUNMSGEncrypt.getInstance().decrypt(response);
			Log.i("校验登录密码返回报文:encryptStr", decryptStr.toString());
			// The dialog is dismissed before parsing, so an empty or unparsable reply still closes
			// the progress dialog.
			DownLoadDialog.dismissProgressDialog();
			if (!TextUtils.isEmpty(decryptStr)) {

				try {
					JSONObject json = new JSONObject(decryptStr);
					JSONObject resultJSON = json.getJSONObject("memberBindRspMsg");
					JSONObject msgrsp = resultJSON.getJSONObject("msgrsp");
					String retcode = msgrsp.getString("retcode");
					String retshow = msgrsp.getString("retshow");

					if ("0000".equals(retcode)) {
						resultCode = 1;
						/* 判断积分支付接口选择登录积分界面或设置支付密码界面 */
						if ("0".equals(bundle.getString("flag"))&& "0".equals(bundle.getString("jfIntent"))) {
							if(bundle==null){
								Utils.promptDialog(PopupCheckpwdKeyBoardActivity.this, "您的操作已超时，请重新发起支付！");
							}else{  
								Intent intent = new Intent();
								intent.setClass(PopupCheckpwdKeyBoardActivity.this, PopupPayPwdDetailsActivity.class);

								// The two flags and resultCode 1 travel in the forwarded bundle.
								// finish() removes this screen, so back navigation skips it.
								bundle.putBoolean("loginFlag", false);// 积分登录反回界面的标记
								bundle.putBoolean("touristFlag", true);// 积分未登录反回界面的标记
								bundle.putInt("resultCode", resultCode);
								intent.putExtras(bundle);
								startActivity(intent);
								finish();
							}
							
						} else {
							if(bundle==null){ 
								Utils.promptDialog(PopupCheckpwdKeyBoardActivity.this, "您的操作已超时，请重新发起支付！");
							}else{ 
								Intent intent = new Intent();
								intent.setClass(PopupCheckpwdKeyBoardActivity.this, PopupPaySelectIntegralModeBhLifeActivity.class);

								bundle.putBoolean("loginFlag", false);// 积分登录反回界面的标记
								bundle.putBoolean("touristFlag", true);// 积分未登录反回界面的标记
								bundle.putInt("resultCode", resultCode);
								intent.putExtras(bundle);
								startActivity(intent);
								finish();
							}
						}

					} else if ("0001".equals(retcode)) {
						Utils.ErrorClossDialog(PopupCheckpwdKeyBoardActivity.this, retshow);
					} else if ("0005".equals(retcode)) {
						Utils.pwdErrorDialog(PopupCheckpwdKeyBoardActivity.this, retshow);						
					} else if ("0051".equals(retcode)) {
						Utils.pwdErrorReturnDialog(PopupCheckpwdKeyBoardActivity.this, "您的支付密码已被锁定，请去电脑端找回密码或者您还可以选择其他付款方式！",bundle);
					}else {
						Utils.ToastCenter(getApplicationContext(), retshow);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}

		// Check failures only log and close the progress dialog. No message is shown, and confirm
		// can be tapped again.
		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
			Log.i("onfailure====" + responseString, throwable.toString());
			DownLoadDialog.dismissProgressDialog();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			Log.i("onfailure====解析会员验证返回报文" + errorResponse, throwable.toString());
			DownLoadDialog.dismissProgressDialog();
		}
	};


	
}
