/*
 * Collects a card number, name, ID number and phone for an order handed in through the intent
 * extras, checks them locally, then runs a chain of encrypted JSON requests. The submit button
 * first asks for the card type. A debit-card answer then leads either to a member-account check
 * that opens PaySetPayPwdKeyBoardActivity, or to an SMS-code request that opens
 * PayCheckNoteActivity, chosen by checkMemberAndBind. The shared field bundle starts from the
 * extras, gathers the form values, cardType, seqid and seqToken, and is passed whole to the next
 * screen. Each success handler decrypts the body with UXUNMSGEncrypt before reading retcode and
 * retshow, and onPause cancels any open requests.
 */
package com.mirolio.pay.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mirolio.pay.common.Common;
import com.mirolio.pay.dncryp.UXUNMSGEncrypt;
import com.loopj.android.http.AsyncHttpClient;
import com.mirolio.pay.http.AsyncHttpUtils;
import com.mirolio.pay.http.GetHeadMsg;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mirolio.pay.util.ClientHttpRequest;
import com.mirolio.pay.util.DownLoadDialog;
import com.mirolio.pay.util.Utils;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LzBankPayActivity extends Activity implements View.OnClickListener{
	private EditText bankEdt,nameEdt,idCardEdt,phoneEdt;
	/**
	 * check() rewrites inputValid on each submit. agreeFlag starts true and only the terms
	 * checkbox changes it, so a submit goes ahead with it true even while the terms row is hidden.
	 */
	private boolean inputValid=true,agreeFlag=true;
	private String name,idCard,phone,bankno;
	private TextView termsTv;
	private String url = "";
	private SharedPreferences sp;
	private boolean loginFlag;
	private AsyncHttpClient client_quickPaySendCode = null;
	private Button subBtn;
	private String orderSum,bankName,timeExpire,outTradeNo;
	private String checkMemberAndBind,cardStr;
	private CheckBox selectCb;
	private Dialog alertDialog;
	private String platTransNo,title;
	/**
	 * bundle holds the intent extras plus everything later written into it, so values from an
	 * earlier submit stay until they are overwritten. bundleUrl carries only the terms link for
	 * WebLoginTermsActivity.
	 */
	private Bundle bundle,bundleUrl;
	private boolean validity_flag;
	private RelativeLayout termsLl;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MResource.getIdByName(getApplicationContext(), "layout", 
				"pay_activity_bank_pay_name"));
		Utils.addActivity(this);
		bundle=new Bundle();
		// A launch with no extras makes getExtras return null, and the getString call on the next
		// line then throws a NullPointerException.
		bundle=this.getIntent().getExtras();
		checkMemberAndBind=bundle.getString("checkMemberAndBind");
		platTransNo=bundle.getString("platTransNo");
		outTradeNo=bundle.getString("outTradeNo");
		Log.i("TAG", "LzBankPayActivity:platTransNo："+platTransNo);
		orderSum=bundle.getString("totalFee");
		bankName=bundle.getString("bankName");
		// getBoolean yields false when loginFlag is absent, and false hides the terms row for the
		// 9100, 9200 and 9300 codes in init.
		loginFlag=bundle.getBoolean("loginFlag");
		// validity_flag is put into the bundle here, so every later screen started with this
		// bundle receives false.
		bundle.putBoolean("validity_flag", false);
		this.init();
	}
	/**
	 * Together with client_quickPaySendCode, these fields hold the clients onPause can cancel.
	 * Each is replaced when its request is built. While a field is still null, nothing is
	 * cancelled for it.
	 */
	AsyncHttpClient client_cardInfo, client_memberAcc;
	/**  *当activity不可见的时候终止网络请求 
	*/  
	@Override 
    protected void onPause() { 
        super.onPause(); 
        if (client_cardInfo!=null) { 
        	System.out.println("========================client_cardInfo退出成功！");
            // Passing true to cancelAllRequests also interrupts requests already in flight, not
            // just queued ones.
            client_cardInfo.cancelAllRequests(true); 
        } 
        if(client_memberAcc!=null){
        	System.out.println("========================client_memberAcc退出成功！");
        	client_memberAcc.cancelAllRequests(true); 
        }
       if(client_quickPaySendCode!=null){
	            	System.out.println("========================client_quickPaySendCode退出成功！");
	            	client_quickPaySendCode.cancelAllRequests(true); 
	       }
	 }
	//初始化界面
	private void init(){
		LinearLayout goback=(LinearLayout) findViewById(MResource.getIdByName(getApplicationContext(), "id", 
				"pay_self_goback_lay"));
		goback.setOnClickListener(this);
		TextView title=(TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", 
				"pay_self_title_name_tx"));
		title.setText("本行借记卡支付");
		termsLl=(RelativeLayout) findViewById(MResource.getIdByName(getApplicationContext(), "id", 
				"pay_set_pay_pwd_rl1"));
		// The terms row shows for 9997 whatever the login state, and for 9100, 9200 or 9300 only
		// when loginFlag is true. Any other code, null included, hides it.
		if("9997".equals(checkMemberAndBind)){
			termsLl.setVisibility(View.VISIBLE);
		}else if("9100".equals(checkMemberAndBind)&&loginFlag==true){
			termsLl.setVisibility(View.VISIBLE);
		}else if("9200".equals(checkMemberAndBind)&&loginFlag==true){
			termsLl.setVisibility(View.VISIBLE);
		}else if("9300".equals(checkMemberAndBind)&&loginFlag==true){
			termsLl.setVisibility(View.VISIBLE);
		}else{
			termsLl.setVisibility(View.GONE);
		}
		subBtn=(Button) findViewById(MResource.getIdByName(getApplicationContext(), "id", 
				"pay_activity_bank_pay_name_btn"));
		subBtn.setOnClickListener(this);
		TextView orderSumTv=(TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", 
				"pay_self_pay_ordersum_tv"));
		TextView bankNameTv=(TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", 
				"pay_self_bank_name_tv"));
		TextView orderTimeTv=(TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", 
				"pay_self_time_order_tv"));
		TextView orderNoTv=(TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", 
				"pay_self_pay_orderno_tv"));
		TextView termsSerTv=(TextView) findViewById(MResource.getIdByName(getApplicationContext(),"id", 
				"pay_set_pay_pwd_poster_text2"));
		termsSerTv.setOnClickListener(this);
		termsTv=(TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", 
				"pay_self_pay_orderno_tv"));
		selectCb=(CheckBox) findViewById(MResource.getIdByName(getApplicationContext(), "id", 
				"pay_set_pay_pwd_checkBox_cb"));
		// The displayed order time is the device clock at screen creation, not a value from the
		// extras.
		timeExpire=Utils.GetNowDateTime();
		// totalFee is shown with the yuan suffix, so "10.00" displays as "10.00元".
		orderSumTv.setText(orderSum+"元");
		bankNameTv.setText(bankName);
		orderTimeTv.setText(timeExpire);
		orderNoTv.setText(outTradeNo);
		bankEdt=(EditText) findViewById(MResource.getIdByName(getApplicationContext(), "id", 
				"pay_self_bankno_edt"));
		nameEdt=(EditText) findViewById(MResource.getIdByName(getApplicationContext(), "id", 
				"pay_self_name_edt"));
		idCardEdt=(EditText) findViewById(MResource.getIdByName(getApplicationContext(), "id", 
				"pay_self_idcard_edt"));
		phoneEdt=(EditText) findViewById(MResource.getIdByName(getApplicationContext(), "id", 
				"pay_self_phone_edt"));
		
		/**---银行卡号添加空格**/
		Utils.bankCardNumAddSpace(bankEdt);
		/*---手机号添加空格---*/
		Utils.phoneNoAddSpace(phoneEdt);
		// The space formatting attached above is why check() strips spaces from card and phone
		// before testing them.
		setListener();
	}
	private void setListener() {
		selectCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// agreeFlag mirrors the checkbox. While it is false, a valid submit shows the
				// agreement toast instead of sending a request.
				if(isChecked){
					agreeFlag=true;
				}else{
					agreeFlag=false;
				}
				
			}
		});
		
	}

	//跳转到条款
	private Handler mHandler=new Handler(){
		// Only msg.what 16 is handled. Any other message is ignored after the base call.
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			switch(msg.what){
				//获取协议url
			 	case 16:
	            	 // msg.obj must be a Bundle, or the cast throws.
	            	 bundleUrl = (Bundle)msg.obj;
	            	 url=bundleUrl.getString("url_11");
	     			Log.i("info", "===LzBankPayActivity===url_11==="+url);
	            	 // A reply with no url_11 shows a no-data toast and opens nothing.
	            	 if(null==url){
	            			Utils.ToastCenter(getApplicationContext(), "暂无数据！");
	            			return ;
	            	 }
	     			if(null==bundleUrl){
	    				Utils.promptDialog(LzBankPayActivity.this,
	    						"您的操作已超时，请重新发起支付！");
	    			}else{
	    				bundleUrl.putString("url_11", url);
	    				Intent intent=new Intent();
	    				intent.setClass(LzBankPayActivity.this, WebLoginTermsActivity.class);
	    				intent.putExtras(bundleUrl);
	    				startActivity(intent);
	    			}
	            	break;
			}
		}
	};
	//点击事件处理
	public void onClick(View v) {
		 // When Utils.isFastClick returns true, the click is dropped before any view id is
		 // compared.
		 if (Utils.isFastClick()) {
			 return ;
		 }
		if(v.getId()==MResource.getIdByName(getApplicationContext(), "id", 
				"pay_self_goback_lay")){
			this.finish();
		}else if(v.getId()==MResource.getIdByName(getApplicationContext(), "id", 
				"pay_set_pay_pwd_poster_text2")){
			bundleUrl=new Bundle();
			sp=getSharedPreferences("uxUrlPreference",Activity.MODE_PRIVATE);	 
			 // A link cached under url_11 in the uxUrlPreference file opens the terms page at
			 // once. Otherwise it is fetched by ClientHttpRequest.getUrlHttp with key "11", and
			 // mHandler is passed in to receive the answer.
			 if(sp.contains("url_11")){
				url = sp.getString("url_11", null);
				if(null==bundleUrl){
    				Utils.promptDialog(LzBankPayActivity.this,
    						"您的操作已超时，请重新发起支付！");
    			}else{
    				bundleUrl.putString("url_11", url);
    				Intent intent=new Intent();
    				intent.setClass(LzBankPayActivity.this, WebLoginTermsActivity.class);
    				intent.putExtras(bundleUrl);
    				startActivity(intent);
    			}
			}else{
				
				ClientHttpRequest.getUrlHttp(LzBankPayActivity.this, "11", mHandler);
			}
			// On the fetch path this logs the url value held before the fetch, because the answer
			// arrives later through mHandler.
			Log.i("info", "=========url_11======:" + url);
		}
		else if(v.getId()==MResource.getIdByName(getApplicationContext(), "id", 
				"pay_activity_bank_pay_name_btn")){
			check();
			// The form values go into bundle before the validity test, so they are stored even
			// when check() rejected them.
			bundle.putString("name", name);
			bundle.putString("bankno", bankno);
			bundle.putString("idCard", idCard);
			bundle.putString("phone", phone);
			if(inputValid){
				//true代表输入项均已校验通过；
				if(agreeFlag){
					// The card number is stored under accNo as well as bankno before the card-type
					// request message is built from the bundle.
					bundle.putString("accNo", bankno);
					CardInfoReqMsg(getApplicationContext(), bundle);
				}else{
					Utils.ToastCenter(getApplicationContext(),
							"您还未同意注册《百合易付绑定协议》，请先同意注册《百合易付绑定协议》");
				}
			}
		}
	}
	/**
	 * Fields are checked in this order: card, name, ID, phone. Only the first failure is reported
	 * and it sets inputValid to false. Spaces are stripped from card, ID and phone, but not from the
	 * name, before testing.
	 */
	private void check(){
		// For example, "6222 0000 1111" becomes "622200001111".
		bankno=bankEdt.getText().toString().replace(" ", "");
		name=nameEdt.getText().toString();
		idCard=idCardEdt.getText().toString().replace(" ", "");
		phone=phoneEdt.getText().toString().replace(" ", "");
		inputValid=true;
		if(TextUtils.isEmpty(bankno)){
			inputValid=false;
			Utils.ToastCenter(getApplicationContext(), getString(MResource.getIdByName(getApplicationContext(), "string", 
					"pay_input_bank_null")));
		}else if(TextUtils.isEmpty(name)){
			inputValid=false;
			Utils.ToastCenter(getApplicationContext(), getString(MResource.getIdByName(getApplicationContext(), "string", 
					"pay_input_name_null")));
		}else if(TextUtils.isEmpty(idCard)){
			inputValid=false;
			Utils.ToastCenter(getApplicationContext(), getString(MResource.getIdByName(getApplicationContext(), "string", 
					"pay_input_id_card_null")));
		}else if(idCard.length()!=18&&idCard.length()!=15){
			inputValid=false;
			Utils.ToastCenter(getApplicationContext(), "身份证号格式不正确！");
		}else if(TextUtils.isEmpty(phone)){
			inputValid=false;
			Utils.ToastCenter(getApplicationContext(), getString(MResource.getIdByName(getApplicationContext(), "string", 
					"pay_input_bank_phone_null")));
		}else if(phone.length()!=11){
			inputValid=false;
			Utils.ToastCenter(getApplicationContext(), getString(MResource.getIdByName(getApplicationContext(), "string", 
					"pay_phone_form_length_error")));
		}
	} 
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The screen finishes here and the event is still passed to
		// super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * 卡类型识别请求
	 */
	private void CardInfoReqMsg(Context mContext, Bundle bundle) {
		// GetHeadMsg builds the request JSON from the bundle under the root name cardInfoReqMsg.
		// It is posted to Common.QUERYCARDTYPE, and the reply goes to CardInfoHandler.
		String jsonString = GetHeadMsg.CardInfoReqMsg("cardInfoReqMsg", bundle, LzBankPayActivity.this).toString();
		try {
			client_cardInfo = AsyncHttpUtils.getHttpClient();
			// The client gets a 20000 ms timeout and one retry with 10000 ms between retries; the
			// post itself goes through AsyncHttpUtils.post.
			client_cardInfo.setTimeout(20000);
			client_cardInfo.setMaxRetriesAndTimeout(1, 10000);
			AsyncHttpUtils.post(mContext, jsonString, CardInfoHandler, Common.QUERYCARDTYPE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		/*----百合易付每步验证请求异步回调的处理 -----*/
		JsonHttpResponseHandler CardInfoHandler = new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
				Log.i("info", "onStart");
			}

			// Both failure overloads show the same network dialog and close the progress dialog,
			// so a JSON error body and a text error body are handled alike.
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				Log.i("onfailure====解析卡类型识别返回报文" + errorResponse, throwable.toString());
				Utils.pwdErrorDialog(LzBankPayActivity.this, "连接超时,请检查您的网络。请查看订单详情!");
				DownLoadDialog.dismissProgressDialog();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				Log.i("info", "onFailure");
				Utils.pwdErrorDialog(LzBankPayActivity.this, "连接超时,请检查您的网络。请查看订单详情!");
				DownLoadDialog.dismissProgressDialog();
			}

			@Override
			public void onFinish() {
				super.onFinish();
				System.out.println("========onFinish");

				Log.i("info", "onFinish");
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				// response是 加密的body
				String decryptStr = UXUNMSGEncrypt.getInstance().decrypt(response);// 解密
				Log.i("TAG", "卡类型识别返回报文：" + decryptStr);
				try {
					// The progress dialog closes before parsing, so a malformed reply still leaves
					// no spinner on screen.
					DownLoadDialog.dismissProgressDialog();
					// The reply must hold cardInfoRspMsg.msgrsp with retcode and retshow. A
					// missing key throws JSONException, which is printed, and nothing more is
					// shown.
					JSONObject msg = new JSONObject(decryptStr).getJSONObject("cardInfoRspMsg");
				    JSONObject msgrsp = msg.getJSONObject("msgrsp");
					String retcode = msgrsp.getString("retcode");
					String retshow = msgrsp.getString("retshow");
					// "0000" stores cardType in bundle and branches on it. "1001", compared
					// case-insensitively, gets a dialog. Any other code shows retshow as a toast.
					if ("0000".equals(retcode)) {
						String cardType = msgrsp.getString("cardType");
						bundle.putString("cardType",cardType);
						differentCardType(cardType,  bundle);
					} else if ("1001".equalsIgnoreCase(retcode)) {
						Utils.pwdErrorDialog(LzBankPayActivity.this, retshow);
					} else {
						Toast.makeText(getApplicationContext(), retshow, 1000).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		/**
		 * 根据卡类型完成后续业务流程
		 * @param cardType
		 * @param bundle 
		 */
		protected void differentCardType(String cardType, Bundle bundle) {
			// cardType must parse as an integer, and a non-numeric value throws
			// NumberFormatException. 0 continues the flow, 1 to 3 get a toast, and any other
			// number falls through with no feedback.
			switch(Integer.valueOf(cardType)){
			case 0: //借记卡
				// Code 9997 runs the member-account check. Every other code sets operate to "" and
				// reqWay to "0" and requests an SMS code instead. Both paths show the progress
				// dialog that their handlers dismiss.
				if("9997".equals(checkMemberAndBind)){
					DownLoadDialog.showMyProgressDialog(LzBankPayActivity.this, "百合易付");
					GetvalidateCardInfoReqMsg(getApplicationContext(),bundle);
				}else{
					 bundle.putString("operate", "");
					 bundle.putString("reqWay", "0");
					DownLoadDialog.showMyProgressDialog(LzBankPayActivity.this, "百合易付");
					GetSendCodeHttp(LzBankPayActivity.this,bundle);
				}
				break;
			case 1://贷记卡
				Utils.ToastCenter(getApplicationContext(), "暂不支持本行信用卡！");
				break;
				case 2://准贷记卡
					Utils.ToastCenter(getApplicationContext(), "暂不支持该卡！");
					break;
				case 3://预付卡
					Utils.ToastCenter(getApplicationContext(), "暂不支持该卡！");
					break;
			}
		}
		/**
		 * 判断绑定过：直接到支付密码的输入界面
		 * 判断是否有绑定关系
		 * @param bundle 
		 */
		private void GetvalidateCardInfoReqMsg(Context mContext, Bundle bundle) {
			// Built under memberAccReqMsg and posted to Common.VALIDATECARDINFO with the same
			// timeouts as the card-type request. The reply goes to CheckMsgHandler.
			String jsonString = GetHeadMsg.GetvalidateCardInfoReqMsg("memberAccReqMsg",
					bundle, LzBankPayActivity.this).toString();
			try {
				client_memberAcc = AsyncHttpUtils.getHttpClient();
				client_memberAcc.setTimeout(20000);
	        	client_memberAcc.setMaxRetriesAndTimeout(1,10000);
				AsyncHttpUtils.post(mContext, jsonString, CheckMsgHandler,
						Common.VALIDATECARDINFO);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		JsonHttpResponseHandler CheckMsgHandler = new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
				Log.i("info", "onStart");
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				Log.i("onfailure====解析验证四要素信息返回报文" + errorResponse, throwable.toString());
				Utils.pwdErrorDialog(LzBankPayActivity.this, "连接超时\n请检查您的网络。");
				DownLoadDialog.dismissProgressDialog();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				Log.i("info", "onFailure");
				Utils.pwdErrorDialog(LzBankPayActivity.this, "连接超时\n请检查您的网络。");
				DownLoadDialog.dismissProgressDialog();
			}

			@Override
			public void onFinish() {
				super.onFinish();
				System.out.println("========onFinish");

				Log.i("info", "onFinish");
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				DownLoadDialog.dismissProgressDialog();
				String decryptStr = UXUNMSGEncrypt.getInstance().decrypt(response);// 解密
				Log.i("TAG", "身份验证返回报文：" + decryptStr);
				try {
					JSONObject msg = new JSONObject(decryptStr).getJSONObject("memberAccRspMsg");
					JSONObject msgrsp = msg.getJSONObject("msgrsp");
					String retcode = msgrsp.getString("retcode");
					String retshow = msgrsp.getString("retshow");
					// On "0000" the bundle, now holding the form values and cardType, goes to the
					// payment-password screen.
					if ("0000".equals(retcode)) { //成功跳到支付密码的输入密码界面		
						if(null==bundle){
							Utils.promptDialog(LzBankPayActivity.this,
									"您的操作已超时，请重新发起支付！");
						}else{
							Intent intent=new Intent(LzBankPayActivity.this,PaySetPayPwdKeyBoardActivity.class);
			        		intent.putExtras(bundle);
			        		startActivity(intent);
						}
					} else if("0018".equals(retcode)&&"该卡已经被绑定了,请核对后在发起此操作!".equals(retshow)){
						showHintDialog("该卡相关信息已被使用，继续操作，将不会添加到您的卡列表中！");
					}else if("0016".equals(retcode)&&"该身份证信息已经被实名认证了,请核对您的身份证信息!".equals(retshow)){
						showHintDialog("该卡相关信息已被使用，继续操作，将不会添加到您的卡列表中！");
					}else{
						Toast.makeText(getApplicationContext(), retshow, 1000).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		//已经绑定的情况下，提示用户：返回修改、继续操作
		protected void showHintDialog(String retshow) {
			// alertDialog is reassigned on each call, and the "否" listener dismisses it. The
			// positive slot carries "否" and only closes the dialog. The negative slot carries "是"
			// and opens the same password screen as retcode 0000.
			alertDialog = new AlertDialog.Builder(this)
			.setTitle("温馨提示").setMessage(retshow)
			.setPositiveButton("否",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							alertDialog.dismiss();
						}
					}).setNegativeButton("是",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							//继续操作：跳到支付密码输入页面
							if(null==bundle){
								Utils.promptDialog(LzBankPayActivity.this,
										"您的操作已超时，请重新发起支付！");
							}else{
								Intent intent=new Intent(LzBankPayActivity.this,PaySetPayPwdKeyBoardActivity.class);
				        		intent.putExtras(bundle);
				        		startActivity(intent);
							}
						}
					}).create();
			alertDialog.show();
		}
		
		
			/**
		 * 百合易付支付短信验证码调用接口请求
		 * @param mContext 
		 * @param bundle 
		 */
		private void GetSendCodeHttp( Context mContext,
				Bundle bundle) {
			// Built under quickPaySendCodeReqMsg from a bundle that already has operate and reqWay
			// set. It is posted to Common.SENDCODENO, and the reply goes to SendCodeHandler.
			String jsonString = GetHeadMsg.GetSendCodeFlagReqMsg("quickPaySendCodeReqMsg",bundle, LzBankPayActivity.this).toString();
			try {
				client_quickPaySendCode = AsyncHttpUtils.getHttpClient();
				client_quickPaySendCode.setTimeout(20000);
				client_quickPaySendCode.setMaxRetriesAndTimeout(1, 10000);
				AsyncHttpUtils.post(mContext, jsonString,
						SendCodeHandler,Common.SENDCODENO);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		/*----百合易付短信验证码请求异步回调的处理 -----*/
		JsonHttpResponseHandler SendCodeHandler = new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
				Log.i("info", "onStart");
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				Log.i("onfailure====解析获取短信验证码返回报文" + errorResponse, throwable.toString());
				Utils.pwdErrorDialog(LzBankPayActivity.this, "连接超时\n请检查您的网络。");
				DownLoadDialog.dismissProgressDialog();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				Log.i("info", "onFailure");
				Utils.pwdErrorDialog(LzBankPayActivity.this, "连接超时\n请检查您的网络。");
				DownLoadDialog.dismissProgressDialog();
			}

			@Override
			public void onFinish() {
				super.onFinish();
				System.out.println("========onFinish");

				Log.i("info", "onFinish");
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				DownLoadDialog.dismissProgressDialog();
				String decryptStr = UXUNMSGEncrypt.getInstance().decrypt(response);// 解密
				Log.i("TAG", "身份验证返回报文：" + decryptStr);
				try {
				    JSONObject msg = new JSONObject(decryptStr).getJSONObject("quickPaySendCodeRspMsg");
					JSONObject msgrsp = msg.getJSONObject("msgrsp");
					String retcode = msgrsp.getString("retcode");
					String retshow = msgrsp.getString("retshow");
					String seqid;
					// seqid is copied into bundle whenever the reply carries it, whatever the
					// retcode. seqToken is copied only when seqid is also present, so a token
					// without a seqid is dropped.
					if(msgrsp.isNull("seqid")){
		   			}else{
		   				seqid = msgrsp.getString("seqid");
						bundle.putString("seqid", seqid);
		   				if(msgrsp.isNull("seqToken")){
		   				}else{
		   					String seqToken = msgrsp.getString("seqToken");
		   					bundle.putString("seqToken", seqToken);
		   				}
		   			}
					// On "0000", PayCheckNoteActivity receives the bundle, which now holds seqid
					// and any seqToken for the code check.
					if ("0000".equals(retcode)) { //成功跳到短信验证码校验界面			
						if(null==bundle){
							Utils.promptDialog(LzBankPayActivity.this,
									"您的操作已超时，请重新发起支付！");
						}else{
			        		Intent intent=new Intent(LzBankPayActivity.this,PayCheckNoteActivity.class);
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
	}
