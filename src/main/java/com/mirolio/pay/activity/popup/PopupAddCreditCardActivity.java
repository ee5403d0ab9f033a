/*
 * Collects credit-card binding details (holder name, ID number, expiry, three-digit card code and
 * reserved phone) and runs a two-step server exchange before moving on to the code-entry screen.
 * The next button calls check(), which validates the fields and copies them into the intent's
 * extras bundle. GetvalidateCardInfoReqMsg then posts an identity check, and on retcode "0000" its
 * handler calls GetSendCodeHttp, whose handler opens PopupAddBankCardSendCodeActivity with that
 * same bundle. The expiry is picked in a month/year stepper dialog that shares this activity's
 * onClick and stores "MM/YY" in validity_tv. The terms link opens a web screen for url_12, taken
 * from SharedPreferences or fetched and delivered through mHandler.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import java.util.Calendar;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 信用卡信息保存界面
 */
public class PopupAddCreditCardActivity extends Activity implements
		View.OnClickListener {

	private ImageView cancel_img ; //取消按钮
	private EditText name_et,idcard_et ,phone_et;//姓名、身份证号码、手机号码输入框
	private TextView validity_tv;//有效期
	private EditText num_et;//三位数字
	private Button next_btn;//下一步
	private String name,idcard,phone,expired,cvn2,Month,Year,monthStr; //姓名、身份证号、手机号、有效期、信用卡三位数、月、年
	/**
	 * mYear is the current year, read each time the expiry dialog opens, and it is the floor for
	 * the year-minus button; yearPrefix holds the first two digits used to rebuild a four-digit
	 * year.
	 */
	private int mYear, mMonth,monthInt,yearPrefix,yearInt;
	private TextView month_tv,year_tv;
	private ImageButton month_add_btn,year_add_btn,month_sub_btn,year_sub_btn;
	private Button cancelBtn,sure_btn;
	/**
	 * Expiry dialog created by showValidityDialog; its confirm and cancel buttons dismiss it, and
	 * they can only be clicked while it is shown.
	 */
	private AlertDialog dlg;
	private String yearStr;//年
	/**
	 * Static handle to the most recently created instance, assigned in onCreate.
	 */
	public static PopupAddCreditCardActivity instance = null;
	/**
	 * Intent extras, reused as the request bundle: check(), onClick and both response handlers add
	 * keys to it, and the whole bundle is passed to the next screen.
	 */
	private Bundle bundle;
	private Bundle bundleUrl;
	private String url ="";
	private LinearLayout nameLL,idcardLL;
	private TextView termsTv;
	private boolean checkFlag = false;

	private boolean validity_flag;
	/**
	 * Outcome of the latest check(): it is reset to true at the start and cleared by the first
	 * failing rule.
	 */
	private boolean inputValid = true;
	private ArrayList<BankCardEntity> list =null;
	private String bankcard;
	private SharedPreferences sp;
	private String code;
	/**
	 * Kept so that onPause can cancel pending requests; each is assigned when its request is sent.
	 */
	private AsyncHttpClient client_memberAcc,client_quickPaySendCode = null; 
	/**
	 * Handles message 0x10, whose obj is read as a Bundle holding url_12 once the lookup started
	 * by loadingService returns.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0x10) {//获取H5页面的URL地址
				bundleUrl = (Bundle) msg.obj;
				url = bundleUrl.getString("url_12");
				Log.i("info", "===PopupAddBankCardActivity===url_12===" + url);
				if (url == null) {
					Utils.ToastCenter(getApplicationContext(), "暂无数据！");
				} else {
					// The guard tests the intent extras bundle, not bundleUrl; with no extras the
					// user gets the timeout prompt instead of the page.
					if (bundle == null) {
						Utils.promptDialog(
								PopupAddCreditCardActivity.this,
								"您的操作已超时，请重新发起支付！");
					} else {
						bundleUrl.putString("url_12", url);
						Intent intent = new Intent();
						intent.setClass(PopupAddCreditCardActivity.this,
								PopupWebAddBankCardActivity.class);
						intent.putExtras(bundleUrl);
						startActivity(intent);
					}
				}
			}
		}

	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Layouts, views and colours here and below are looked up by name through
		// MResource.getIdByName.
		setContentView(MResource.getIdByName(getApplicationContext(), "layout",
				"activity_popuppay_add_credit_card_bankcard2"));
		instance = this;
		Utils.addActivity(this);
		// The extras must be present, because the values below are read from them at once.
		bundle = getIntent().getExtras();
		list=Common.list;
		// checkFlag selects the prefilled mode handled in setViews.
		checkFlag = bundle.getBoolean("checkFlag");
		validity_flag = bundle.getBoolean("validity_flag");
		bankcard = bundle.getString("bankcard");
		// Runs after the extras are read, because setViews depends on checkFlag and the bundle
		// values.
		setViews(); 
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Pending requests are cancelled when the screen closes, so their handlers do not act on a
		// screen that has gone away; a screen only paused keeps them.
		if(client_memberAcc!=null && isFinishing()){
			System.out.println("========================client_memberAcc退出成功！");
			client_memberAcc.cancelAllRequests(true);
		}
		if(client_quickPaySendCode!=null && isFinishing()){
			System.out.println("========================client_quickPaySendCode退出成功！");
			client_quickPaySendCode.cancelAllRequests(true);
		}

	}
	/**
	 * Binds the form views and routes clicks on cancel, expiry, next and terms to onClick. In
	 * checkFlag mode it fills name, ID number and phone from the extras and blocks typing in name
	 * and ID.
	 */
	private void setViews() {
		cancel_img = (ImageView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"paymentdetails_popupwindow_cancel"));//取消
		name_et = (EditText) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"pay_add_bankcard_popup_name_et"));//姓名
		idcard_et = (EditText) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"pay_add_bankcard_popup_idcard_et"));//身份证号码
		validity_tv = (TextView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"pay_add_bankcard_popup_validity_tv"));//有效期
		num_et = (EditText) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"pay_add_bankcard_popup_numb_et"));//校验码
		phone_et = (EditText) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"pay_add_bankcard_popup_phone_et"));//手机号码
		next_btn = (Button) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"paymentdetails_popupwindow_surepay_btn"));//下一步
		nameLL = (LinearLayout) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"paymentdetails_popupwindow_rl2"));
		idcardLL = (LinearLayout) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"paymentdetails_popupwindow_rl4"));
		termsTv = (TextView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"pay_add_bankcard_popup_poster_text2"));
		cancel_img.setOnClickListener(this);
		validity_tv.setOnClickListener(this);
		next_btn.setOnClickListener(this);
		termsTv.setOnClickListener(this);
		// Any spacing in the phone field is stripped again wherever the number is read, as in
		// check().
		Utils.phoneNoAddSpace(phone_et);
			if(checkFlag==true){//信用卡保存到用户中心，绑定信用卡界面，默认显示姓名、身份证号，不可手动编辑。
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
				// Grey text and background show that these prefilled fields cannot be edited.
				name_et.setTextColor(getResources().getColor(MResource.getIdByName(getApplicationContext(), "color", "pay_set_pwd_hint_text_color")));
				idcard_et.setTextColor(getResources().getColor(MResource.getIdByName(getApplicationContext(), "color", "pay_set_pwd_hint_text_color")));
				nameLL.setBackgroundResource(MResource.getIdByName(
						getApplicationContext(), "color",
						"paymentdetails_popupwindow_background"));
				idcardLL.setBackgroundResource(MResource.getIdByName(
						getApplicationContext(), "color",
						"paymentdetails_popupwindow_background"));
				if(!TextUtils.isEmpty(bundle.getString("phoneNom"))){
					// The field shows the number as formatted by Utils.getMobileString, while the
					// raw phoneNom stays in the bundle; onClick sends phoneNom whenever the field
					// still contains '*'.
					phone_et.setText(Utils.getMobileString(bundle.getString("phoneNom")));
				}else{
					phone_et.setText("");
				}
				// A null key listener stops keyboard input, so check() reads the prefilled name
				// and ID.
				name_et.setKeyListener(null);
				idcard_et.setKeyListener(null);
		}
		phone_et.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				// 删除键：清空带掩码的预留手机号
				if (keyCode == KeyEvent.KEYCODE_DEL) {
					// Spaces are removed first so that the length test counts only the 11
					// characters of the number.
					phone = phone_et.getText().toString().replace(" ", "");
					if (phone.length() == 11 &&  phone.contains("*")) {
						phone_et.setText("");
					}
				}
				// Returning false leaves the key event unconsumed, so the normal delete still
				// runs; on a field that was just cleared it has nothing left to remove.
				return false;
			}
		});
	}

	@Override
	public void onClick(View v) {

		// All views in the form and in the expiry dialog share this one listener, so the branch is
		// chosen by comparing the clicked id with ids looked up by name.
		if (v.getId() == MResource.getIdByName(getApplicationContext(), "id",
				"pay_add_bankcard_popup_validity_tv")) {
			showValidityDialog(this);
		} else if (v.getId() == MResource.getIdByName(getApplicationContext(),
				"id", "paymentdetails_popupwindow_surepay_btn")) {
			// When Utils.isFastClick() returns true the tap is ignored, so a burst of taps starts
			// only one request chain.
			if(!Utils.isFastClick()){
				// check() sets inputValid, and on success it fills name, idCard, expired and cvn2 into
				// bundle. It must run first because phone is read right after it.
				check();
				if(inputValid==true){
					// phone holds the space-stripped field text set by check(). A value containing
					// '*' is the prefilled display, so the real number from phoneNom is sent
					// instead.
					if(phone.contains("*")){
						bundle.putString("phone", bundle.getString("phoneNom"));					
					}else{
						bundle.putString("phone", phone.replace(" ", ""));	
					}
					// CheckMsgHandler closes this progress dialog on both success and failure.
					DownLoadDialog.showMyProgressDialog(PopupAddCreditCardActivity.this,"百合易付");
					GetvalidateCardInfoReqMsg(getApplicationContext(),bundle);//身份验证
				}
			}
		} else if (v.getId() == MResource.getIdByName(getApplicationContext(),
				"id", "month_add_btn")) {//月加
			Month = month_tv.getText().toString();
			// The month wraps around: from "12" the sum is 13, which exceeds 12 and becomes 1,
			// shown as "01"; any other month just gains one.
			monthInt = Integer.parseInt(Month) + 1;
			monthInt = monthInt <= 12 ? Integer.parseInt(Month) + 1 : 1;
			// Months below 10 get a leading zero, so validity_tv always starts with two month
			// digits, and showValidityDialog relies on that through substring(0, 2).
			monthStr = monthInt >= 10 ? new StringBuilder(String.valueOf(monthInt)).toString() : "0"+monthInt;
			month_tv.setText(monthStr);
		} else if (v.getId() == MResource.getIdByName(getApplicationContext(),
				"id", "year_add_btn")) {//年加
			Year = year_tv.getText().toString();
			// There is no upper limit: "2030" becomes 2031, which is split into prefix 20 and "31"
			// and shown as "2031". The new yearPrefix is kept for rebuilding the year when the
			// dialog reopens.
			yearInt = Integer.parseInt(Year) +  1;
			yearPrefix = Integer.valueOf(String.valueOf(yearInt).substring(0, 2));
			yearStr = Integer.valueOf(String.valueOf(yearInt).substring(2)) <=99 ? String.valueOf(yearInt).substring(2): "00";
			year_tv.setText(new StringBuilder(String.valueOf(yearPrefix)).append(yearStr).toString());
		} else if (v.getId() == MResource.getIdByName(getApplicationContext(),
				"id", "month_sub_btn")) {//月减
			Month = month_tv.getText().toString();
			// From "01" the result 0 is not above zero, so the month wraps to 12; otherwise it
			// drops by one.
			monthInt = Integer.parseInt(Month) - 1 > 0 ? Integer
					.parseInt(Month) - 1 : 12;
			monthStr = monthInt >= 10 ? new StringBuilder(String.valueOf(monthInt)).toString() : "0"+monthInt;
			month_tv.setText(monthStr);
		} else if (v.getId() == MResource.getIdByName(getApplicationContext(),
				"id", "year_sub_btn")) {//年减
			Year = year_tv.getText().toString();
			yearInt = Integer.parseInt(Year) -  1;
			// The year never goes below mYear, the year read when the dialog opened, so at the
			// current year a tap does nothing.
			if(yearInt>=mYear){
				yearPrefix = Integer.valueOf(String.valueOf(yearInt).substring(0, 2));
				yearStr = Integer.valueOf(String.valueOf(yearInt).substring(2)) <=99 ? String.valueOf(yearInt).substring(2): "00";
				year_tv.setText(new StringBuilder(String.valueOf(yearPrefix)).append(yearStr).toString());								
			}
		} else if (v.getId() == MResource.getIdByName(getApplicationContext(),
				"id", "register_dialog_rbtn_ok")) {//确认
			Month = month_tv.getText().toString();
			Year = year_tv.getText().toString();
				// The expiry is stored as month, slash and the last two digits of the year: month
				// "07" and year "2027" give "07/27", which check() later turns into "0727".
				validity_tv.setText(new StringBuilder(Month).append("/").append(Year.substring(2)).toString());
				dlg.dismiss();
		}  else if (v.getId() == MResource.getIdByName(getApplicationContext(),
				"id", "register_dialog_rbtn_cancel")) {//取消
			dlg.dismiss();
		}  else if(v.getId() == MResource.getIdByName(getApplicationContext(),
				"id", "pay_add_bankcard_popup_poster_text2")){//绑定信用卡支付条款
			loadingService();
		} else if (v.getId() == MResource.getIdByName(getApplicationContext(),
				"id", "paymentdetails_popupwindow_cancel")) {//取消
			// finish() makes isFinishing() true in onPause, so any pending requests are cancelled
			// there.
			finish();
		} 
		
	}
	
	/**
	 * Opens the payment terms page. A cached url_12 in the uxUrlPreference preferences opens
	 * PopupWebAddBankCardActivity at once; otherwise ClientHttpRequest.getUrlHttp is asked for
	 * entry "12", and mHandler opens the page when the answer arrives.
	 */
	private void loadingService() {
		bundleUrl = new Bundle();
		sp = getSharedPreferences("uxUrlPreference", 0);
		if (sp.contains("url_12")) {
			if (bundleUrl == null) {
				Utils.promptDialog(this, "您的操作已超时，请重新发起支付！");
			} else {
				url = sp.getString("url_12", null);
				bundleUrl.putString("url_12", url);
				Intent intent = new Intent();
				intent.setClass(this,
						PopupWebAddBankCardActivity.class);
				intent.putExtras(bundleUrl);
				startActivity(intent);
			}
		} else {
			ClientHttpRequest.getUrlHttp(this, "12", mHandler);
		}
		// On the fetch path url still holds its previous value here, because a fetched URL is only
		// set later in mHandler.
		Log.i("info", "=========url_12======:" + url);
	}

	/**
	 * Checks the fields in a fixed order and stops at the first failing rule, showing one toast:
	 * name, ID number (15 or 18 characters once spaces are removed), expiry, a three-character
	 * card code, then an 11-character phone. Only when every rule passes are name, idCard, expired
	 * and cvn2 written into bundle; onClick adds the phone.
	 */
	protected void check() {
		name = name_et.getText().toString().trim();
		idcard = idcard_et.getText().toString().replace(" ", "");
		phone = phone_et.getText().toString().replace(" ", "");
		// Removing the slash turns the shown expiry into month then year, so "07/27" becomes
		// "0727".
		expired = validity_tv.getText().toString().replace("/", "");
		cvn2 = num_et.getText().toString().trim();
		inputValid=true;
		if (TextUtils.isEmpty(name)) {
			inputValid=false;
			Utils.ToastCenter(getApplicationContext(), "持卡人姓名不能为空！");
		}else if (TextUtils.isEmpty(idcard)) {
			inputValid=false;
			Utils.ToastCenter(getApplicationContext(), "身份证号不能为空！");
		}else if(idcard.length()!=18&&idcard.length()!=15){
			inputValid=false;
			Utils.ToastCenter(getApplicationContext(), "身份证号格式不正确！");
		} else if (TextUtils.isEmpty(expired)) {
			inputValid=false;
			Utils.ToastCenter(getApplicationContext(), "信用卡有效期不能为空！");
		}else if (TextUtils.isEmpty(cvn2)) {
			inputValid=false;
			Utils.ToastCenter(getApplicationContext(), "卡背面三位数字不能为空！");
		}else if (3 != cvn2.length()) {
			inputValid=false;
			Utils.ToastCenter(getApplicationContext(), "卡背面三位数字位数不正确！");
		}else if (TextUtils.isEmpty(phone)) {
			inputValid=false;
			Utils.ToastCenter(getApplicationContext(), "手机号不能为空！");
		}else if (11 != phone.length()) {
			inputValid=false;
			Utils.ToastCenter(getApplicationContext(), "银行预留手机号为11位！");
		}else{
			bundle.putString("name", name);
			bundle.putString("idCard", idcard);
			bundle.putString("expired", expired);
			bundle.putString("cvn2", cvn2);
		}
	}

	//身份验证
		JsonHttpResponseHandler CheckMsgHandler = new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
				// 开始方法
				Log.i("info", "onStart");
			}

			// Both failure overloads close the progress dialog opened in onClick and show a
			// network-timeout dialog; no further request is made.
			@Override
			public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				Log.i("onfailure====解析验证四要素信息返回报文" + errorResponse,throwable.toString());
				Utils.pwdErrorDialog(PopupAddCreditCardActivity.this, "连接超时\n请检查您的网络。");
				DownLoadDialog.dismissProgressDialog();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				Log.i("info", "onFailure");
				Utils.pwdErrorDialog(PopupAddCreditCardActivity.this, "连接超时\n请检查您的网络。");
				DownLoadDialog.dismissProgressDialog();
			}
			@Override
			public void onFinish() {
				super.onFinish();
				System.out.println("========onFinish");
				Log.i("info", "onFinish");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				DownLoadDialog.dismissProgressDialog();
				// Responses arrive encrypted, and UXUNMSGEncrypt turns them back into JSON text.
				// That text must hold memberAccRspMsg.msgrsp with retcode and retshow; a missing
				// key throws a JSONException, which is printed and ends the flow with the dialog
				// already closed.
				String decryptStr = UXUNMSGEncrypt.getInstance().decrypt(response);
				Log.i("TAG", "身份验证返回报文："+decryptStr);
				try {
					
					JSONObject object = new JSONObject(decryptStr);
					JSONObject resp = object.getJSONObject("memberAccRspMsg");
					JSONObject msgrsp = resp.getJSONObject("msgrsp");
					String retcode = msgrsp.getString("retcode");
					String retshow = msgrsp.getString("retshow");
					// Only retcode "0000" goes on: operate "1" and reqWay "0" are added for the
					// code request, and GetSendCodeHttp opens a fresh progress dialog. Any other
					// code shows the server's retshow text.
					if ("0000".equals(retcode)) {
						bundle.putString("operate", "1");
						bundle.putString("reqWay", "0");
						GetSendCodeHttp(getApplicationContext(),bundle);//获取验证码

					}else{
						Toast.makeText(getApplicationContext(), retshow, 1000).show();
						
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}};
	/**
	 * Builds the quickPaySendCodeReqMsg body from bundle through GetHeadMsg and posts it to
	 * Common.SENDCODENO, with SendCodeHandler receiving the reply.
	 */
	private void GetSendCodeHttp(Context context,
			Bundle bundle) {
		DownLoadDialog.showMyProgressDialog(PopupAddCreditCardActivity.this,"百合易付");
		JSONObject entity = GetHeadMsg.GetSendCodeAgainReqMsg("quickPaySendCodeReqMsg", bundle,PopupAddCreditCardActivity.this);
		try {
			// The client from AsyncHttpUtils.getHttpClient() gets a 20 second timeout and one
			// retry 10 seconds apart, and it is kept so that onPause can cancel it.
			client_quickPaySendCode =AsyncHttpUtils.getHttpClient();
			client_quickPaySendCode.setTimeout(20000);
			client_quickPaySendCode.setMaxRetriesAndTimeout(1, 10000);
			AsyncHttpUtils.post(context, entity.toString(),SendCodeHandler, Common.SENDCODENO);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取验证码
	 */
	JsonHttpResponseHandler SendCodeHandler = new JsonHttpResponseHandler() {
		@Override
		public void onStart() {
			super.onStart();
			// 开始方法
			Log.i("info", "onStart");
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			Log.i("onfailure====解析获取验证码返回报文" + errorResponse,
					throwable.toString());
			Utils.pwdErrorDialog(PopupAddCreditCardActivity.this,
					"连接超时\n请检查您的网络。");
			DownLoadDialog.dismissProgressDialog();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
			Log.i("info", "onFailure");
			Utils.pwdErrorDialog(PopupAddCreditCardActivity.this,
					"连接超时\n请检查您的网络。");
			DownLoadDialog.dismissProgressDialog();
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
			DownLoadDialog.dismissProgressDialog();
			// 加密报文 解密
					String decryptStr = UXUNMSGEncrypt.getInstance().decrypt(response);
			Log.i("TAG", "身份验证返回报文已接收");
			try {
				
				JSONObject object = new JSONObject(decryptStr);
				JSONObject resp = object.getJSONObject("quickPaySendCodeRspMsg");
				JSONObject msgrsp = resp.getJSONObject("msgrsp");
				String retcode = msgrsp.getString("retcode");
				String retshow = msgrsp.getString("retshow");
				// seqid and seqToken are copied into bundle whenever they are present, even before
				// the retcode test, so the next screen receives them along with the other fields;
				// seqToken is read only when seqid exists.
				if(!msgrsp.isNull("seqid")){
					String seqid = msgrsp.getString("seqid");
					bundle.putString("seqid", seqid);
					if(!msgrsp.isNull("seqToken")){
						String seqToken = msgrsp.getString("seqToken");
						bundle.putString("seqToken", seqToken);
					}
				}
				// On "0000" the whole bundle goes to the code-entry screen: card fields, phone,
				// operate, reqWay and the sequence values. This screen is not finished, so it
				// stays below the new one.
				if ("0000".equals(retcode)) {
					if (bundle == null) {
						Utils.promptDialog(PopupAddCreditCardActivity.this, "您的操作已超时，请重新发起支付！");
					} else {
						Intent intent = new Intent();
						intent.setClass(PopupAddCreditCardActivity.this,
								PopupAddBankCardSendCodeActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
					}
					
				}else{
					Toast.makeText(getApplicationContext(), retshow, 1000).show();
					
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * 身份验证
	 * */
	private void GetvalidateCardInfoReqMsg(Context context, Bundle bundle) {
		// The body is built by GetHeadMsg from the validated bundle under memberAccReqMsg and
		// posted to Common.VALIDATECARDINFO, with CheckMsgHandler receiving the reply.
		JSONObject entity = GetHeadMsg.GetvalidateCardInfoReqMsg("memberAccReqMsg", bundle,PopupAddCreditCardActivity.this);
		try {
			// Uses the same timeout and retry settings as GetSendCodeHttp, and the client is kept
			// for cancelling in onPause.
			client_memberAcc =AsyncHttpUtils.getHttpClient();
			client_memberAcc.setTimeout(20000);
			client_memberAcc.setMaxRetriesAndTimeout(1, 10000);
			AsyncHttpUtils.post(context, entity.toString(),
					CheckMsgHandler, Common.VALIDATECARDINFO);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens the expiry picker and wires its four steppers and two buttons to onClick. mYear and
	 * mMonth are refreshed on every opening; with no expiry chosen yet the picker starts at the
	 * current month and year, otherwise at the stored value.
	 */
	private void showValidityDialog(Activity activity) {
		dlg = new AlertDialog.Builder(activity).create();
		LayoutInflater factory = (LayoutInflater) getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout dialogLayout = (RelativeLayout) factory.inflate(MResource.getIdByName(getApplicationContext(), "layout", "dialog_add_credit_card_validity"), null);  
		//layout转view
		dlg.setView(dialogLayout);
		dlg.show();
		// 注意此处要放在dlg.show()之后
		Window window = dlg.getWindow();
		window.setContentView(MResource.getIdByName(getApplicationContext(), "layout", "dialog_add_credit_card_validity"));
		// Each dialog view is looked up through the window after its content has been replaced, so
		// these are the views actually on screen.
		month_tv = (TextView)window.findViewById(MResource.getIdByName(getApplicationContext(), "id", "month_tv"));
		year_tv = (TextView)window.findViewById(MResource.getIdByName(getApplicationContext(), "id", "year_tv"));
		month_add_btn = (ImageButton)window.findViewById(MResource.getIdByName(getApplicationContext(), "id", "month_add_btn"));
		year_add_btn = (ImageButton)window.findViewById(MResource.getIdByName(getApplicationContext(), "id", "year_add_btn"));
		month_sub_btn = (ImageButton)window.findViewById(MResource.getIdByName(getApplicationContext(), "id", "month_sub_btn"));
		year_sub_btn = (ImageButton)window.findViewById(MResource.getIdByName(getApplicationContext(), "id", "year_sub_btn"));
		cancelBtn =(Button)window.findViewById(MResource.getIdByName(getApplicationContext(), "id", "register_dialog_rbtn_cancel"));
		sure_btn =(Button)window.findViewById(MResource.getIdByName(getApplicationContext(), "id", "register_dialog_rbtn_ok"));
		month_add_btn.setOnClickListener(this);
		year_add_btn.setOnClickListener(this);
		month_sub_btn.setOnClickListener(this);
		year_sub_btn.setOnClickListener(this);
		sure_btn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
		final Calendar calendar = Calendar.getInstance();
		mYear = calendar.get(Calendar.YEAR);
		mMonth = calendar.get(Calendar.MONTH);
		// Calendar.MONTH counts from 0, so 1 is added: March (2) shows as "03". This local
		// monthStr hides the field of the same name.
		String monthStr =  mMonth + 1 >= 10 ? new StringBuilder(String.valueOf(mMonth+1)).toString() : "0"+(mMonth+1);
		String validity = validity_tv.getText().toString().trim().replace("/", "");
		if(TextUtils.isEmpty(validity)){
			month_tv.setText(monthStr);
			year_tv.setText(new StringBuilder(String.valueOf(mYear)).toString());
			// For the year 2025 the prefix is 20.
			yearPrefix = Integer.parseInt(String.valueOf(mYear).substring(0, 2));
		}else{
			month_tv.setText(validity.substring(0, 2));
			// Reopening rebuilds the four-digit year from yearPrefix, the first two digits, plus the
			// stored two-digit year. For example, "0727" shows month "07" and year "2027".
			// yearPrefix is set when the dialog first opens on an empty field, or by the year
			// buttons.
			year_tv.setText(new StringBuilder(String.valueOf(yearPrefix)).append(validity.substring(2)).toString());				
		}
	}
}
