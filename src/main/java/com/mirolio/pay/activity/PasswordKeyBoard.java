/*
 * Runs a two-step payment password screen: on launch it sends an encrypted request for the
 * password control's cipher key, and on success it configures the PassGuardEdit keyboard with that
 * key. The pay button checks the entered length, puts the AES ciphertext into the shared bundle
 * and posts the pay request. The pay reply's retcode selects either a dialog or PayFinishActivity,
 * which receives the same bundle with an isSuc value. The bundle is the state carried through both
 * requests and passed on to the result screen.
 */
package com.mirolio.pay.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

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
 * 解析控件处理键盘变序
 */

public class PasswordKeyBoard extends Activity {
	private String url = "";
	private PassGuardEdit payPwdEt;
	private Button payBtn;
	/**
	 * Set by check() and read right after it in the pay click handler; true means the length
	 * checks passed.
	 */
	private boolean payFlag;
	private String payPassword;
	private String platTransNo;
	private String flag;
	private String isBalance;
	private String payServiceType;
	private String UPPayStr;
	private AlertDialog dlg;
	/**
	 * Holds the launching Intent's extras and is then extended with keyId, keystr, payPassword,
	 * paymsg, isSuc and title; both request builders read it, and it is forwarded to
	 * PayFinishActivity.
	 */
	private Bundle bundle;
	private SharedPreferences sp;
	/**
	 * Each request keeps its own client so onPause can cancel each one separately.
	 */
	private AsyncHttpClient client_getPasswordKey,client_plugPay = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(MResource.getIdByName(getApplicationContext(), "layout", "keyback_paypwd_dialog"));
		 //把activity存栈
    	Utils.addActivity(this);
    	
    	//从上一个Activity传值过来
    	Intent intent = getIntent();
		// The extras bundle is kept whole, not just these four fields, because it also serves as
		// the request data and is forwarded later.
		bundle = intent.getExtras();
		platTransNo = bundle.getString("platTransNo");
		flag=bundle.getString("flag");
		isBalance = bundle.getString("isBalance");
		UPPayStr = bundle.getString("UPPayStr");
		
