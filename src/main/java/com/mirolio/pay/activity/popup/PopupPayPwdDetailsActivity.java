/*
 * Shows a payment confirmation popup built from the launching intent's extras: the account, the
 * amount, and a pay-way line for either available balance or a bank card. The confirm button picks
 * a service type and hands the same extras bundle to a bank password keyboard or a password
 * keyboard. For a password-free account it instead posts a payment request through client_plugPay,
 * whose reply PlugPayHandler decrypts and routes by retcode to PayFinishActivity, back to the
 * keyboard, or to a dialog. The one bundle read in onCreate is shared by every step and gains keys
 * before each hand-off.
 */
package com.mirolio.pay.activity.popup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirolio.pay.activity.MResource;
import com.mirolio.pay.activity.PasswordKeyBoard;
import com.mirolio.pay.activity.PasswordKeyBoardBank;
import com.mirolio.pay.activity.PayFinishActivity;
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
import org.json.JSONException;
import org.json.JSONObject;

public class PopupPayPwdDetailsActivity extends Activity {

	private RelativeLayout Rl;// 弹出窗口布局
	private ImageView cancel_img;// 弹出窗口取消
	private ImageView hint_img;// 弹出窗口提示
	private TextView account_tv;// 消费账号
	private TextView orderSum_tv;// 支付金额
	private TextView payWay_tv;// 支付方式
	private RelativeLayout payWay_Rl;// 支付方式布局
	private Button sureBtn;// 确认支付按钮
	private EditText passPwdEt;// 交易密码输入框

	private Bundle bundle;
	private String phoneNo;
	private String totalFee;
	private String checkMemberAndBind;
	private String flag;
	private String isBalance;
	private String balanceAvailable;
	private String cardNo;
	private String bankName;
	private String cardName;
	private String mobilePhone;
	private String payWayText;
	private String payPwd;
	private String affirmPwd;
	/**
	 * Set only in setViews' card branch, so for balance payments it keeps its default false and
	 * the confirm click takes the non-bank-keyboard path.
	 */
	private boolean bankFlag;
	private EditText payPwd_et;// 支付密码
	private EditText affirm_et;// 确认密码
	private String payServiceType;
	private boolean unionFleg;// 银联网银
	/**
	 * Starts true; the confirm click clears it when the balance is smaller than the fee, which
	 * stops that click from launching anything.
	 */
	private boolean balanceEnough = true;
	private String cardType;
	private String isExemptPwd;

