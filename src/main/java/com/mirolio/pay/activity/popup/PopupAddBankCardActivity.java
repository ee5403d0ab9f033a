/*
 * Collects a cardholder's name, ID number and bank-reserved phone number, checks them locally,
 * then asks the server to verify them and send an SMS code before opening the code-entry screen.
 * The launch extras in the shared bundle field are extended step by step: phone, name and idCard
 * on submit, operate and reqWay after verification, seqid and seqToken after the code request. The
 * send-code request starts only from the verification success callback, and the code-entry screen
 * opens only from the send-code success callback, so the two requests always run in that order. A
 * terms link opens a web screen, using a cached URL when there is one and otherwise waiting for
 * mHandler to receive it. When the screen is closing, onPause cancels requests on both HTTP
 * clients.
 */
package com.mirolio.pay.activity.popup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mirolio.pay.activity.MResource;
import com.mirolio.pay.common.Common;
import com.mirolio.pay.dncryp.UXUNMSGEncrypt;
import com.mirolio.pay.entity.BankCardEntity;
import com.loopj.android.http.AsyncHttpClient;
import com.mirolio.pay.http.AsyncHttpUtils;
import com.mirolio.pay.http.GetHeadMsg;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mirolio.pay.util.ClientHttpRequest;
import com.mirolio.pay.util.DownLoadDialog;
import com.mirolio.pay.util.Utils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PopupAddBankCardActivity extends Activity {

	/**
	 * Set to the newest screen in onCreate and never cleared here, so it can still refer to a
	 * screen that has closed.
	 */
	public static PopupAddBankCardActivity instance;

	private ImageView cancel_img, hint_img;

	/**姓名、身份证号  布局==不可编辑下的状态*/
	private LinearLayout nameLL,idcardLL;

	/**确定按钮*/
	private Button sureBtn;

	/**姓名、身份证、手机号、验证码*/
	private EditText name_et, idcard_et, phone_et, code_et;

	private CheckBox selectCb;
	
	private TextView termsTv, code_tv;

	private AlertDialog dlg;

	private boolean loginFlag;

	private Bundle bundle,bundleUrl;

	private SharedPreferences sp;
	
	/**
	 * inputValid holds the result of the last check(); the submit handler reads it right after
	 * calling check().
	 */
	private boolean inputValid=true,cflag=true,tflag=false;

	/**是否已注册的帐户标志*/
	private boolean checkFlag=false;
	
	/**银行卡是否已验证标志*/
	private boolean validity_flag=false;

	private ArrayList<BankCardEntity> list = null;

	private String name, idcard, phone, code;
	
	/**
	 * Both values are read from the launch extras in onCreate and are not used further on this
	 * screen.
	 */
	private String bankcard,checkMemberAndBind;

	/**《服务协议》网址*/
	private String url="";
	
	private JSONObject memberaccObj;
	
	/**是否同意*/
	private boolean agreeFlag=true;

	private BankCardEntity entity;
	
	/**是否是空*/
	private boolean nullFlag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MResource.getIdByName(getApplicationContext(), "layout", "activity_popuppay_add_bankcard"));
		instance = this;
		Utils.addActivity(this);
		// The launching intent must carry extras, because the lines below read from this bundle
		// without a null check; the same object is later changed and passed to both requests and
		// to the next screen.
		bundle = this.getIntent().getExtras();
		list=Common.list;
		// checkFlag chooses the prefilled, read-only mode in setViews, so it must be read before
		// setViews runs.
		checkFlag=bundle.getBoolean("checkFlag");
		bankcard=bundle.getString("bankcard");
		validity_flag=bundle.getBoolean("validity_flag");
		checkMemberAndBind=bundle.getString("checkMemberAndBind");
		// setViews must run before setListener, because the listeners are attached to the views
		// that setViews looks up.
		setViews();
		setListener();
	}

	/**网络连接器*/
	private AsyncHttpClient client_memberAcc = null;
	
	/**网络连接器*/
	private AsyncHttpClient client_quickPaySendCode = null;

	@Override
	protected void onPause() {
		// Closing the screen cancels any request still in flight, so its callbacks do not act on a
		// closed screen; a screen only paused keeps it.
		super.onPause();
		// Each client stays null until the first request of its kind is sent, hence the null
		// checks.
		if (client_memberAcc != null && isFinishing()) {
			System.out.println("========================client_memberAcc退出成功！");
			client_memberAcc.cancelAllRequests(true);
		}
		if (client_quickPaySendCode != null && isFinishing()) {
			System.out.println("========================client_quickPaySendCode退出成功！");
			client_quickPaySendCode.cancelAllRequests(true);
		}
	}

	/**
	 * Views are found by resource name through MResource rather than by generated ids; prefill
	 * happens only for registered users.
	 */
	private void setViews() {

		cancel_img = (ImageView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "paymentdetails_popupwindow_cancel"));
		hint_img = (ImageView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "paymentdetails_popupwindow_cancel2"));

		name_et = (EditText) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_add_bankcard_popup_name_et"));
		idcard_et = (EditText) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_add_bankcard_popup_idcard_et"));
		phone_et = (EditText) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_add_bankcard_popup_phone_et"));
		
		nameLL=(LinearLayout) findViewById(MResource.getIdByName(getApplicationContext(), "id", "paymentdetails_popupwindow_rl2"));
		idcardLL=(LinearLayout) findViewById(MResource.getIdByName(getApplicationContext(), "id", "paymentdetails_popupwindow_rl4"));

		termsTv = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_add_bankcard_popup_poster_text2"));

		selectCb = (CheckBox) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_add_bankcard_popup_checkBox_cb"));
		
		sureBtn=(Button) findViewById(MResource.getIdByName(getApplicationContext(), "id", "paymentdetails_popupwindow_surepay_btn"));
		Utils.phoneNoAddSpace(phone_et); //过滤空格
		
		if(checkFlag){//已注册的用户
			if(!TextUtils.isEmpty(bundle.getString("memberName"))){
				name_et.setText(bundle.getString("memberName"));
			}else{
				name_et.setText("");
			}
			if(!TextUtils.isEmpty(bundle.getString("idNo"))){
				idcard_et.setText(bundle.getString("idNo"));
			}else{
				idcard_et.setText("");
			}
			
			name_et.setTextColor(getResources().getColor(MResource.getIdByName(getApplicationContext(), "color", "pay_set_pwd_hint_text_color")));
			idcard_et.setTextColor(getResources().getColor(MResource.getIdByName(getApplicationContext(), "color", "pay_set_pwd_hint_text_color")));
			
			nameLL.setBackgroundResource(MResource.getIdByName(getApplicationContext(), "color", "paymentdetails_popupwindow_background"));
			idcardLL.setBackgroundResource(MResource.getIdByName(getApplicationContext(), "color", "paymentdetails_popupwindow_background"));
			
			if(!TextUtils.isEmpty(bundle.getString("phoneNom"))){
				// The phone is shown through Utils.getMobileString; on submit, any "*" in the
				// field is taken to mean this display form was left as is, and the raw phoneNom
				// extra is sent instead.
				phone_et.setText(Utils.getMobileString(bundle.getString("phoneNom")));
			}else{
				phone_et.setText("");
			}
			
			
			// With no key listener the fields take no typing, so the name and ID stay as the
			// extras supplied them.
			name_et.setKeyListener(null);
			idcard_et.setKeyListener(null);
		}
	}
	
	private void setListener() {
		cancel_img.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PopupAddBankCardActivity.this.finish();
			}

		});
		hint_img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Utils.ToastCenter(getApplicationContext(), "持卡人姓名提示");
			}
		});
		sureBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Nothing happens unless Utils.isFastClick returns false.
				if (!Utils.isFastClick()) {
					nullFlag=true;
					//空值判断
					check();
					if(inputValid){
						if(agreeFlag){
							// Example: a masked display sends the original phoneNom value; a typed
							// "123 4567 8901" has already had its spaces removed by check(), so
							// "12345678901" is sent.
							if(phone.contains("*")){
								bundle.putString("phone", bundle.getString("phoneNom"));
							}else{
								bundle.putString("phone", phone.replace(" ", ""));
							}
							//校验持卡人信息
							DownLoadDialog.showMyProgressDialog(PopupAddBankCardActivity.this, "云帆支付");
							// The whole bundle goes to the request: the launch extras plus the
							// name, idCard and phone just added.
							GetvalidateCardInfoReqMsg(getApplicationContext(), bundle);
							
						}else{
							Utils.ToastCenter(getApplicationContext(), "您还未同意《服务协议》，请先同意《服务协议》");
						}
					}
					
				}
			}
		});
		
		//《服务协议》点击事件
		termsTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!Utils.isFastClick()) {
					bundleUrl=new Bundle();
					// The terms URL is cached in preferences under url_12; when it is missing,
					// ClientHttpRequest.getUrlHttp fetches it with type "12" and mHandler opens
					// the page after it arrives.
					sp = getSharedPreferences("uxUrlPreference", 0);
					if (sp.contains("url_12")) {
						if (bundleUrl == null) {
							Utils.promptDialog(PopupAddBankCardActivity.this, "您的操作已超时，请重新发起支付！");
						} else {
							url = sp.getString("url_12", null);
							bundleUrl.putString("url_12", url);
							/*跳页面*/
							Intent intent = new Intent();
							intent.setClass(PopupAddBankCardActivity.this, PopupWebAddBankCardActivity.class);
							intent.putExtras(bundleUrl);
							startActivity(intent);
						}
					}else{
						ClientHttpRequest.getUrlHttp(PopupAddBankCardActivity.this, "12", mHandler);
					}
					
					// When the URL is being fetched, this logs the url field as it was before the
					// fetch.
					Log.i("info", "=========url_12======:"+url);
				}
			}
		});
		/**checkBox点击事件（同意、不同意）*/
		selectCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// agreeFlag follows the checkbox and starts as true, so submitting is allowed
				// until the box is unchecked.
				if (isChecked) {
					agreeFlag = true;
				} else {
					agreeFlag = false;
				}
			}
		});
		
		/**监听删除键*/
		phone_et.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Pressing delete on an 11-character masked number empties the field, so the user
				// types a full new number instead of editing the mask; this also sets the phone
				// field.
				if (keyCode == KeyEvent.KEYCODE_DEL ) { //删除时清空带*的手机号
					phone=phone_et.getText().toString().replace(" ", "");
					if(phone.length()==11&&phone.contains("*")){
						phone_et.setText("");
					}
					
				}
				// Returning false lets the delete key still act on the text as usual.
				return false;
			}
		});
	}
	
	/**客户端配置信息Handler*/
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Only message 16 is handled; its obj must be a Bundle, and a missing url_12 entry
			// gives a "no data" toast instead of opening the page.
			if (msg.what == 16) {
				bundleUrl = (Bundle) msg.obj;
				url = bundleUrl.getString("url_12");
				Log.i("info", "===PopupAddBankCardActivity===url_12===" + url);
				if (url == null) {
					Utils.ToastCenter(getApplicationContext(), "暂无数据！");
				} else {
					if(bundle==null){
						Utils.promptDialog(PopupAddBankCardActivity.this, "您的操作已超时，请重新发起支付！");
					}else{
						bundleUrl.putString("url_12", url);
						/*跳到服务协议页面*/
						Intent intent = new Intent();
						intent.setClass(PopupAddBankCardActivity.this, PopupWebAddBankCardActivity.class);
						intent.putExtras(bundleUrl);
						startActivity(intent);
					}
				}
			}
		}
	};

	/**
	 * Validates in the order name, ID, phone, so the user is told about one problem at a time.
	 */
	protected void check() {
		name=name_et.getText().toString().trim();
		idcard=idcard_et.getText().toString().replace(" ", "");
		phone=phone_et.getText().toString().replace(" ", "");
		// inputValid is reset on every check so an earlier failure does not block a later valid submit.
		// Only the first failing field is reported, and name and idCard go into the bundle only
		// when every field passes.
		inputValid=true;
		if(TextUtils.isEmpty(name)){ //持卡人姓名不能为空
			inputValid=false;
			Utils.ToastCenter(getApplicationContext(), "持卡人姓名不能为空！");
		}else if (TextUtils.isEmpty(idcard)) {
			inputValid=false;
			Utils.ToastCenter(getApplicationContext(), "身份证号不能为空！");
		} else if (!(idcard.length()==18||idcard.length()==15)) {
			inputValid=false;
			Utils.ToastCenter(getApplicationContext(), "身份证号格式不正确！");
		} else if (TextUtils.isEmpty(phone)) {
			inputValid=false;
			Utils.ToastCenter(getApplicationContext(), "手机号不能为空！");
		} else if (11!=phone.length()) {
			inputValid=false;
			Utils.ToastCenter(getApplicationContext(), "银行预留手机号为11位！");
		} else {
			bundle.putString("name", name);
			bundle.putString("idCard", idcard);
		}
	}

	/**校验持卡人信息==生成REQ请求报文*/
	private void GetvalidateCardInfoReqMsg(Context context, Bundle mBundle) {
		// GetHeadMsg builds the request under the memberAccReqMsg key from the bundle, and it is
		// sent as a string.
		String entity = GetHeadMsg.GetvalidateCardInfoReqMsg("memberAccReqMsg", mBundle, this).toString();
		try {
			// The client is kept in a field so onPause can cancel its requests; the timeout is
			// 20000 ms, with one retry and 10000 ms between retries.
			client_memberAcc = AsyncHttpUtils.getHttpClient();
			client_memberAcc.setTimeout(20000);
			client_memberAcc.setMaxRetriesAndTimeout(1, 10000);
			AsyncHttpUtils.post(context, entity, CheckMsgHandler, Common.VALIDATECARDINFO);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**持卡人信息校验回调*/
	JsonHttpResponseHandler CheckMsgHandler = new JsonHttpResponseHandler() {

		public void onStart() {
			super.onStart();
			Log.i("info", "onStart");
		}

		// Both failure overloads show the same network dialog and close the progress dialog,
		// whether or not the error body parsed as JSON.
		public void onFailure(int statusCode, org.apache.http.Header[] headers, java.lang.Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			Log.i("onfailure====解析验证四要素信息返回报文" + errorResponse, throwable.toString());
			Utils.pwdErrorDialog(PopupAddBankCardActivity.this, "连接超时\n请检查您的网络。");
			DownLoadDialog.dismissProgressDialog();
		};

		@Override
		public void onFailure(int statusCode, org.apache.http.Header[] headers, java.lang.String responseString, java.lang.Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
			Log.i("info", "onFailure");
			Utils.pwdErrorDialog(PopupAddBankCardActivity.this, "连接超时\n请检查您的网络。");
			DownLoadDialog.dismissProgressDialog();
		};

		@Override
		public void onFinish() {
			super.onFinish();
			System.out.println("========onFinish");
			Log.i("info", "onFinish");
		};

		@Override
		public void onSuccess(int statusCode, org.apache.http.Header[] headers, JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			DownLoadDialog.dismissProgressDialog();
			// The encrypted reply is decrypted to JSON text and read at memberAccRspMsg.msgrsp; a
			// missing key throws JSONException, which is only printed, so the user sees nothing.
			String msg = UXUNMSGEncrypt.getInstance().decrypt(response);
			Log.i("TAG", "身份验证返回报文：");
			JSONObject MSG;
			try {
				MSG = new JSONObject(msg);
				JSONObject memberAccRspMsg = MSG.getJSONObject("memberAccRspMsg");
				JSONObject msgrsp = memberAccRspMsg.getJSONObject("msgrsp");
				String retcode = msgrsp.getString("retcode");
				String retshow = msgrsp.getString("retshow");
				// retcode "0000" marks success: operate "1" and reqWay "0" are added and the SMS
				// request follows; any other code shows the server's retshow text.
				if ("0000".equals(retcode)) {
					bundle.putString("operate","1");
					bundle.putString("reqWay", "0");
					GetSendCodeHttp(getApplicationContext(), bundle);
				}else{
					Toast.makeText(getApplicationContext(), retshow, 1000).show();
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	};

	/**短信发送http通讯*/
	private void GetSendCodeHttp(Context context, Bundle bundle) {
		// The bundle parameter here is the field passed in from CheckMsgHandler, so what it adds
		// stays on the shared object.
		DownLoadDialog.showMyProgressDialog(PopupAddBankCardActivity.this, "云帆支付");
		// The request is built under the quickPaySendCodeReqMsg key; client setup and cancellation
		// mirror the verification request.
		String entity = GetHeadMsg.GetSendCodeAgainReqMsg("quickPaySendCodeReqMsg",bundle, this).toString();
		try {
			client_quickPaySendCode = AsyncHttpUtils.getHttpClient();
			client_quickPaySendCode.setTimeout(20000);
			client_quickPaySendCode.setMaxRetriesAndTimeout(1, 10000);
			AsyncHttpUtils.post(context, entity, SendCodeHandler, Common.SENDCODENO);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**短信验证码发送回调*/
	JsonHttpResponseHandler SendCodeHandler = new JsonHttpResponseHandler() {

		public void onStart() {
			super.onStart();
			Log.i("info", "onStart");
		}

		public void onFailure(int statusCode, org.apache.http.Header[] headers, java.lang.Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			Log.i("onfailure====解析获取验证码返回报文" + errorResponse, throwable.toString());
			Utils.pwdErrorDialog(PopupAddBankCardActivity.this, "连接超时\n请检查您的网络。");
			DownLoadDialog.dismissProgressDialog();
		};

		@Override
		public void onFailure(int statusCode, org.apache.http.Header[] headers, java.lang.String responseString, java.lang.Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
			Log.i("info", "onFailure");
			Utils.pwdErrorDialog(PopupAddBankCardActivity.this, "连接超时\n请检查您的网络。");
			DownLoadDialog.dismissProgressDialog();
		};

		@Override
		public void onFinish() {
			super.onFinish();
			Log.i("info", "onFinish");
		};

		@Override
		public void onSuccess(int statusCode, org.apache.http.Header[] headers, JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			DownLoadDialog.dismissProgressDialog();
			String msg = UXUNMSGEncrypt.getInstance().decrypt(response);
			Log.i("TAG", "身份验证返回报文：");
			JSONObject MSG;
			try {
				MSG = new JSONObject(msg);
				JSONObject quickPaySendCodeRspMsg = MSG.getJSONObject("quickPaySendCodeRspMsg");
				JSONObject msgrsp = quickPaySendCodeRspMsg.getJSONObject("msgrsp");
				String retcode = msgrsp.getString("retcode");
				String retshow = msgrsp.getString("retshow");
				// seqid and seqToken are stored before retcode is checked, so they reach the
				// bundle even on failure; seqToken is read only when seqid is present.
				if(!msgrsp.isNull("seqid")){
					String seqid=msgrsp.getString("seqid");
					bundle.putString("seqid", seqid);
					
					if(!msgrsp.isNull("seqToken")){
						String seqToken=msgrsp.getString("seqToken");
						bundle.putString("seqToken", seqToken);
					}
				}
				if ("0000".equals(retcode)) {
					if(bundle==null){
						Utils.promptDialog(PopupAddBankCardActivity.this, "您的操作已超时，请重新发起支付！");
					}else{
						// The code-entry screen receives the full bundle, including seqid and
						// seqToken when the server sent them.
						Intent intent = new Intent(PopupAddBankCardActivity.this, PopupAddBankCardSendCodeActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				} else {
					Toast.makeText(getApplicationContext(), retshow, 1000).show();
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen, so the following onPause sees isFinishing as true and cancels
		// any pending request.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
