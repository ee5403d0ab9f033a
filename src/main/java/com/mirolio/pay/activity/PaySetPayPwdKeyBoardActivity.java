/*
 * Sets a new payment password in two keyboard-guarded fields and then, for certain flows, asks the
 * server to send a verification code. onCreate copies the launching intent's extras into bundle
 * and posts a request for the fields' cipher key. The key response stores keyId and keystr in
 * bundle and configures both fields through initPassGuard. When the confirm button passes check(),
 * the ciphertext goes into bundle as paypass and, for the flows named in the click handler, the
 * send-code request is posted. A "0000" reply opens PayCheckNoteActivity with the same bundle.
 * Both HTTP clients are kept in fields so onPause can cancel them when the activity finishes.
 */
package com.mirolio.pay.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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
 * 设置支付密码页
 */
public class PaySetPayPwdKeyBoardActivity extends Activity {
	private SharedPreferences sp;
	/** 返回按钮 */
	private LinearLayout goback;
	/** 确认按钮 */
	private Button sureBtn;
	/** 支付密码框 */
	private PassGuardEdit payPwdEt;
	/** 确认支付密码框 */
	private PassGuardEdit paySurePwdEt;
	private boolean agreeFlag;
	/** 支付密码是否合法 */
	private boolean payFlag;
	/** 调用方传入的登录标志 */
	private boolean loginFlag;
	
	/**
	 * Shared request state: it starts as the intent extras and gains keyId, keystr, paypass,
	 * loginpass, operate, reqWay, seqid and seqToken as the flow runs. Each request builder reads
	 * the whole bundle, and PayCheckNoteActivity receives it.
	 */
	private Bundle bundle;
	private Bundle bundleUrl;
	private boolean flag = true;
	private String url = "";
	