	    // This progress dialog stays up until PasswordKeyHandler dismisses it on success or
	    // failure.
	    DownLoadDialog.showMyProgressDialog(this,"百合易付");
		// The request is posted before initWebView assigns payPwdEt; initPassGuard runs only from
		// the reply callback, after onCreate has finished.
		GetPasswordKeyReqMsg(getApplicationContext());	//调用组装获取密码控件加密因子接口
		initWebView();
		listener();
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Pending requests are cancelled when the screen closes so their callbacks do not open
		// dialogs or start PayFinishActivity for a screen the user has left; a screen only paused
		// keeps them, as nothing sends them again on resume.
		if(client_getPasswordKey!=null && isFinishing()) { //取消获取密码控件加密因子请求
			System.out.println("========================client_getPasswordKey退出成功！");
			client_getPasswordKey.cancelAllRequests(true);
		}
		if(client_plugPay!=null && isFinishing()) { //取消支付请求
			System.out.println("========================client_plugPay退出成功！");
			client_plugPay.cancelAllRequests(true);
		}
	}
	
	private void initWebView() {
		//设置标题
		TextView title = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_self_title_name_tx"));
		title.setText("请输入支付密码");
		LinearLayout goback = (LinearLayout) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_self_goback_lay"));
		goback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishing here makes isFinishing true in onPause, so any pending requests are
				// cancelled.
				if(!Utils.isFastClick()) {
					PasswordKeyBoard.this.finish();
				}
			}
		});
		
		payPwdEt=(PassGuardEdit)findViewById(MResource.getIdByName(getApplicationContext(), "id", "bankcard_add_set_code_text_et2"));
		payBtn = (Button)findViewById(MResource.getIdByName(getApplicationContext(), "id", "bankcard_add_set_code_next_btn"));
	}
	
	//监听事件
	private void listener() {
		payBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!Utils.isFastClick()) {
					check();

					if (payFlag) {
						// Only the ciphertext from the control goes into the bundle under
						// payPassword, for GetHeadMsg.GetPlugPayReq to build the pay message.
						payPassword = payPwdEt.getAESCiphertext();
						bundle.putString("payPassword", payPassword);
						// PlugPayHandler dismisses this dialog on every success or failure path.
						DownLoadDialog.showMyProgressDialog(PasswordKeyBoard.this, "百合易付");
						GetPlugPayReq(getApplicationContext(), bundle);
					}
				}
			}
				
		});
	}
	
	/**
	 * Resets payFlag to true and then clears it on the first failed rule. For example, a length of
	 * 4 passes the empty check, fails the under-6 check, shows that toast and leaves payFlag
	 * false, while a length of 6 passes both.
	 */
	protected void check() {
		payFlag = true;
		//支付密码不为空校验
		if(payPwdEt.getLength() == 0) {
			Utils.ToastCenter(getApplicationContext(), "支付密码不能为空！");
			payFlag = false;
			return;
		}
		//支付密码长度不能低于6位
		if(payPwdEt.getLength() < 6) {
			Utils.ToastCenter(getApplicationContext(), "支付密码长度不能低于6位！");
			payFlag = false;
			return;
		}
	}
	
	/**
	 * 组装获取密码控件加密因子接口
	 */
	private void GetPasswordKeyReqMsg(Context context) {
		String body = GetHeadMsg.GetPasswordKeyReqMsg("getPasswordKeyReqMsg",bundle,context).toString();
		try {
			client_getPasswordKey = AsyncHttpUtils.getHttpClient();
		    // The request timeout is 20000 ms, and the next call allows one retry after a 10000 ms
		    // pause.
		    client_getPasswordKey.setTimeout(20000);
		    client_getPasswordKey.setMaxRetriesAndTimeout(1, 10000);
			// The reply is handled by PasswordKeyHandler below, whose callbacks touch this
			// Activity's views and dialogs.
			AsyncHttpUtils.post(context, body, PasswordKeyHandler, Common.GETPASSWORDKEYSTR);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	JsonHttpResponseHandler PasswordKeyHandler = new JsonHttpResponseHandler() {
		public void onStart() {
			super.onStart();
			Log.i("info", "onStart");
		}
		
		public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, t, errorResponse);
			Log.i("onfailure====解析获取密码控件加密因子返回报文" + errorResponse, t.toString());
			// A failed key request shows an error dialog and leaves the keyboard unconfigured.
			Utils.ErrorClossDialog(PasswordKeyBoard.this, "连接超时,请检查您的网络。请查看订单详情!");
			DownLoadDialog.dismissProgressDialog();
		}

		
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
			Utils.ErrorClossDialog(PasswordKeyBoard.this, "连接超时,请检查您的网络。请查看订单详情!");
			DownLoadDialog.dismissProgressDialog();
		}


		@Override
		public void onFinish() {
			super.onFinish();
		}


		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			DownLoadDialog.dismissProgressDialog();
			// The reply is decrypted into JSON text, and the result is read from
			// getPasswordKeyRspMsg.msgrsp.
			String decryptStr = UXUNMSGEncrypt.getInstance().decrypt(response);
			Log.i("获取密码控件加密因子返回报文:encryptStr", decryptStr.toString());
			try {
				JSONObject msgrsp=new JSONObject(decryptStr).getJSONObject("getPasswordKeyRspMsg").getJSONObject("msgrsp");
				String retcode=msgrsp.getString("retcode");
				String retshow=msgrsp.getString("retshow");
				// Only "0000" stores keyId and keystr and sets up the keyboard; any other code
				// shows retshow as a toast instead.
				if("0000".equals(retcode)){
					String id = msgrsp.getString("id");
					String keystr = msgrsp.getString("keystr");
					bundle.putString("keyId", id);
					bundle.putString("keystr", keystr);
					//初始化密码控件
					initPassGuard();
					
				}else{
					Utils.ToastCenter(getApplicationContext(), retshow);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * 初始化密码控件
	 */
	private void initPassGuard() {
		// The license is set statically from the bundle before this instance is configured; this
		// class never puts the "license" key itself.
		PassGuardEdit.setLicense(bundle.getString("license"));
		payPwdEt.setEncrypt(true);
		// The keystr received from the server becomes the cipher key that getAESCiphertext uses
		// when the pay button is pressed.
		payPwdEt.setCipherKey(bundle.getString("keystr"));
		// The cap of 20 characters pairs with the minimum of 6 enforced in check().
		payPwdEt.setMaxLength(20);
		payPwdEt.setButtonPress(true);
		// The key layout is reordered on the keyboard, as the class comment describes.
		payPwdEt.setReorder(PassGuardEdit.KEY_CHAOS_SWITCH_VIEW);
		payPwdEt.initPassGuardKeyBoard();
		payPwdEt.setWatchOutside(true);
	}
	
	/**
	 * 组装付款详情支付请求认证接口
	 */
	private void GetPlugPayReq(Context context,Bundle bundle) {
		String body = GetHeadMsg.GetPlugPayReq("plugPayReqMsg",bundle,context).toString();
		try {
			client_plugPay = AsyncHttpUtils.getHttpClient();
		    client_plugPay.setTimeout(20000);
		    client_plugPay.setMaxRetriesAndTimeout(1, 10000);
			// PlugPayHandler below handles the reply to this pay request.
			AsyncHttpUtils.post(context, body, PlugPayHandler, Common.PAYNUMBERNO);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	JsonHttpResponseHandler PlugPayHandler = new JsonHttpResponseHandler() {
		public void onStart() {
			super.onStart();
			Log.i("info", "onStart");
		}
		
		public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, t, errorResponse);
			Log.i("onfailure====解析付款详情支付返回报文" + errorResponse, t.toString());
			// Pay failures use cacelPayDialog, while the key request uses ErrorClossDialog.
			Utils.cacelPayDialog(PasswordKeyBoard.this,"连接超时,请检查您的网络。请查看订单详情!");
			DownLoadDialog.dismissProgressDialog();
		}

		
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
			Utils.cacelPayDialog(PasswordKeyBoard.this,"连接超时,请检查您的网络。请查看订单详情!");
			DownLoadDialog.dismissProgressDialog();
		}


		@Override
		public void onFinish() {
			super.onFinish();
		}


		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			String decryptStr = UXUNMSGEncrypt.getInstance().decrypt(response);
			Log.i("付款详情支付请求认证返回报文:encryptStr", decryptStr.toString());
			try {
				DownLoadDialog.dismissProgressDialog();
				JSONObject msgrsp=new JSONObject(decryptStr).getJSONObject("plugPayRspMsg").getJSONObject("msgrsp");
				String retcode = msgrsp.getString("retcode");
				String retshow = msgrsp.getString("retshow");
				// retshow is saved as paymsg before branching, so every path that forwards the
				// bundle carries the server message.
				bundle.putString("paymsg", retshow);
        		Intent intent = new Intent();
				// This message text is checked before retcode, so it always leads to the
				// password-error dialog whatever the code.
				if("非单一订单不能进行混合积分支付".equals(retshow)){
					Utils.pwdErrorDialog(PasswordKeyBoard.this,retshow);
				}else{
					// Retcode mapping: "0000" opens PayFinishActivity with isSuc "1" and a success
					// title, and "7000" opens it with isSuc "3". "01102", "1030" and "0311" stay
					// on this screen with dialogs, and any other code opens PayFinishActivity with
					// isSuc "2".
					if("0000".equals(retcode)){
						// isSuc 1为支付成功
						if(bundle == null){
							Utils.promptDialog(PasswordKeyBoard.this, "您的操作已超时，请重新发起支付！");
						} else {
							bundle.putString("isSuc","1");
							bundle.putString("title","支付成功");
							intent.putExtras(bundle);
							intent.setClass(PasswordKeyBoard.this, PayFinishActivity.class);
							startActivity(intent);
						}
					} else if("01102".equals(retcode)) {
						Utils.promptDialog(PasswordKeyBoard.this,retshow);
					} else if("1030".equals(retcode)){
						Utils.pwdErrorDialog(PasswordKeyBoard.this,retshow);
					} else if("0311".equals(retcode)){
						// "0311" shows a fixed locked-password message instead of retshow and
						// passes the bundle to the dialog.
						Utils.pwdErrorReturnDialog(PasswordKeyBoard.this,"您的支付密码已被锁定，您还可以选择其他付款方式！", bundle);
					}else if("7000".equals(retcode)){
						if(bundle == null){
							Utils.promptDialog(PasswordKeyBoard.this, "您的操作已超时，请重新发起支付！");
						} else {
							bundle.putString("isSuc","3");
							intent.putExtras(bundle);
							intent.setClass(PasswordKeyBoard.this, PayFinishActivity.class);
							startActivity(intent);
						}
					} else {
						// This is the catch-all for unlisted codes, so a new server code is
						// treated as isSuc "2" rather than ignored.
						if(bundle == null){
							Utils.promptDialog(PasswordKeyBoard.this, "您的操作已超时，请重新发起支付！");
						} else {
							bundle.putString("isSuc","2");
							intent.putExtras(bundle);
							intent.setClass(PasswordKeyBoard.this, PayFinishActivity.class);
							startActivity(intent);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
}