	private AlertDialog dlg;
	private ArrayList<BankCardEntity> list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MResource.getIdByName(getApplicationContext(),
				"layout", "activity_popup_pay_details"));
		Utils.addActivity(this);

		bundle = new Bundle();
		// The new Bundle is replaced at once by the extras; this extras object is what later steps
		// read, add keys to and pass on to the next screen.
		bundle = this.getIntent().getExtras();
		checkMemberAndBind = bundle.getString("checkMemberAndBind");
		phoneNo = bundle.getString("phoneNo");
		totalFee = bundle.getString("totalFee");
		flag = bundle.getString("flag");
		isBalance = bundle.getString("isBalance");
		balanceAvailable = bundle.getString("balanceAvailable");

		mobilePhone = bundle.getString("mobilePhone");// 绑定银行卡手机号
		unionFleg = bundle.getBoolean("unionFleg");// 是否有银联
		isExemptPwd = bundle.getString("isExemptPwd"); // 是否为免密账户

		setViews();
		setListener();
	}

	@Override
	protected void onPause() {
		// Cancels requests still pending on client_plugPay when the popup is closing, so a payment
		// reply is not handled after it has gone; one only paused keeps its request.
		super.onPause();
		if (client_plugPay != null && isFinishing()) {
			System.out.println("========================client_plugPay退出成功！");
			client_plugPay.cancelAllRequests(true);
		}
	}

	private void setViews() {
		Rl = (RelativeLayout) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"paymentdetails_popupwindow_rl0"));
		cancel_img = (ImageView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"paymentdetails_popupwindow_cancel"));
		hint_img = (ImageView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"paymentdetails_popupwindow_hint"));
		account_tv = (TextView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id", "business_consumption_tv"));
		payWay_tv = (TextView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"paymentdetails_popupwindow_banktype_tv"));
		orderSum_tv = (TextView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id", "business_consumption_tv1"));
		payWay_Rl = (RelativeLayout) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"paymentdetails_popupwindow_rl3"));
		sureBtn = (Button) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"paymentdetails_popupwindow_surepay_btn"));

		// Numbers of 11 or more characters are shown through Utils.getMobile; shorter ones are
		// shown as given, and a null or empty number leaves the field blank.
		if (!TextUtils.isEmpty(phoneNo)) {
			if (phoneNo.length() >= 11) {
				account_tv.setText(Utils.getMobile(phoneNo));// 账号
			} else {
				account_tv.setText(phoneNo);// 账号
			}
		} else {
			account_tv.setText("");
		}
		orderSum_tv.setText(totalFee + "元");// 总金额

		// 轮询余额支付
		if ("0".equals(flag) && "0".equals(isBalance)) {
			payWay_tv.setText("百合易付余额（" + balanceAvailable + "）");

			// 轮询银行卡支付
		} else if ("0".equals(flag) && "1".equals(isBalance)) {
			// The card fields are read only when flag is "0" and isBalance is "1"; otherwise they
			// stay null and bankFlag stays false.
			cardNo = bundle.getString("cardNo");// 得到银行卡号，根据账号动态显示
			bankName = bundle.getString("bankName");
			cardName = bundle.getString("cardName");
			mobilePhone = bundle.getString("mobilePhone");// 绑定银行卡手机号

			// The display text is the bank name, the card name if there is one, and the value from
			// Utils.getBankCard in brackets.
			String cardTail = Utils.getBankCard(cardNo);
			if (TextUtils.isEmpty(cardName)) {
				payWayText = bankName + " " + "(" + cardTail + ")";
			} else {
				payWayText = bankName + " " + cardName + "(" + cardTail + ")";
			}

			// Only the one bank name compared here makes bankFlag false, sending confirm to
			// PasswordKeyBoard or the direct request; every other bank name sets it true, sending
			// confirm to PasswordKeyBoardBank when unionFleg is set.
			if (("兰州银行").trim().equals(bankName)) {
				bankFlag = false;
			} else {
				bankFlag = true;
			}
			payWay_tv.setText(payWayText);
		}
	}

	private void setListener() {
		cancel_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		hint_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.ToastCenter(getApplicationContext(), "付款详情说明");
			}
		});

		payWay_Rl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Utils.isFastClick()) {
					return;
				}

				// With no bundle there is nothing to pass on, so a timeout prompt is shown instead
				// of opening the pay-way selector, which receives this same bundle.
				if (bundle == null) {
					Utils.promptDialog(PopupPayPwdDetailsActivity.this,
							"您的操作已超时，请重新发起支付！");
				} else {
					Intent intent = new Intent();
					intent.setClass(PopupPayPwdDetailsActivity.this,
							PopupSelectorPayWayActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}

			}
		});

		sureBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Utils.isFastClick()) {
					return;
				}
				if ("0".equals(isBalance)) {
					// Both strings are parsed as doubles; for example a balance of "50.00" against
					// a fee of "80.00" gives 50 < 80, so a toast is shown and nothing is launched.
					if (Double.parseDouble(balanceAvailable) < Double
							.parseDouble(totalFee)) {
						balanceEnough = false;
						Utils.ToastCenter(getApplicationContext(),
								"您的余额不足，请选择其他支付方式！");
					}
				}
				if (balanceEnough) {
					// A balance payment is service type "3" and a card payment "4"; for the bank
					// named below, cardType "0" adds payType "0001" and cardType "1" adds "0002",
					// while other cards get no payType.
					if ("0".equals(isBalance)) {
						payServiceType = "3";
					} else {
						payServiceType = "4";

						if ("兰州银行".equals(bundle.getString("bankName"))
								&& "0".equals(bundle.getString("cardType"))) {
							bundle.putString("payType", "0001");
						} else if ("兰州银行".equals(bundle.getString("bankName"))
								&& "1".equals(bundle.getString("cardType"))) {
							bundle.putString("payType", "0002");
						}
					}
					// Written into the shared bundle before the branch, so whichever screen or
					// request follows receives it.
					bundle.putString("payServiceType", payServiceType);
					Intent intent = new Intent();

					if (bankFlag) {
						if (unionFleg) {
							if (bundle == null) {
								Utils.promptDialog(
										PopupPayPwdDetailsActivity.this,
										"您的操作已超时，请重新发起支付！");
							} else {
								// The bank keyboard reads the bound card's phone under the key
								// "mobile", taken from the extras in onCreate.
								bundle.putString("mobile", mobilePhone);
								intent.setClass(PopupPayPwdDetailsActivity.this,
										PasswordKeyBoardBank.class);
								intent.putExtras(bundle);
								startActivity(intent);
							}
						}
					} else {
						if (bundle == null) {
							Utils.promptDialog(PopupPayPwdDetailsActivity.this,
									"您的操作已超时，请重新发起支付！");
						} else {
							// 判断是否为免密账户 0 免密 1非免密
							if ("0".equals(isExemptPwd)) {
								// A password-free account sends empty password and key fields, and
								// the progress dialog shown here is dismissed by PlugPayHandler on
								// success or failure.
								bundle.putString("payPassword", "");
								bundle.putString("keyId", "");
								DownLoadDialog.showMyProgressDialog(
										PopupPayPwdDetailsActivity.this,
										"百合易付");
								GetPlugPayReq(
										getApplicationContext(),
										bundle);
							} else {
								intent.setClass(
										PopupPayPwdDetailsActivity.this,
										PasswordKeyBoard.class);
								intent.putExtras(bundle);
								startActivity(intent);

							}

						}
					}
				}
			}
		});

	}

	// 插件的接口请求
	private AsyncHttpClient client_plugPay = null;

	/**
	 * Receives the reply to GetPlugPayReq; both failure overloads show the same timeout dialog and
	 * dismiss the progress dialog so the popup does not stay blocked.
	 */
	JsonHttpResponseHandler PlugPayHandler = new JsonHttpResponseHandler() {

		@Override
		public void onStart() {
			super.onStart();
			Log.i("info", "onStart");
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			Log.i("onfailure====解析付款详情支付返回报文" + errorResponse,
					throwable.toString());
			Utils.cacelPayDialog(PopupPayPwdDetailsActivity.this,
					"连接超时,请检查您的网络。请查看订单详情!");
			DownLoadDialog.dismissProgressDialog();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
			Utils.cacelPayDialog(PopupPayPwdDetailsActivity.this,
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
			DownLoadDialog.dismissProgressDialog();
			// The reply body arrives encrypted, so it is decrypted into a JSON string before
			// parsing.
			String decryptStr = UXUNMSGEncrypt.getInstance().decrypt(response);// 解密
			Log.i("付款详情支付请求认证返回报文:encryptStr", decryptStr.toString());
			try {

				DownLoadDialog.dismissProgressDialog();

				JSONObject json = new JSONObject(decryptStr);
				// The result is expected under plugPayRspMsg.msgrsp with retcode and retshow; if
				// any key is missing, the JSONException is only printed and no screen or dialog
				// follows.
				JSONObject msgrsp = json.getJSONObject("plugPayRspMsg")
						.getJSONObject("msgrsp");
				String retcode = msgrsp.getString("retcode");
				String retshow = msgrsp.getString("retshow");

				// retshow is stored as paymsg so PayFinishActivity or the keyboard can show the
				// server's message.
				bundle.putString("paymsg", retshow);
				Intent intent = new Intent();
				// This exact message is checked before retcode, so it always gets the
				// password-error dialog whatever code came with it.
				if ("非单一订单不能进行混合积分支付".equals(retshow)) {
					Utils.pwdErrorDialog(PopupPayPwdDetailsActivity.this,
							retshow);
				} else {
					// Result codes map to isSuc for PayFinishActivity: "0000" gives "1" plus a
					// success title, "7000" gives "3", and any code not listed here gives "2".
					if ("0000".equals(retcode)) {
						if (bundle == null) {
							Utils.promptDialog(PopupPayPwdDetailsActivity.this,
									"您的操作已超时，请重新发起支付！");
						} else {
							bundle.putString("isSuc", "1");
							bundle.putString("title", "支付成功");
							intent.putExtras(bundle);
							intent.setClass(PopupPayPwdDetailsActivity.this,
									PayFinishActivity.class);
							startActivity(intent);
						}

					} else if ("0870".equals(retcode)) {

						// Code "0870" sends the user to PasswordKeyBoard with the same bundle, so
						// the payment is retried with a password.
						intent.setClass(PopupPayPwdDetailsActivity.this,
								PasswordKeyBoard.class);
						intent.putExtras(bundle);
						startActivity(intent);

					} else if ("01102".equals(retcode)) {
						Utils.promptDialog(PopupPayPwdDetailsActivity.this,
								retshow);
					} else if ("1030".equals(retcode)) {
						Utils.pwdErrorDialog(PopupPayPwdDetailsActivity.this,
								retshow);
					} else if ("0311".equals(retcode)) {
						// Code "0311" shows a locked-password dialog that receives the bundle so
						// another payment method can be chosen.
						Utils.pwdErrorReturnDialog(PopupPayPwdDetailsActivity.this,
								"您的支付密码已被锁定，您还可以选择其他付款方式！", bundle);
					} else if ("7000".equals(retcode)) {
						if (bundle == null) {
							Utils.promptDialog(PopupPayPwdDetailsActivity.this,
									"您的操作已超时，请重新发起支付！");
						} else {
							bundle.putString("isSuc", "3");
							intent.putExtras(bundle);
							intent.setClass(PopupPayPwdDetailsActivity.this,
									PayFinishActivity.class);
							startActivity(intent);
						}

					} else {
						if (bundle == null) {
							Utils.promptDialog(PopupPayPwdDetailsActivity.this,
									"您的操作已超时，请重新发起支付！");
						} else {
							bundle.putString("isSuc", "2");
							intent.putExtras(bundle);
							intent.setClass(PopupPayPwdDetailsActivity.this,
									PayFinishActivity.class);
							startActivity(intent);
						}

					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * 请求参数封装并发送支付请求
	 * 
	 * @param context
	 *            上下文
	 * @param bundle
	 *            请求参数
	 */
	private void GetPlugPayReq(Context context, Bundle bundle) {

		// The request body is built by GetHeadMsg from the bundle's current keys, including
		// payServiceType and the empty password fields set by the confirm click.
		String body = GetHeadMsg.GetPlugPayReq(
				"plugPayReqMsg", bundle, context).toString();
		try {
			// The client kept in client_plugPay is the one onPause cancels when the popup
			// finishes.
			client_plugPay = AsyncHttpUtils.getHttpClient();
			// The request timeout is 20000 ms; setMaxRetriesAndTimeout then allows one retry with
			// a 10000 ms pause before it.
			client_plugPay.setTimeout(20000);
			// 设置连接次数及超时时间
			client_plugPay.setMaxRetriesAndTimeout(1, 10000);
			// The reply goes to PlugPayHandler, and Common.PAYNUMBERNO names the payment request
			// address.
			AsyncHttpUtils.post(context, body, PlugPayHandler,
					Common.PAYNUMBERNO);// 百合易付支付请求地址
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
