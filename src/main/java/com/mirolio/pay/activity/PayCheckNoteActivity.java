/*
 * Lets the user enter the 6-digit SMS code for a card payment and submit it, or ask for a new
 * code. The intent extras are kept in one Bundle that every request builder receives and that is
 * forwarded to PayFinishActivity, so keys added here (msgCode, operate, reqWay, seqid, seqToken,
 * isSuc, paymsg) travel with the order data. Submit chooses the member-bind request or the payment
 * request from checkMemberAndBind and loginFlag. Each JSON handler decrypts the reply, maps its
 * retcode to isSuc and opens the result screen. A 60-second TimeCount keeps the resend button
 * disabled, and onPause cancels the clients' requests when the activity is finishing.
 */
package com.mirolio.pay.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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
 * 
 * @ClassName: PayCheckNoteActivity
 * @Description: 短信验证码校验界面
 */
public class PayCheckNoteActivity extends Activity {
	/**
	 * Order amount from the totalFee extra, shown on screen with a 元 suffix.
	 */
	private String priceStr;
	// 银行名称
	private String bankNameStr;
	private TimeCount time;// 计时器
	/**
	 * Set true in onCreate and on every resend; while true, submit and back both cancel the
	 * running countdown.
	 */
	private boolean timeFlag;
	private EditText codeEdt;
	private Button getCodeBtn;
	/**
	 * Holds the intent extras and is the same object passed to every request builder and forwarded
	 * to PayFinishActivity, so anything put into it builds up across submits and resends.
	 */
	private Bundle bundle;
	private String paypass;
	/**
	 * Status string from the previous screen; together with loginFlag it decides whether submit
	 * calls the member-bind endpoint or the payment endpoint.
	 */
	private String checkMemberAndBind;
	private boolean  loginFlag;

