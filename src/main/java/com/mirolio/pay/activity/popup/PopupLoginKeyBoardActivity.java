/*
 * Collects an 11-character user name and a login password on a popup screen, checks them with the
 * server, and forwards the payment flow to the next popup. On start it shows a progress dialog and
 * requests a key. When that request succeeds, the key and a license from the incoming extras set
 * up the PassGuardEdit keyboard, which then hands the password over as AES ciphertext. Confirming
 * validates the input, adds the name and ciphertext to the same extras Bundle and posts a member
 * check. A 0000 reply is copied into that Bundle and into Common's card lists, then the Bundle
 * becomes the next activity's extras and this one finishes.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.passguard.PassGuardEdit;

import com.mirolio.pay.activity.MResource;
import com.mirolio.pay.common.Common;
import com.mirolio.pay.dncryp.UXUNMSGEncrypt;
import com.mirolio.pay.entity.BankCardEntity;
import com.loopj.android.http.AsyncHttpClient;
import com.mirolio.pay.http.AsyncHttpUtils;
import com.mirolio.pay.http.GetHeadMsg;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mirolio.pay.util.DownLoadDialog;
import com.mirolio.pay.util.Utils;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PopupLoginKeyBoardActivity extends Activity {
	private Bundle bundleUrl;
	private WebView mWebView;
	private ProgressBar pb;
	private Button sureBtn;
	private SharedPreferences sp;
	/**
	 * Set to 1 only after a 0000 login reply, and passed on to the next screen under resultCode.
	 */
	private int resultCode = 0;
	private boolean loginFlag = true;
	/**
	 * Cards parsed from the login reply. It is recreated for each 0000 reply before parsing, so
	 * parseJSON may only run after that point.
	 */
	private ArrayList<BankCardEntity> list ;
	private JSONObject memberaccObj;
	private ImageView cancel_img;
	/**
	 * Result of the last check(); the confirm button sends the login only while it is true.
	 */
	private boolean payFlag;
	private String payServiceType;
	private String payServiceNo;
	private String checkMemberAndBind;
	private String userName;
	private String payPassword;
	private EditText userEt;
	private String url = "";
	private PassGuardEdit payPwdEt;
	
	private String retPhoneNo;
	private String pwdType;
	private String totalFee;
	private String outTradeNo;
	private String pointAvailable;
	private String balanceAvailable;
	private String cardType;
	private String bankName;
	private String cardNo;
	/**
	 * Incoming intent extras, used as the one store for the whole flow. The key reply, the login
	 * inputs and the parsed member data are all added to it, and it becomes the next screen's
	 * extras.
	 */
	private Bundle bundle;
	private String platTransNo;
	private String flag;
	private String isBalance;
	private String isExemptPwd;
	private String isGroupPay;
	private String mobile;
	private String bodyStr;
	private String countStr;
	private String pointRate;
	private AlertDialog dlg;
	private ImageView ivTop;
	private boolean cardFleg;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MResource.getIdByName(getApplicationContext(), "layout", "activity_popup_login_pwd_keyboard"));
		Utils.addActivity(this);
		TextView titletv = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "paymentdetails_popupwindow_title_tv"));
		titletv.setText(MResource.getIdByName(getApplicationContext(), "string", "pay_set_login_pwd_title"));
		// The screen must be started with extras, because every later step reads and writes this
		// Bundle.
		bundle = getIntent().getExtras();
		platTransNo = bundle.getString("platTransNo");
		flag = bundle.getString("flag");
		isBalance = bundle.getString("isBalance");
		checkMemberAndBind = bundle.getString("checkMemberAndBind");
		cardFleg = bundle.getBoolean("cardFleg");
		// The dialog stays up until the key reply or a key failure closes it. The password
		// keyboard is configured only from that reply's success handler.
		DownLoadDialog.showMyProgressDialog(this, "示例支付");
		GetPasswordKeyReqMsg(getApplicationContext());
		// initWebView wires the close icon, the user-name field, the password field and the
		// confirm button.
		initWebView();
	}
	
	/**
	 * Kept so onPause can cancel the key request; the login request is posted through
	 * AsyncHttpUtils.post without being stored here.
	 */
	private AsyncHttpClient client_getPasswordKey = null;
	@Override
	protected void onPause() {
		super.onPause();
		// Closing the screen cancels a pending key request; one only paused keeps it, as nothing
		// here sends it again when the screen comes back.
		if (client_getPasswordKey != null && isFinishing()) {
			System.out
					.println("========================client_getPasswordKey退出成功！");
			client_getPasswordKey.cancelAllRequests(true);
		}
	}
	
	private void initWebView() {
		cancel_img = (ImageView) findViewById(MResource.getIdByName(getApplicationContext(),
				"id", "paymentdetails_popupwindow_cancel"));
		cancel_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// 获取手机用户名
		userEt = (EditText) findViewById(MResource.getIdByName(getApplicationContext(),
				"id", "bankcard_add_set_code_text_et2"));
		// 获取登录密码
		payPwdEt = (PassGuardEdit) findViewById(MResource.getIdByName(getApplicationContext(),
				"id", "bankcard_add_set_code_text_et3"));
		sureBtn = (Button) findViewById(MResource.getIdByName(getApplicationContext(),
				"id", "paymentdetails_popupwindow_surepay_btn"));
		sureBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Taps for which Utils.isFastClick returns true are ignored.
				if (!Utils.isFastClick()) {
					check();
					if (payFlag) {
						userName = userEt.getText().toString().trim();
						// The password is read as AES ciphertext from the keyboard, using the key
						// set by initPassGuard. It goes to the server under loginpass, never as
						// plain text from this screen.
						payPassword = payPwdEt.getAESCiphertext();
						bundle.putString("userName", userName);
						bundle.putString("loginpass", payPassword);
						DownLoadDialog.showMyProgressDialog(
								PopupLoginKeyBoardActivity.this, "示例支付");
						GetcheckLoginPwd(getApplicationContext(), bundle);
					}
				}
			}
		});
	}
	
	// 非空判断
	protected void check() {
		userName = userEt.getText().toString().trim();
		// Checks stop at the first failure, showing one toast and clearing payFlag. For example
		// "1381234" (7 characters) fails the length test with the format message, and a
		// 5-character password fails the minimum. With setMaxLength(20), accepted passwords have 6
		// to 20 characters.
		payFlag = true;
		if (TextUtils.isEmpty(userName)) {
			Utils.ToastCenter(getApplicationContext(), "用户名不能为空！");
			payFlag = false;
		} else if (userName.length() != 11) {
			Utils.ToastCenter(getApplicationContext(), "用户名格式 不正确！");
			payFlag = false;
		} else if (payPwdEt.getLength() == 0) {
			Utils.ToastCenter(getApplicationContext(), "登录密码不能为空！");
			payFlag = false;
		} else if (payPwdEt.getLength() < 6) {
			Utils.ToastCenter(getApplicationContext(), "登录密码长度不能低于6位！");
			payFlag = false;
		}
	}
	
	private void GetPasswordKeyReqMsg(Context context) {
		// The request body is built by GetHeadMsg from the extras Bundle.
		String body = GetHeadMsg.GetPasswordKeyReqMsg(
				"getPasswordKeyReqMsg", bundle, context).toString();
		try {
			// The client is stored before posting so onPause can cancel it. It uses a 20,000 ms
			// timeout and one retry with a 10,000 ms wait.
			client_getPasswordKey = AsyncHttpUtils.getHttpClient();
			client_getPasswordKey.setTimeout(20 * 1000); // 设置连接超时
			client_getPasswordKey.setMaxRetriesAndTimeout(1, 10 * 1000);
			AsyncHttpUtils.post(context, body, PasswordKeyHandler,
					Common.GETPASSWORDKEYSTR);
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
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			Log.i("onfailure====解析获取密码控件加密因子返回报文" + errorResponse,
					throwable.toString());
			// Both failure overloads show the same network error dialog and close the progress
			// dialog.
			Utils.ErrorClossDialog(PopupLoginKeyBoardActivity.this,
					"连接超时,请检查您的网络。请查看订单详情!");
			DownLoadDialog.dismissProgressDialog();
		}

		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
			Utils.ErrorClossDialog(PopupLoginKeyBoardActivity.this,
					"连接超时,请检查您的网络。请查看订单详情!");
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
			// The progress dialog shown in onCreate is closed here or in the failure handlers.
			DownLoadDialog.dismissProgressDialog();
			// The reply is decrypted into JSON text; only its length is logged.
			String decryptStr = UXUNMSGEncrypt.getInstance().decrypt(response);
			Log.i("获取密码控件加密因子返回报文", "length=" + decryptStr.length());
			try {
				JSONObject body = new JSONObject(decryptStr).getJSONObject(
						"getPasswordKeyRspMsg").getJSONObject("msgrsp");
				String retcode = body.getString("retcode");
				String retshow = body.getString("retshow");
				// 0000 means the key came back: its id and keystr are kept in the Bundle as keyId
				// and keystr, and keystr is what initPassGuard gives the keyboard. Any other code
				// shows the server's retshow text. A 0000 reply lacking id or keystr throws before
				// the keyboard is set up.
				if ("0000".equals(retcode)) {
					String id = body.getString("id");
					String keystr = body.getString("keystr");
					bundle.putString("keyId", id);
					bundle.putString("keystr", keystr);
					initPassGuard();// 用加密因子初始化密码控件
				} else {
					Utils.ToastCenter(getApplicationContext(), retshow);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	
	// 判断商户会员是否存在接口
	JsonHttpResponseHandler CheckLoginPwdHandler = new JsonHttpResponseHandler() {
		@Override
		public void onStart() {
			super.onStart();
			Log.i("info", "onStart");
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			// Both failure overloads of the login handler only log and close the progress dialog,
			// so the user sees no message.
			super.onFailure(statusCode, headers, throwable, errorResponse);
			Log.i("onfailure====解析示例支付登录返回报文" + errorResponse,
					throwable.toString());
			DownLoadDialog.dismissProgressDialog();
		}

		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
			Log.i("onfailure====" + responseString, throwable.toString());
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
			String decryptStr = UXUNMSGEncrypt.getInstance().decrypt(response);
			Log.i("示例支付登录返回报文", "length=" + decryptStr.length());
			DownLoadDialog.dismissProgressDialog();
			// An empty decrypted reply just closes the dialog and nothing else happens.
			if (!TextUtils.isEmpty(decryptStr)) {
				try {
					JSONObject msgrspObj = new JSONObject(decryptStr)
							.getJSONObject("memberBindRspMsg").getJSONObject(
									"msgrsp");
					String retcode = msgrspObj.getString("retcode");
					String retshow = msgrspObj.getString("retshow");
					// On 0000 the member data is copied into the Bundle before the next screen is
					// chosen. The flag tested below is therefore the server's flag when the reply
					// has one, and the incoming extra otherwise. For example flag 0 with jfIntent
					// 0 opens the payment-password screen, while flag 1 opens the pay-way
					// selector.
					if ("0000".equals(retcode)) {
						resultCode = 1;
						// A fresh list per successful reply, so parseJSON adds only this reply's
						// cards.
						list = new ArrayList<BankCardEntity>();
						// JSON errors inside getQurChargeTrans are caught there, so the navigation
						// below still happens even when some fields were not copied.
						getServiceMethod(msgrspObj,false);
						if ("0".equals(bundle.getString("flag"))
								&& "0".equals(bundle.getString("jfIntent"))) {
							// 跳转支付密码界面
							if (bundle == null) {
								Utils.promptDialog(PopupLoginKeyBoardActivity.this,
										"您的操作已超时，请重新发起支付！");
							} else {
								Intent intent = new Intent();
								intent.setClass(PopupLoginKeyBoardActivity.this,
										PopupPayPwdDetailsActivity.class);
								// Both next screens get loginFlag false, touristFlag true and
								// resultCode 1. finish removes this popup so Back does not return
								// to it.
								bundle.putBoolean("loginFlag", false);
								bundle.putBoolean("touristFlag", true);
								bundle.putInt("resultCode", resultCode);
								intent.putExtras(bundle);
								startActivity(intent);
								finish();
							}
						
						} else {
							// 跳转选择支付方式界面
							if (bundle == null) {
								Utils.promptDialog(PopupLoginKeyBoardActivity.this,
										"您的操作已超时，请重新发起支付！");
							} else {
								Intent intent = new Intent();
								intent.setClass(PopupLoginKeyBoardActivity.this,
										PopupSelectorPayWayActivity.class);
								bundle.putBoolean("loginFlag", false);
								bundle.putBoolean("touristFlag", true);
								bundle.putInt("resultCode", resultCode);
								intent.putExtras(bundle);
								startActivity(intent);
								finish();
							}
						}
					} else if ("0001".equals(retcode)) {
						// 0001 and 8999 show the server text in an error dialog and 0002 shows it
						// as a toast. 0006 and 0480 to 0482 show fixed texts, and only 0006 passes
						// the Bundle to its dialog.
						Utils.ErrorClossDialog(PopupLoginKeyBoardActivity.this,
								retshow);
					} else if ("0002".equals(retcode)) {
						Utils.ToastCenter(PopupLoginKeyBoardActivity.this, retshow);
					} else if ("0006".equals(retcode)) {
						Utils.pwdErrorReturnDialog(PopupLoginKeyBoardActivity.this,
								"您的支付密码已被锁定，请去电脑端找回密码或者您还可以选择其他付款方式！", bundle);

					} else if ("0480".equals(retcode)) {
						Utils.pwdErrorDialog(PopupLoginKeyBoardActivity.this,
								"会员不存在,请去PC端注册或者更换其他会员登录");
					} else if ("0481".equals(retcode)) {
						Utils.pwdErrorDialog(PopupLoginKeyBoardActivity.this,
								"，会员暂无登录密码，请去PC端设置或者更换其他会员登录");
					} else if ("0482".equals(retcode)) {
						Utils.pwdErrorDialog(PopupLoginKeyBoardActivity.this,
								"会员不可用，请去PC端注册或者更换其他会员登录");
					} else if ("8999".equals(retcode)) {
						Utils.ErrorClossDialog(PopupLoginKeyBoardActivity.this,
								retshow);
					} else {
						Utils.ToastCenter(getApplicationContext(), retshow);
					}
				} catch (JSONException e) {

					e.printStackTrace();
				}
			}
		}
	};
	
	private void initPassGuard() {
		// 初始化 PassGuardEdit 控件
		PassGuardEdit.setLicense(bundle.getString("license"));
		payPwdEt.setEncrypt(true);
		payPwdEt.setCipherKey(bundle.getString("keystr"));// 从服务器获取的控件所需的加密因子
		payPwdEt.setMaxLength(20);// 最大密码长度
		payPwdEt.setButtonPress(true);
		payPwdEt.setReorder(PassGuardEdit.KEY_CHAOS_SWITCH_VIEW);// 乱序、切屏
		payPwdEt.initPassGuardKeyBoard();
		payPwdEt.setWatchOutside(true);
	}
	
	// 会员登录
	private void GetcheckLoginPwd(Context context, Bundle bundle) {
		// Posts the member check with the Bundle, which now holds userName and loginpass plus the
		// keyId from the key reply.
		String body = GetHeadMsg.GetCrossMemberCheck("memberBindReqMsg",
				bundle, context).toString();
		try {
			AsyncHttpUtils.post(context, body, CheckLoginPwdHandler,
					Common.CROSSMEMBERCHECK);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// 获取相关数据
	private void getServiceMethod(JSONObject msgrspObj, boolean pSFlag)
			throws JSONException {
			// The user name is stored as phoneNo for later screens. With the false passed by the
			// login handler, the block below is skipped, and getQurChargeTrans copies the same
			// three values anyway.
			bundle.putString("phoneNo", bundle.getString("userName"));
			if (pSFlag) {
				String totalFee = msgrspObj.getString("total_fee");
				String outTradeNo = msgrspObj.getString("out_trade_no");
				String bodyStr =msgrspObj.getString("body");
			bundle.putString("totalFee", totalFee);
			bundle.putString("outTradeNo", outTradeNo);
			bundle.putString("bodyStr", bodyStr);
		}
		getQurChargeTrans(msgrspObj);
	}
	
	protected void getQurChargeTrans(JSONObject msgrspObj) {
		try {
			// total_fee, out_trade_no and body are required. A missing one throws, is caught
			// below, and skips every copy after it. Optional fields that are absent keep their
			// earlier value, so flag and isBalance fall back to the incoming extras and the two
			// availability values stay null.
			totalFee = msgrspObj.getString("total_fee");
			outTradeNo = msgrspObj.getString("out_trade_no");
			if (!msgrspObj.isNull("pointAvailable")) {
				pointAvailable = msgrspObj.getString("pointAvailable");
			}
			if (!msgrspObj.isNull("balanceAvailable")) {
				balanceAvailable = msgrspObj.getString("balanceAvailable");
			}
			if (!msgrspObj.isNull("flag")) {
				flag = msgrspObj.getString("flag");
			}
			if (!msgrspObj.isNull("isBalance")) {
				isBalance = msgrspObj.getString("isBalance");
			}
			if (!msgrspObj.isNull("isExemptPwd")) {
				isExemptPwd = msgrspObj.getString("isExemptPwd");
				bundle.putString("isExemptPwd", isExemptPwd);
			}
			bodyStr = msgrspObj.getString("body");
			// buyerId is 0 when memberNo is absent or null.
			if (!msgrspObj.isNull("memberNo")) {
				int memberno = msgrspObj.getInt("memberNo");
				bundle.putInt("buyerId", memberno);
			} else {
				bundle.putInt("buyerId", 0);
			}
			bundle.putString("totalFee", totalFee);
			bundle.putString("outTradeNo", outTradeNo);
			bundle.putString("pointAvailable", pointAvailable);
			bundle.putString("balanceAvailable", balanceAvailable);
			bundle.putString("flag", flag);
			bundle.putString("isBalance", isBalance);
			bundle.putString("bodyStr", bodyStr);
			// Member identity and cards are read only when totalrecs is present; without it
			// Common.list and Common.oSSList keep their earlier values.
			if(!msgrspObj.isNull("totalrecs")) {
			String totalrecs = msgrspObj.getString("totalrecs");
			String memberName = "";
			if (!msgrspObj.isNull("memberName")) {
				memberName = msgrspObj.getString("memberName");
			}
			bundle.putString("memberName", memberName);
			String idNo = "";
			boolean checkFlag = false;
			if(!msgrspObj.isNull("idNo")) {
			    idNo = msgrspObj.getString("idNo");
			    // checkFlag records whether the reply carried an ID number.
			    checkFlag = true;
			}
			bundle.putString("idNo", idNo);
			bundle.putBoolean("checkFlag", checkFlag);
			String phoneNom = "";
			if(!msgrspObj.isNull("phoneNo")) {
			   phoneNom = msgrspObj.getString("phoneNo");
			}

			bundle.putString("phoneNom", phoneNom);
			// With isBalance "1" the reply must carry cardNo, bankName and cardType. Otherwise the
			// JSONException skips the card list below.
			if ("1".equals(isBalance)) {
				cardNo = msgrspObj.getString("cardNo");
				bankName = msgrspObj.getString("bankName");
				cardType = msgrspObj.getString("cardType");
                bundle.putString("cardNo", cardNo);
                bundle.putString("bankName", bankName);
                bundle.putString("cardType", cardType);
			}
			// totalrecs decides the shape of memberBankInfoList. "0" reads no cards and "1" reads
			// a single object. Any other value reads it as an array and parses each element.
			if(!"0".equals(totalrecs)) {
			if ("1".equals(totalrecs)) {
				JSONObject bankInfoObj = msgrspObj.getJSONObject("memberAccList").getJSONObject("memberBankInfoList");			
				parseJSON(bankInfoObj);//解析JSONO对象
			} else {
				JSONArray acclist = msgrspObj.getJSONObject("memberAccList").getJSONArray("memberBankInfoList");
				for (int i = 0; i < acclist.length(); i++) {
					JSONObject bankInfoObj = acclist.getJSONObject(i);
					parseJSON(bankInfoObj);//解析JSONO对象
				}
			
			}
			}
			// The shared Common lists receive this reply's cards, and oSSList is derived from them
			// by Utils.getOneselfSavings.
			Common.list = list;
			Common.oSSList = Utils.getOneselfSavings(list);// 本银行卡集合
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}		
			
	}
	// 转化JSONO对象
	protected void parseJSON(JSONObject bankInfoObj) {
		try {
			 String cardName ="";
			String cardtype = "";
			int seqid;
			String expired = "";
			String isdefault ="";
			String status="";
			String idtype="";
			int  memberno ;
			String isquickpay = "";
			String openbankno ="";
			String accountno  ="";
			String cvn2 = "";
			String mobile = "";
			String bankcode = "";
		    String acctype = "";
			BankCardEntity entity = new BankCardEntity();
			// A missing bankName becomes the placeholder "**银行". This also overwrites the bankName
			// field, after the Bundle's bankName was already stored.
			if(!bankInfoObj.isNull("bankName")) {
			bankName = bankInfoObj.getString("bankName");
			}else {
				bankName ="**银行";
			}
			if(!bankInfoObj.isNull("cardName")) {
				cardName = bankInfoObj.getString("cardName");
			}
			// memberAccRes and every field read without an isNull test must be present. If one is
			// missing, the JSONException is caught below and this card is not added, while an
			// array loop goes on with the next entry.
			memberaccObj = bankInfoObj.getJSONObject("memberAccRes");
			cardtype = memberaccObj.getString("cardtype");
			 seqid = memberaccObj.getInt("seqid");
			if(!memberaccObj.isNull("expired")) {
			expired = memberaccObj.getString("expired");
			}
			 isdefault = memberaccObj.getString("isdefault");
			 status = memberaccObj.getString("status");
			 idtype = memberaccObj.getString("idtype");
			  memberno = memberaccObj.getInt("memberno");
			 isquickpay = memberaccObj.getString("isquickpay");
			 openbankno = memberaccObj.getString("openbankno");
			 accountno = memberaccObj.getString("accountno");
			if(!memberaccObj.isNull("cvn2")) {
			 cvn2 = memberaccObj.getString("cvn2");
			}
			if(!memberaccObj.isNull("mobile")) {
			 mobile = memberaccObj.getString("mobile");// 卡关联手机号码
			}
			bankcode =  memberaccObj.getString("bankcode");// 银行标识
		    acctype  = memberaccObj.getString("acctype");// 账户类型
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
			entity.setMobile(mobile);
			// Only a card whose required fields were all read reaches the list.
			list.add(entity);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
				
}