	private String checkMemberAndBind;
	private String seqToken;
	private String seqid;
	private String platTransNo;
	private ProgressBar pb;
	private WebView mWebView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(MResource.getIdByName(getApplicationContext(),
				"layout", "pay_set_pay_pwd"));
		Utils.addActivity(this);
		bundle = new Bundle();
		// The launching intent must carry extras; without them bundle is null and the next line
		// throws a NullPointerException.
		bundle = this.getIntent().getExtras();
		checkMemberAndBind = bundle.getString("checkMemberAndBind");
		platTransNo = bundle.getString("platTransNo");
		loginFlag = bundle.getBoolean("loginFlag");
		//9997流程时，获取seqToken，seqid
		if("9997".equals(checkMemberAndBind)){
			seqToken = bundle.getString("seqToken");
			seqid = bundle.getString("seqid");
		}
		// Only a PasswordKeyHandler callback dismisses this dialog, on success or on either
		// failure.
		DownLoadDialog.showMyProgressDialog(PaySetPayPwdKeyBoardActivity.this,
				"示例钱包");
		// The response arrives through a callback after onCreate returns, so setViews and
		// setListener have already looked up payPwdEt and paySurePwdEt before initPassGuard
		// touches them.
		GetPasswordKeyReqMsg(getApplicationContext());
		setViews();
		setListener();
	}
	
	
	
	@Override
	protected void onPause() {
		super.onPause();
		// isFinishing() is true only when the activity is closing, so pending requests survive a
		// plain move to the background and are cancelled only on exit.
		if (client_getPasswordKey != null && isFinishing()) { 
			System.out.println("========================client_getPasswordKey退出成功！");
			// Passing true also interrupts requests that are already running, not just queued
			// ones.
			client_getPasswordKey.cancelAllRequests(true);
		}
		if (client_quickPaySendCode != null && isFinishing()) { 
			System.out.println("========================client_quickPaySendCode退出成功！");
			client_quickPaySendCode.cancelAllRequests(true);
		}
	}


	/**
	 * 设置数据及其他控件
	 */
	private void setViews() {
		goback = (LinearLayout) findViewById(MResource.getIdByName(
				getApplicationContext(), "id", "pay_self_goback_lay"));
		TextView titletv = (TextView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id", "pay_self_title_name_tx"));
		titletv.setText(MResource.getIdByName(getApplicationContext(),
				"string", "pay_set_pay_pwd_title"));
		
		payPwdEt = (PassGuardEdit) findViewById(MResource.getIdByName(
				getApplicationContext(), "id", "pay_set_pay_pwd_loginpassword_et"));
		paySurePwdEt = (PassGuardEdit) findViewById(MResource
				.getIdByName(getApplicationContext(), "id",
						"pay_set_pay_pwd_password_again_et"));
		sureBtn = (Button) findViewById(MResource.getIdByName(
				getApplicationContext(), "id", "pay_set_pay_pwd_btn"));
	}

	/**
	 * 按键监听
	 */
	private void setListener() {
		goback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap is ignored whenever Utils.isFastClick() reports true.
				if (!Utils.isFastClick()) {
					finish();
				}
			}
		});
		sureBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Utils.isFastClick()) {
					// check() sets payFlag and shows the toast for the first rule that fails.
					check();
					if (payFlag) {	
						String paypass = payPwdEt.getAESCiphertext();
						bundle.putString("paypass", paypass);
						bundle.putString("loginpass", "");
			
						//9997,9100,9200,9300流程时，调取发送短信验证码接口
						if ("9997".equals(checkMemberAndBind)
								|| ("9100".equals(checkMemberAndBind) && loginFlag)
								|| ("9200".equals(checkMemberAndBind) && loginFlag)
								|| ("9300".equals(checkMemberAndBind) && loginFlag)) {
							bundle.putString("operate", "");
							bundle.putString("reqWay", "0");
							DownLoadDialog.showMyProgressDialog(
									PaySetPayPwdKeyBoardActivity.this, "示例钱包");
							GetSendCodeHttp(PaySetPayPwdKeyBoardActivity.this,
									bundle);
						}
					}
				}
			}
		});
	}

	/**
	 * 判断两次输入内容是否合法
	 */
	protected void check() {
		// payFlag is reset to true on every call. The rules run in order, and the first one that
		// fails shows one toast and ends the chain. For example, an empty first field with a
		// 3-character second field shows only the empty-password message.
		payFlag = true;
		if (payPwdEt.getLength() == 0) {
			Utils.ToastCenter(getApplicationContext(), "支付密码不能为空！");
			payFlag = false;
		} else if (paySurePwdEt.getLength() == 0) {
			Utils.ToastCenter(getApplicationContext(), "确认支付密码不能为空！");
			payFlag = false;
		} else if (payPwdEt.getLength() < 6) {
			Utils.ToastCenter(getApplicationContext(), "支付密码长度不能低于6位！");
			payFlag = false;
		} else if (paySurePwdEt.getLength() < 6) {
			Utils.ToastCenter(getApplicationContext(), "确认支付密码长度不能低于6位！");
			payFlag = false;
		} else if (!payPwdEt.checkMatch()) {
			Utils.ToastCenter(getApplicationContext(), "支付密码请使用数字加字母的组合形式，长度为6-14位！");
			payFlag = false;
		} else if (!paySurePwdEt.checkMatch()) {
			Utils.ToastCenter(getApplicationContext(), "确认支付密码请使用数字加字母的组合形式，长度为6-14位！");
			payFlag = false;
		} else if (!payPwdEt.getAESCiphertext().equals(paySurePwdEt.getAESCiphertext())) {
			Utils.ToastCenter(getApplicationContext(), "两次输入密码不一致！");
			payFlag = false;
		}
	}

	
	/**
	 * 获取密码控件加密因子
	 */
	private void GetPasswordKeyReqMsg(Context context) {
		/* 设置头和消息内容 ， 网络请求 */
		JSONObject reqMsg = null;
		String body = "";
		// At this point the bundle holds only the intent extras.
		reqMsg = GetHeadMsg.GetPasswordKeyReqMsg("getPasswordKeyReqMsg",
				bundle, context);
		
		body = reqMsg.toString();

		try {
			//网络请求
			client_getPasswordKey = AsyncHttpUtils.getHttpClient();
			// The settings are a 20000 ms request timeout and one retry with a 10000 ms retry
			// timeout. The send-code request in this class uses the same values.
			client_getPasswordKey.setTimeout(20000);
			client_getPasswordKey.setMaxRetriesAndTimeout(1, 10000);
			AsyncHttpUtils.post(context, body, PasswordKeyHandler,
					Common.GETPASSWORDKEYSTR);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Kept in a field so onPause can cancel the request.
	 */
	private AsyncHttpClient client_getPasswordKey;
	/** 获取密码控件加密因子解析返回的网络请求 */
	JsonHttpResponseHandler PasswordKeyHandler = new JsonHttpResponseHandler() {
		
		@Override
		public void onStart() {
			super.onStart();
			Log.i("info", "onStart");
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			Log.i("onfailure====解析获取密码控件加密因子返回报文" + errorResponse,
					throwable.toString());
			Utils.ErrorClossDialog(PaySetPayPwdKeyBoardActivity.this, "连接超时,请检查您的网络。请查看订单详情!");
			DownLoadDialog.dismissProgressDialog();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
			Utils.ErrorClossDialog(PaySetPayPwdKeyBoardActivity.this, "连接超时,请检查您的网络。请查看订单详情!");
			DownLoadDialog.dismissProgressDialog();
		}

		@Override
		public void onFinish() {
			super.onFinish();
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			// The dialog is dismissed before decrypting, so a parse failure below does not leave
			// it on screen.
			DownLoadDialog.dismissProgressDialog();
			// 解密
			String decryptStr = UXUNMSGEncrypt.getInstance().decrypt(response);
			Log.i("获取密码控件加密因子返回报文:encryptStr", decryptStr.toString());
			try {
				JSONObject json = new JSONObject(decryptStr);
				JSONObject rspMsg = json
						.getJSONObject("getPasswordKeyRspMsg");
				JSONObject msgrspbody = rspMsg.getJSONObject("msgrsp");
				String retcode = msgrspbody.getString("retcode");
				String retshow = msgrspbody.getString("retshow");
				// 获取成功
				if ("0000".equals(retcode)) {
					String id = msgrspbody.getString("id");
					String keystr = msgrspbody.getString("keystr");
					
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
	 * 初始化密码控件
	 */
	private void initPassGuard() {
		//密码控件
		PassGuardEdit.setLicense(bundle.getString("license"));
		payPwdEt.setEncrypt(true);
		paySurePwdEt.setEncrypt(true);
		// Both fields encrypt with the keystr returned by the key request.
		payPwdEt.setCipherKey(bundle.getString("keystr"));
		paySurePwdEt.setCipherKey(bundle.getString("keystr"));
		// Input may reach 20 characters, but the match regex accepts only 6 to 14, so anything
		// longer fails checkMatch in check().
		payPwdEt.setMaxLength(20);
		paySurePwdEt.setMaxLength(20);
		payPwdEt.setButtonPress(true);
		paySurePwdEt.setButtonPress(true);
		payPwdEt.setReorder(PassGuardEdit.KEY_CHAOS_SWITCH_VIEW);
		paySurePwdEt.setReorder(PassGuardEdit.KEY_CHAOS_SWITCH_VIEW);
		// Each typed character must be a single ASCII letter or digit.
		payPwdEt.setInputRegex("[a-zA-Z0-9]");
		paySurePwdEt.setInputRegex("[a-zA-Z0-9]");
		// The two lookaheads reject input made only of digits or only of letters. For example,
		// "abc123" matches, while "123456" and "abcdef" fail, and so does "a1" because it is under
		// 6 characters.
		payPwdEt.setMatchRegex("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,14}$");
		paySurePwdEt.setMatchRegex("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,14}$");
		// The keyboards are initialised after all the options above are set.
		payPwdEt.initPassGuardKeyBoard();
		paySurePwdEt.initPassGuardKeyBoard();
		payPwdEt.setWatchOutside(true);
		paySurePwdEt.setWatchOutside(true);
	}
	
	
	/**
	 * The bundle parameter is the activity's own bundle, so the builder also sees the paypass,
	 * loginpass, operate and reqWay values the click handler just stored.
	 */
	private void GetSendCodeHttp(Context context, Bundle bundle) {
		/* 设置头和消息内容 ， 网络请求 */
		JSONObject reqMsg = null;
		String body = "";
		reqMsg = GetHeadMsg.GetSendCodeReqMsg(
				"quickPaySendCodeReqMsg", bundle, this);
		body = reqMsg.toString();
		// 网络请求
		try {
			client_quickPaySendCode = AsyncHttpUtils.getHttpClient();
			client_quickPaySendCode.setTimeout(20000);
			client_quickPaySendCode.setMaxRetriesAndTimeout(1, 10000);
			AsyncHttpUtils.post(context, body,
					SendCodeHandler, Common.SENDCODENO);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	private AsyncHttpClient client_quickPaySendCode = null;
	/** 获取发送快捷支付短信验证码解析返回的网络请求 */
	JsonHttpResponseHandler SendCodeHandler = new JsonHttpResponseHandler() {

		public void onStart() {
			super.onStart();
			Log.i("info", "onStart");
		};

		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			Log.i("onfailure====解析获取短信验证码返回报文" + errorResponse,
					throwable.toString());
			Utils.ErrorClossDialog(
					PaySetPayPwdKeyBoardActivity.this,
					"连接超时\n请检查您的网络。");
			DownLoadDialog.dismissProgressDialog();
		};

		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
			Log.i("info", "onFailure");
			Utils.ErrorClossDialog(
					PaySetPayPwdKeyBoardActivity.this,
					"连接超时\n请检查您的网络。");
			DownLoadDialog.dismissProgressDialog();
		};

		public void onFinish() {
			super.onFinish();
			System.out.println("========onFinish");
			Log.i("info", "onFinish");
		};

		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			// The dialog opened by the click handler is closed before the response is parsed.
			DownLoadDialog.dismissProgressDialog();
			String decryptStr = UXUNMSGEncrypt.getInstance().decrypt(response);
			Log.i("TAG", "身份验证返回报文：" + decryptStr);
			try {
				JSONObject json = new JSONObject(decryptStr);
				JSONObject rspMsg = json
						.getJSONObject("quickPaySendCodeRspMsg");
				JSONObject msgrspbody = rspMsg.getJSONObject("msgrsp");

				String retcode = msgrspbody.getString("retcode");
				String retshow = msgrspbody.getString("retshow");
				
				//返回中有seqid时保存seqid和seqToken
				if(!msgrspbody.isNull("seqid")){
					String seqid = msgrspbody.getString("seqid");
					bundle.putString("seqid", seqid);
					if(!msgrspbody.isNull("seqToken")){
						String seqToken = msgrspbody.getString("seqToken");
						bundle.putString("seqToken", seqToken);
					}
				}
				if ("0000".equals(retcode)) {
					if(bundle == null){
						Utils.promptDialog(PaySetPayPwdKeyBoardActivity.this,"您的操作已超时，请重新发起支付！");
					}else{
						// This activity is not finished, so pressing back on PayCheckNoteActivity
						// returns here.
						Intent intent = new Intent(
								PaySetPayPwdKeyBoardActivity.this,
								PayCheckNoteActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				} else {
					// On any non-"0000" code the user stays on this page with retshow shown as a
					// toast.
					Toast.makeText(getApplicationContext(), retshow, 1000).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		};
	};
	
}