	/**
	 * Kept in fields so onPause can cancel their requests; each stays null until its request is
	 * first made.
	 */
	private AsyncHttpClient client_memberBind;
	private AsyncHttpClient client_plugPay;
	private AsyncHttpClient client_quickPaySendCode = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MResource.getIdByName(this, "layout",
				"pay_activity_note_pay"));
		Utils.addActivity(this);
		bundle = new Bundle();
		// The new Bundle is replaced at once by the intent extras, so the activity works on the
		// extras object itself and needs the previous screen to pass extras.
		bundle = this.getIntent().getExtras();
		timeFlag = true;
		// A code has already been sent before this screen opens, so the 60-second countdown starts
		// at once with a 1-second tick. The resend button stays disabled until the countdown
		// finishes or a submit stops it.
		time = new TimeCount(60000, 1000);
		time.start();// 获取验证码后开始的启动计时器
		priceStr = bundle.getString("totalFee");
		bankNameStr = bundle.getString("bankName");
		loginFlag=bundle.getBoolean("loginFlag");
		checkMemberAndBind=bundle.getString("checkMemberAndBind");
		// 返回
		LinearLayout goback = (LinearLayout) findViewById(MResource
				.getIdByName(getApplicationContext(), "id",
						"pay_self_goback_lay"));
		// 标题
		TextView titletv = (TextView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id", "pay_self_title_name_tx"));
		titletv.setText(MResource.getIdByName(getApplicationContext(),
				"string", "pay_check_note_title_msg"));
		// 验证码
		codeEdt = (EditText) findViewById(MResource.getIdByName(this, "id",
				"pay_input_code_edt"));
		// 提交
		Button btn_ok = (Button) findViewById(MResource.getIdByName(this, "id",
				"pay_self_pay_ok"));
		// 重新获取验证码
		getCodeBtn = (Button) findViewById(MResource.getIdByName(this, "id",
				"pay_self_pay_code"));
		// 支付金额
		TextView msgPrice = (TextView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id", "pa_input_code_price"));
		msgPrice.setText(priceStr + "元");
		// 银行名称
		TextView bankTv = (TextView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id", "pay_input_code_bankname"));
		bankTv.setText(bankNameStr);

		goback.setOnClickListener(PayOnClick);
		getCodeBtn.setOnClickListener(PayOnClick);
		btn_ok.setOnClickListener(PayOnClick);

	}

	@Override
	protected void onPause() {
		super.onPause();
		// isFinishing() limits cancellation to a real exit, so a pause caused by a window on top
		// leaves requests running and their callbacks can still open the result screen.
		if (client_memberBind != null && isFinishing()) {
			System.out.println("========================client_memberBind退出成功！");
			client_memberBind.cancelAllRequests(true);
		}
		if (client_plugPay != null && isFinishing()) {
			System.out.println("========================client_plugPay退出成功！");
			client_plugPay.cancelAllRequests(true);
		}
		if (client_quickPaySendCode != null && isFinishing()) {
			System.out.println("========================client_quickPaySendCode退出成功！");
			client_quickPaySendCode.cancelAllRequests(true);
		}
	}

	/**
	 * One listener serves all three clickable views, which are told apart by resource ids looked
	 * up by name on each click.
	 */
	View.OnClickListener PayOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == MResource.getIdByName(getApplicationContext(),
					"id", "pay_self_pay_ok")) {
				// Utils.isFastClick filters a rapid double tap so the code is not submitted twice.
				if (!Utils.isFastClick()) {
					if (timeFlag) {
						// Cancelling stops further ticks, and calling onFinish by hand resets the
						// resend button to its idle label and makes it clickable, so the user can
						// ask for a new code if this submit fails.
						time.cancel();
						time.onFinish();
					}
					// 验证码
					String code = codeEdt.getText().toString();
					// Empty input is checked first, then length; for example "12345" shows the
					// format toast and no request is sent.
					if (TextUtils.isEmpty(code)) {
						Utils.ToastCenter(
								getApplicationContext(),
								getString(MResource.getIdByName(
										getApplicationContext(), "string",
										"pay_input_code_null")));
					} else if (code.length() != 6) {
						Utils.ToastCenter(getApplicationContext(),
								"短信验证码格式不正确！");
					} else {
						// 短信验证码
						bundle.putString("msgCode", code.toString().trim());
						// 根据会员与绑卡状态选择注册绑卡接口或支付接口
						if("9997".equals(checkMemberAndBind)||("9100".equals(checkMemberAndBind)&&loginFlag==true)||("9200".equals(checkMemberAndBind)&&loginFlag==true)||("9300".equals(checkMemberAndBind)&&loginFlag==true)){
							// The progress dialog stays up until the matching handler dismisses it
							// on success or failure.
							DownLoadDialog.showMyProgressDialog(
									PayCheckNoteActivity.this, "百合易付");
							// 注册会员绑卡
							GetregisterNewMember(
									getApplicationContext(),
									bundle);
						}else{
							DownLoadDialog.showMyProgressDialog(
									PayCheckNoteActivity.this, "百合易付");
							GetGoPayHttp(getApplicationContext(),
									bundle);
						}
				
					}

				}

			} else if (v.getId() == MResource.getIdByName(
					getApplicationContext(), "id", "pay_self_goback_lay")) {
				// Only stops the timer and closes the screen; a request already sent is cancelled
				// by onPause because the activity is then finishing.
				if (timeFlag) {
					time.cancel();
				}
				PayCheckNoteActivity.this.finish();
			} else if (v.getId() == MResource.getIdByName(
					getApplicationContext(), "id", "pay_self_pay_code")) {
				// Restarts the 60-second lockout before the new code is requested.
				timeFlag = true;
				time = new TimeCount(60000, 1000);
				time.start();// 重新获取验证码后开始的启动计时器
				// operate and reqWay are written into the shared bundle for GetSendCodeAgainReqMsg
				// and stay there for later request builders too.
				bundle.putString("operate", "");
				bundle.putString("reqWay", "0");
				GetSendCodeHttp(PayCheckNoteActivity.this);

			}

		}
	};

	/*************************** 交易 *********************************/
	/**
	 * 调用会员注册绑卡接口
	 * 
	 * @param context
	 * @param params
	 *            请求参数
	 */
	private void GetregisterNewMember(Context context, Bundle params) {
		// The body is built from the whole bundle, which at this point holds msgCode and any seqid
		// or seqToken saved from a resend.
		String body = GetHeadMsg.GetregisterNewMember("memberBindReqMsg",
				params, PayCheckNoteActivity.this).toString();
		try {
			// 注册绑卡接口
			client_memberBind = AsyncHttpUtils.getHttpClient();
			// The client from AsyncHttpUtils.getHttpClient() gets a 20-second timeout and one
			// retry after a 10-second wait; the post itself goes through AsyncHttpUtils.post with
			// the handler and the endpoint constant.
			client_memberBind.setTimeout(20000);// 超时
			client_memberBind.setMaxRetriesAndTimeout(1, 10000);
			AsyncHttpUtils.post(context, body, RegisterNewMemberHandler,
					Common.MEMBERREGSANDBIND);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 会员注册绑卡
	JsonHttpResponseHandler RegisterNewMemberHandler = new JsonHttpResponseHandler() {
		@Override
		public void onStart() {
			super.onStart();
			Log.i("info", "onStart");
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			Log.i("onfailure====解析会员注册返回报文" + errorResponse,
					throwable.toString());
			Utils.cacelPayDialog(PayCheckNoteActivity.this, "连接超时,支付产生异常。请查看订单详情!");
			DownLoadDialog.dismissProgressDialog();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
			Utils.cacelPayDialog(PayCheckNoteActivity.this, "连接超时,支付产生异常。请查看订单详情!");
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
			String decryptStr = null;
			// The reply arrives encrypted inside a JSON object; decrypt yields the JSON text
			// parsed below.
			decryptStr = UXUNMSGEncrypt.getInstance().decrypt(response);
			Log.i("付款详情支付请求认证返回报文:encryptStr", decryptStr.toString());
			try {
				DownLoadDialog.dismissProgressDialog();
				// The dialog is dismissed before parsing so it closes even on bad data; a missing
				// memberBindRspMsg, msgrsp, retcode or retshow throws JSONException, which is only
				// printed and leaves the user on this screen.
				JSONObject json = new JSONObject(decryptStr);
				JSONObject rspMsg = json.getJSONObject("memberBindRspMsg");
				JSONObject msgrsp = rspMsg.getJSONObject("msgrsp");

				String retcode = msgrsp.getString("retcode");
				String retshow = msgrsp.getString("retshow");
				Intent intent = new Intent();
				// Maps retcode to the isSuc value PayFinishActivity reads: 0000 gives 1, 7000
				// gives 3, and any other value, e.g. 1001, gives 2.
				if ("0000".equals(retcode)) {
					bundle.putString("isSuc", "1");// 支付结果成功
				} else if ("7000".equals(retcode)) {
					bundle.putString("isSuc", "3");// 支付结果取消
				} else {
					bundle.putString("isSuc", "2");// 其他支付结果失败
				}

				if (null == bundle) {
					Utils.promptDialog(PayCheckNoteActivity.this,
							"您的操作已超时，请重新发起支付！");
				} else {
					// retshow becomes paymsg, the text shown on the result screen; the whole
					// bundle, amount and order fields included, goes with the intent.
					bundle.putString("paymsg", retshow);
					intent.putExtras(bundle);
					intent.setClass(PayCheckNoteActivity.this,
							PayFinishActivity.class);
					startActivity(intent);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};


	/**
	 * Builds the payment request from the same bundle and posts it to the payment endpoint;
	 * CheckCardHandler treats the reply the same way as the bind path.
	 */
	private void GetGoPayHttp(Context context, Bundle params) {
		String body = GetHeadMsg
				.GetCheckCardReqMsg("plugPayReqMsg", params,
						PayCheckNoteActivity.this).toString();
		try {
			// 支付接口
			client_plugPay = AsyncHttpUtils.getHttpClient();
			client_plugPay.setTimeout(20000);// 超时
			client_plugPay.setMaxRetriesAndTimeout(1, 10000);
			AsyncHttpUtils.post(context, body, CheckCardHandler,
					Common.PAYNUMBERNO);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 银行卡支付
	JsonHttpResponseHandler CheckCardHandler = new JsonHttpResponseHandler() {
		@Override
		public void onStart() {
			super.onStart();
			Log.i("info", "onStart");
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			Log.i("onfailure====解析银行卡支付返回报文" + errorResponse,
					throwable.toString());
			Utils.SocketErrorClossDialog(PayCheckNoteActivity.this,
					"连接超时,支付产生异常。请查看订单详情!");
			DownLoadDialog.dismissProgressDialog();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
			Utils.SocketErrorClossDialog(PayCheckNoteActivity.this,
					"连接超时,支付产生异常。请查看订单详情!");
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
			String decryptStr = null;
			decryptStr = UXUNMSGEncrypt.getInstance().decrypt(response);
			Log.i("检查银行卡是否正常返回报文:encryptStr", decryptStr.toString());
			try {
				DownLoadDialog.dismissProgressDialog();
				JSONObject json = new JSONObject(decryptStr);
				JSONObject rspMsg = json.getJSONObject("plugPayRspMsg");
				JSONObject msgrsp = rspMsg.getJSONObject("msgrsp");

				String retcode = msgrsp.getString("retcode");
				String retshow = msgrsp.getString("retshow");
				Intent intent = new Intent();
				// Same mapping as the bind path: 0000 to 1, 7000 to 3, anything else to 2.
				if ("0000".equals(retcode)) {
					bundle.putString("isSuc", "1");// 支付结果成功
				} else if ("7000".equals(retcode)) {
					bundle.putString("isSuc", "3");// 支付结果取消
				} else {
					bundle.putString("isSuc", "2");// 其他支付结果失败
				}

				if (null == bundle) {
					Utils.promptDialog(PayCheckNoteActivity.this,
							"您的操作已超时，请重新发起支付！");
				} else {
					bundle.putString("paymsg", retshow);
					intent.putExtras(bundle);
					intent.setClass(PayCheckNoteActivity.this,
							PayFinishActivity.class);
					startActivity(intent);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The back key stops the timer and finishes the activity, then still passes the event on
		// to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (timeFlag) {
				time.cancel();
			}
			PayCheckNoteActivity.this.finish();
		}

		return super.onKeyDown(keyCode, event);
	}

	// 银行卡重发短信
	private void GetSendCodeHttp(Context context) {
		// The progress dialog shows before the request message is built, and it is closed in the
		// success or failure callbacks.
		DownLoadDialog.showMyProgressDialog(this, "百合易付");
		// Built from the shared bundle after the click handler has set operate and reqWay.
		String body = GetHeadMsg.GetSendCodeAgainReqMsg(
				"quickPaySendCodeReqMsg", bundle, PayCheckNoteActivity.this)
				.toString();
		try {
			// 重新发送短信
			client_quickPaySendCode = AsyncHttpUtils.getHttpClient();
			client_quickPaySendCode.setTimeout(20000);// 超时
			client_quickPaySendCode.setMaxRetriesAndTimeout(1, 10000);
			AsyncHttpUtils
					.post(context, body, SendCodeHandler, Common.SENDCODENO);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// 获取验证码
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
			Log.i("onfailure====解析获取验证码返回报文" + errorResponse,
					throwable.toString());
			Utils.ErrorClossDialog(PayCheckNoteActivity.this,
					"连接超时\n请检查您的网络。");
			DownLoadDialog.dismissProgressDialog();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
			Log.i("info", "onFailure");
			Utils.ErrorClossDialog(PayCheckNoteActivity.this,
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
			// Dismissed before decrypting, so a parse error leaves no dialog open.
			DownLoadDialog.dismissProgressDialog();
			String decryptStr = null;
			decryptStr = UXUNMSGEncrypt.getInstance().decrypt(response);
			Log.i("付款详情支付请求认证返回报文:encryptStr", decryptStr.toString());
			try {
				JSONObject json = new JSONObject(decryptStr);
				JSONObject rspMsg = json
						.getJSONObject("quickPaySendCodeRspMsg");
				JSONObject msgrsp = rspMsg.getJSONObject("msgrsp");
				String retcode = msgrsp.getString("retcode");
				String retshow = msgrsp.getString("retshow");
				// seqToken is saved only when seqid is present; both replace earlier values in the
				// bundle, so the next request builder receives the newest ones.
				if (!msgrsp.isNull("seqid")) {
					String seqid = msgrsp.getString("seqid");
					bundle.putString("seqid", seqid);
					if (!msgrsp.isNull("seqToken")) {
						String seqToken = msgrsp.getString("seqToken");
						bundle.putString("seqToken", seqToken);
					}
				}

				// A non-success retcode only shows retshow as a toast; the countdown started by
				// the click keeps running.
				if (!"0000".equals(retcode)) {
					Toast.makeText(getApplicationContext(), retshow, 1000)
							.show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
/*************************** 处理倒数记时器 开始 *********************************/
	
	// 倒数计时器
	class TimeCount extends CountDownTimer {

		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);

		}

		@Override
		public void onFinish() {
			// 获取验证码
			getCodeBtn.setText(MResource.getIdByName(getApplicationContext(),
					"string", "pay_get_code_btn"));
			getCodeBtn.setTextColor(Color.BLACK);
			getCodeBtn.setBackgroundResource(MResource.getIdByName(
					getApplicationContext(), "drawable",
					"pay_activity_note_btn_shape"));
			// The resend button becomes clickable again only here, when the countdown ends or a
			// submit stops it.
			getCodeBtn.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates, so 59400 ms left shows 剩余59秒.
			getCodeBtn.setText("剩余" + millisUntilFinished / 1000 + "秒");
			getCodeBtn.setTextColor(Color.BLACK);
			getCodeBtn.setBackgroundResource(MResource.getIdByName(
					getApplicationContext(), "drawable",
					"pay_activity_note_btn_shape"));
			getCodeBtn.setClickable(false);

		}

	}
	
/*************************** 处理倒数记时器 结束 *********************************/
}
