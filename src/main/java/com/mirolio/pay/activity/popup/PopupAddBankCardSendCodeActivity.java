/*
 * Collects the SMS verification code that confirms adding a bank card, then sends the add-card
 * request and closes the chain of add-card popups when it succeeds. A 60-second countdown starts
 * when the screen opens and restarts on every resend; it keeps the resend text unclickable until
 * the countdown ends. The intent's extras bundle is the shared state. It arrives with phone and
 * validity_flag, and it collects code, operate, reqWay, seqid, seqToken, buyerId, card and list as
 * the flow runs. Both request bodies are built from that bundle. The send-code response feeds
 * SendCodeHandler. The confirm button runs check, then GetmemberAccReqMsg, whose response feeds
 * MemberAccHandler; that handler parses the card through parseJSON and appends it to the shared
 * Common.list.
 */
package com.mirolio.pay.activity.popup;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.mirolio.pay.util.AddBankcardCallback;
import com.mirolio.pay.util.DownLoadDialog;
import com.mirolio.pay.util.Utils;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class PopupAddBankCardSendCodeActivity extends Activity {

	/**
	 * Set to the newest instance in onCreate.
	 */
	public static PopupAddBankCardSendCodeActivity instance;

	private ImageView cancel_img;

	private EditText bankcard_et;

	private TextView hintTv;

	private TextView sendCodeTv;

	private EditText codeEt;

	private Button sureBtn;

	/**
	 * Intent extras, kept for the whole screen and mutated by handlers and click listeners; every
	 * request body is built from it.
	 */
	private Bundle bundle;

	private AsyncHttpClient client_quickPaySendCode;

	/**
	 * Set by check to the entered code with spaces removed; read only after check has run.
	 */
	private String code;

	private TimeCount time;

	private String phone;

	private BankCardEntity entity;

	/**
	 * Holds the memberAccRes object from the most recent parseJSON call.
	 */
	private JSONObject memberaccObj;

	/**
	 * Result of the most recent check call; confirm proceeds only when it is true.
	 */
	private boolean inputValid;

	/**
	 * Becomes true before any timer is created, so later cancel calls never meet a null timer.
	 */
	private boolean timerStarted;

	/**
	 * Chooses which earlier popup is finished after a successful add: PopupAddCreditCardActivity
	 * when true, PopupAddBankCardActivity otherwise.
	 */
	private boolean validity_flag;

	private ArrayList<BankCardEntity> list = null;
	
	private AsyncHttpClient client_memberAcc = null;

	public static AddBankcardCallback addCardCallback;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MResource.getIdByName(getApplicationContext(),
				"layout", "activity_popup_add_bankcard_set_code"));
		instance=this;
		Utils.addActivity(this);
		
		bundle = this.getIntent().getExtras();
		phone = bundle.getString("phone");
		validity_flag = bundle.getBoolean("validity_flag");
		
		// list is the same object as Common.list, so appending to it also changes the shared list.
		list= Common.list;
		
		// The countdown runs 60000 ms with 1000 ms ticks and starts before any resend click, so
		// the resend text is disabled as soon as the screen opens.
		timerStarted = true;
		time = new TimeCount(60000, 1000);
		time.start();
		setViews();
		setListener();
	}

	
	
	@Override
	protected void onPause() {
		super.onPause();

		// Closing the screen cancels any request in flight, so a response that arrives after it
		// closed is not delivered to the handlers; a screen only paused keeps it.
		if (client_quickPaySendCode != null && isFinishing()) {
			System.out.println("========================client_quickPaySendCode退出成功！");
			client_quickPaySendCode.cancelAllRequests(true);
		}
		
		if (client_memberAcc != null && isFinishing()) {
			System.out.println("========================client_memberAcc退出成功！");
			client_memberAcc.cancelAllRequests(true);
		}
	}



	/**
	 * View ids are looked up by resource name through MResource rather than generated R constants.
	 */
	private void setViews() {
		cancel_img = (ImageView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id", "paymentdetails_popupwindow_cancel"));

		bankcard_et = (EditText) findViewById(MResource.getIdByName(
				getApplicationContext(), "id", "pay_add_bankcard_popup_bankcard_et"));
		hintTv = (TextView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id", "bankcard_add_set_code_hint_text_tv1"));
		sendCodeTv = (TextView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id", "bankcard_add_set_code_btn_send"));
		codeEt = (EditText) findViewById(MResource.getIdByName(
				getApplicationContext(), "id", "bankcard_add_set_code_text_et"));
		sureBtn = (Button) findViewById(MResource.getIdByName(
				getApplicationContext(), "id", "bankcard_add_set_code_next_btn"));
		
		// The hint shows the phone from the bundle after Utils.getMobileString has formatted it.
		String strPhone =Utils.getMobileString(bundle.getString("phone"));
				
		hintTv.setText("请输入手机号" + strPhone + "收到的短信校验码");

	}

	private void setListener() {
		cancel_img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// timerStarted is set to true before every timer is created, so time is not null when it
				// is cancelled here.
				if (timerStarted) {
					time.cancel();
				}
				finish();
			}
		});

		sureBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!Utils.isFastClick()){//防抖
					// check fills code and inputValid; storing code in the bundle before the
					// request puts it into the body that GetmemberAccReqMsg builds.
					check();
					if(inputValid){
						bundle.putString("code", code);
						// This progress dialog is dismissed by MemberAccHandler on success or
						// failure.
						DownLoadDialog.showMyProgressDialog(PopupAddBankCardSendCodeActivity.this,"示例钱包");
						GetmemberAccReqMsg(getApplicationContext(),bundle);
					}
				}
			}
		});

		sendCodeTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A resend replaces the timer with a fresh 60-second one; the old reference is
				// overwritten.
				timerStarted = true;
				time = new TimeCount(60000, 1000);
				time.start();
				// operate and reqWay go into the bundle before GetSendCodeHttp reads it to build
				// the body.
				bundle.putString("operate", "1");
				bundle.putString("reqWay", "0");
				GetSendCodeHttp(PopupAddBankCardSendCodeActivity.this);
			}
		});
	}

	/**
	 * check sets inputValid as its result: true only if the code, with plain spaces removed, is exactly
	 * 6 characters. For example, "123 456" becomes "123456" and passes, while "12345" fails.
	 */
	protected void check() {
		code = codeEt.getText().toString().replace(" ", "");
		// Resetting to true first means an earlier failed check does not block a later valid code.
		inputValid = true;
		if (TextUtils.isEmpty(code)) {
			inputValid = false;
			Utils.ToastCenter(getApplicationContext(), "短信校验码不能为空！");
			return;
		}

		if (code.length() != 6) {
			inputValid = false;
			Utils.ToastCenter(getApplicationContext(), "短信校验码格式不正确！");
			return;
		}
	}

	/**
	 * Handles the resend response. A successful reply stores seqid and seqToken in the bundle, so
	 * the later add-card request, built from the same bundle, carries them.
	 */
	JsonHttpResponseHandler SendCodeHandler = new JsonHttpResponseHandler() {

		public void onStart() {
			super.onStart();

			Log.i("info", "onStart");

		}

		;

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);

			Log.i("onfailure====解析获取验证码返回报文" + errorResponse,
					throwable.toString());
			Utils.ErrorClossDialog(PopupAddBankCardSendCodeActivity.this,"连接超时\n请检查您的网络。");
			DownLoadDialog.dismissProgressDialog();

		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);

			Log.i("info", "onFailure");
			Utils.ErrorClossDialog(PopupAddBankCardSendCodeActivity.this,"连接超时\n请检查您的网络。");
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

			// The dialog is dismissed before decryption, so a parse failure below still leaves the
			// screen usable.
			DownLoadDialog.dismissProgressDialog();

			String decryptStr = UXUNMSGEncrypt.getInstance().decrypt(response);
			Log.i("info", "付款详情支付请求认证返回报文已接收");

			try {
				// The decrypted text must nest as quickPaySendCodeRspMsg.msgrsp; a missing level
				// throws JSONException, which is only logged.
				JSONObject resObj = new JSONObject(decryptStr);
				JSONObject resquickPayObj = resObj
						.getJSONObject("quickPaySendCodeRspMsg");
				JSONObject msgrspObj = resquickPayObj.getJSONObject("msgrsp");

				String retcode = msgrspObj.getString("retcode");
				String retshow = msgrspObj.getString("retshow");
				if (!msgrspObj.isNull("seqid")) {
					String seqid = msgrspObj.getString("seqid");
					bundle.putString("seqid", seqid);
					// seqToken is read only inside the seqid check, so a token sent without a
					// seqid is ignored.
					if (!msgrspObj.isNull("seqToken")) {
						String seqToken = msgrspObj.getString("seqToken");
						bundle.putString("seqToken", seqToken);
					}
				}
				// Only a non-"0000" retcode produces visible feedback, the server's retshow text;
				// success shows nothing.
				if (!"0000".equals(retcode)) {
					Toast.makeText(getApplicationContext(), retshow, 1000).show();

				}
			} catch (JSONException e) {

				e.printStackTrace();
			}
		}
	};

	
	/**
	 * Handles the add-card response. "0000" and "0102" append the parsed card and report success;
	 * "0101" parses the card but does not append it and shows retshow; any other code only shows
	 * retshow.
	 */
	JsonHttpResponseHandler MemberAccHandler = new JsonHttpResponseHandler() {

		public void onStart() {
			super.onStart();
			Log.i("info", "onStart");
		};

		public void onFinish() {
			super.onFinish();
			Log.i("info", "onFinish");	
		}
		

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {

			super.onSuccess(statusCode, headers, response);

			String decryptStr = UXUNMSGEncrypt.getInstance().decrypt(response);
			Log.i("info", "加挂银行卡返回报文已接收");

			try {
				// Dismissed inside the try before parsing, so the dialog closes even if the JSON
				// is malformed.
				DownLoadDialog.dismissProgressDialog();
				JSONObject resObj = new JSONObject(decryptStr);
				JSONObject resmemberAccObj = resObj.getJSONObject("memberAccRspMsg");
				JSONObject msgrspObj = resmemberAccObj.getJSONObject("msgrsp");

				String retcode = msgrspObj.getString("retcode");
				// retshow defaults to an empty string when the field is null, so the toasts below
				// never receive null.
				String retshow = "";
				if (!msgrspObj.isNull("retshow")) {					
					retshow = msgrspObj.getString("retshow");
				}							
				
				if("0000".equals(retcode)){
					
					// The card sits at msgrsp.memberAccList.memberBankInfoList; parseJSON replaces
					// entity and also writes buyerId and card into the bundle.
					JSONObject bankInfoObj = msgrspObj.getJSONObject("memberAccList").getJSONObject("memberBankInfoList");
					parseJSON(bankInfoObj);
					
					list.add(entity);
					Common.list =list;
					// Common.oSSList is recomputed from the updated list so the derived list
					// matches the new card.
					Common.oSSList =Utils.getOneselfSavings(list);
																					
					if(bundle == null){
						Utils.promptDialog(PopupAddBankCardSendCodeActivity.this,"您的操作已超时，请重新发起支付！");
					} else{	
						Utils.showToastImg(PopupAddBankCardSendCodeActivity.this, "银行卡添加成功");
						
						// The updated list goes into the bundle before the callback, so
						// getAddResult receives it together with seqid, code and the fields
						// parseJSON wrote.
						bundle.putSerializable("list", list);				
						// The callback runs before the screens finish. The number-entry popup,
						// then the credit or bank-card popup chosen by validity_flag, then this
						// screen are closed in that order.
						PopupAddBankCardNumberActivity.addCardCallback.getAddResult(bundle);
						PopupAddBankCardNumberActivity.instance.finish();
						if (validity_flag) {
							PopupAddCreditCardActivity.instance.finish();
						}else {
							PopupAddBankCardActivity.instance.finish();
						}
							
						PopupAddBankCardSendCodeActivity.this.finish();
					}
				}else if("0101".equals(retcode)){
					
					JSONObject bankInfoObj = msgrspObj.getJSONObject("memberAccList").getJSONObject("memberBankInfoList");
					parseJSON(bankInfoObj);
						       
											
					if(bundle == null){
						Utils.promptDialog(PopupAddBankCardSendCodeActivity.this,"您的操作已超时，请重新发起支付！");
					} else{	
						Utils.showToastImg(PopupAddBankCardSendCodeActivity.this,retshow);
					
						bundle.putSerializable("list", list);
						PopupAddBankCardNumberActivity.addCardCallback.getAddResult(bundle);
						PopupAddBankCardNumberActivity.instance.finish();
						if (validity_flag) {
							PopupAddCreditCardActivity.instance.finish();
						}else {
							PopupAddBankCardActivity.instance.finish();
						}
							
						PopupAddBankCardSendCodeActivity.this.finish();
					}
				}else if("0102".equals(retcode)){
						
					JSONObject bankInfoObj = msgrspObj.getJSONObject("memberAccList").getJSONObject("memberBankInfoList");
					parseJSON(bankInfoObj);
					
					list.add(entity);
					Common.list =list;
					Common.oSSList =Utils.getOneselfSavings(list);
					
					if(bundle == null){
						Utils.promptDialog(PopupAddBankCardSendCodeActivity.this,"您的操作已超时，请重新发起支付！");
					} else{	
						Utils.showToastImg(PopupAddBankCardSendCodeActivity.this, "银行卡添加成功");
						bundle.putSerializable("list", list);
						PopupAddBankCardNumberActivity.addCardCallback.getAddResult(bundle);
						PopupAddBankCardNumberActivity.instance.finish();
						if (validity_flag) {
							PopupAddCreditCardActivity.instance.finish();
						}else {
							PopupAddBankCardActivity.instance.finish();
						}
							
						PopupAddBankCardSendCodeActivity.this.finish();
					}
				} else {
					Utils.ToastCenter(getApplicationContext(), retshow);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);

			Log.i("info", "onFailure" + throwable.toString()+responseString.toString());
			Utils.pwdErrorDialog(PopupAddBankCardSendCodeActivity.this,"连接超时\n请检查您的网络。");
			DownLoadDialog.dismissProgressDialog();
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);

			Log.i("onfailure====解析获加挂银行卡返回报文" + errorResponse, throwable.toString());
			Utils.pwdErrorDialog(PopupAddBankCardSendCodeActivity.this,"连接超时\n请检查您的网络。");
			DownLoadDialog.dismissProgressDialog();
		}

	};
	
	
	
	
	/**
	 * The progress dialog is closed only by SendCodeHandler, in its success or failure callbacks.
	 */
	private void GetSendCodeHttp(Context context) {
		
		DownLoadDialog.showMyProgressDialog(PopupAddBankCardSendCodeActivity.this,"示例钱包");
		String body = GetHeadMsg.GetSendCodeAgainReqMsg(
				"quickPaySendCodeReqMsg", bundle, PopupAddBankCardSendCodeActivity.this)
				.toString();
		try {
			// Kept in a field so onPause can cancel its requests when the screen closes; the
			// timeout is 20000 ms, with one retry after a 10000 ms wait.
			client_quickPaySendCode = AsyncHttpUtils.getHttpClient();
			client_quickPaySendCode.setTimeout(20000);
			client_quickPaySendCode.setMaxRetriesAndTimeout(1, 10000);
			AsyncHttpUtils.post(context, body, SendCodeHandler,Common.SENDCODENO);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * The bundle parameter is the field passed in by the confirm listener, so the code stored just
	 * before is included in the body.
	 */
	private void GetmemberAccReqMsg(Context context, Bundle bundle) {

		String body = GetHeadMsg.GetmemberAccReqMsg(
				"memberAccReqMsg", bundle, context).toString();
		try {
			client_memberAcc = AsyncHttpUtils.getHttpClient();
			client_memberAcc.setTimeout(20000);
			client_memberAcc.setMaxRetriesAndTimeout(1, 10000);
			AsyncHttpUtils.post(context, body, MemberAccHandler, Common.ADDMEMBERACCCARD);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Builds a new BankCardEntity from one memberBankInfoList object. Optional fields fall back to
	 * defaults, and required ones are read with get methods that throw when absent.
	 */
	protected void parseJSON(JSONObject bankInfoObj) {
		try {
			
			String cardName =  "";
			String bankName = "";
			String cardtype ="";
			int seqid = 0;
			String expired ="";
			String isdefault = "";
			String status = "";
			String idtype ="";			
			int memberno =0;
			String isquickpay = "";
			String openbankno = "";
			String accountno = "";
			String cvn2 = "";
			String bankcode = "";
			String acctype = "";
			
			// A new entity is created on every call, so the previous card is never changed by a
			// later parse.
			entity = new BankCardEntity();
			
			if(!bankInfoObj.isNull("bankName")){
				bankName = bankInfoObj.getString("bankName");
			}else{
				// A null bankName becomes the placeholder "**银行"; a null cardName becomes an empty
				// string.
				bankName = "**银行";
			}
			if(!bankInfoObj.isNull("cardName")){
				cardName = bankInfoObj.getString("cardName");
			}else{
				cardName = "";
			}
			
			// From here on a missing required key throws and jumps to the catch. For example,
			// without accountno no setter below runs and entity stays an empty BankCardEntity.
			memberaccObj = bankInfoObj.getJSONObject("memberAccRes");
			
			cardtype = memberaccObj.getString("cardtype");
			seqid = memberaccObj.getInt("seqid");
			if(!memberaccObj.isNull("expired")){
				expired = memberaccObj.getString("expired");
			}
			isdefault = memberaccObj.getString("isdefault");
			status = memberaccObj.getString("status");
			idtype = memberaccObj.getString("idtype");
			memberno = memberaccObj.getInt("memberno");
			// buyerId and card are written into the bundle while parsing, so they are updated even
			// if a later key is missing.
			bundle.putInt("buyerId", memberno);
			isquickpay = memberaccObj.getString("isquickpay");
			if(!memberaccObj.isNull("openbankno")){
				openbankno = memberaccObj.getString("openbankno");
			}							
			accountno  = memberaccObj.getString("accountno");
			
			bundle.putString("card", accountno);
			
			if(!memberaccObj.isNull("cvn2")){
				cvn2 = memberaccObj.getString("cvn2");
			}
			if(!memberaccObj.isNull("bankcode")){
				bankcode = memberaccObj.getString("bankcode");
			}
			acctype = memberaccObj.getString("acctype");
			
			
			entity.setCardName(cardName);
			entity.setBankName(bankName);
			entity.setCardtype(cardtype);
			entity.setSeqid(seqid);
			entity.setExpired(expired);
			entity.setIsdefault(isdefault);
			entity.setStatus(status);
			entity.setIdtype(idtype);
			entity.setMemberno(memberno);
			entity.setIsquickpay(isquickpay);
			entity.setOpenbankno(openbankno);
			entity.setAccountno(accountno);
			entity.setCvn2(cvn2);
			entity.setBankcode(bankcode);
			entity.setAcctype(acctype);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back cancels the countdown and finishes the screen, then still passes the key to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (timerStarted) {
				time.cancel();
			}

			finish();
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Drives the resend label. Each tick shows the remaining whole seconds and keeps it
	 * unclickable; the end of the countdown restores the label and its colour and enables it
	 * again.
	 */
	class TimeCount extends CountDownTimer {

		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			sendCodeTv.setText(MResource.getIdByName(
					getApplicationContext(), "string", "pay_get_code_btn"));
			sendCodeTv.setTextColor(getResources()
					.getColor(
							MResource.getIdByName(getApplicationContext(),
									"color",
									"bandcard_add_popupwindow_text_blue")));
			sendCodeTv.setClickable(true);

		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates: with 59500 ms left the label reads "59秒后重发".
			sendCodeTv.setText(millisUntilFinished / 1000 + "秒后重发");
			sendCodeTv.setTextColor(getResources()
					.getColor(MResource.getIdByName(getApplicationContext(),
							"color", "pay_set_pwd_hint_text_color")));
			sendCodeTv.setClickable(false);
		}
	}
}
