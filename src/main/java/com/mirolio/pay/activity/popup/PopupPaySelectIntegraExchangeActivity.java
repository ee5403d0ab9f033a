/*
 * Lets the user exchange a merchant's points into the app's points at the merchant's scale, given
 * as text like "100:1". onCreate reads a TgBusinessEntity from the intent extras and fills in the
 * logo, name, scale and balance. A TextWatcher recomputes the exchanged amount and the points left
 * on each edit, and schedules a delayed error toast through mHandler. The confirm button runs
 * check(), then either asks for confirmation when the amount is above getMaxPoint() or posts the
 * request straight away. PointChargeHandler decrypts the reply; on retcode 0000 or 1201 it
 * restarts the mode-selection screen and finishes this screen, the list screen and the old mode
 * screen through their static instance fields.
 */
package com.mirolio.pay.activity.popup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mirolio.pay.activity.MResource;
import com.mirolio.pay.common.Common;
import com.mirolio.pay.dncryp.UXUNMSGEncrypt;
import com.mirolio.pay.entity.TgBusinessEntity;
import com.loopj.android.http.AsyncHttpClient;
import com.mirolio.pay.http.AsyncHttpUtils;
import com.mirolio.pay.http.GetHeadMsg;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mirolio.pay.util.Arith;
import com.mirolio.pay.util.DownLoadDialog;
import com.mirolio.pay.util.RoundImageView;
import com.mirolio.pay.util.Utils;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class PopupPaySelectIntegraExchangeActivity extends Activity {

	protected static final String TAG = "PopupPaySelectIntegraExchangeActivity";
	/**
	 * Set in onCreate. The response handler calls finish() on it alongside the other screens'
	 * static instances.
	 */
	public static PopupPaySelectIntegraExchangeActivity instance;
	private Bundle bundle;
	private ImageView cancel_img;// 取消
	private RoundImageView cust_img;// logo
	private TextView custName;// 商户名
	private TextView ratio_tv;// 兑换比例
	private TextView exchange_tv;// 积分兑换
	private TextView balance_tv;// 可用积分
	private TextView hint_tv;// 积分提示文字
	private EditText integral_et;// 积分
	private Button sure_btn;// 确 定
	/**
	 * Taken from the extras key "entityExchange". Its scale, balance, minimum and maximum are
	 * strings, each parsed with Double.parseDouble wherever it is compared.
	 */
	private TgBusinessEntity entity;
	// 积分兑换
	private String integral = "";
	/**
	 * Written only by checkRatio, from the left side of the scale. With "100:1" it becomes 100.
	 */
	private int ratio;// 默认积分与兰银易积分的兑换比例
	/**
	 * The scale split on ':'. Index 0 is the merchant-point side and index 1 the target side;
	 * setDatas reads both, so the scale must contain a colon.
	 */
	private String[] scaleParts = null;// 兑换比例
	/**
	 * Written by check() and read right after it by the confirm button's listener.
	 */
	private boolean checkPassed = false;

	/** 用于定时执行方法 */
	public static Handler mHandler;
	/**
	 * Built in createHandler and posted on mHandler with the TIME delay.
	 */
	Runnable errorToastTask;
	/** 用于定时执行方法 的时间间隔*/
	static final long TIME = 1500;
	/**
	 * Copied into the bundle as "flagType" before each request.
	 */
	private String flagType = "";

	/**
	 * Assigned on each request so that onPause can cancel its requests when the screen closes.
	 */
	private AsyncHttpClient client_pointCharge = null;

	private int errorType = -1;// -1：无错误，0：不是兑换比例的倍数，1：积分余额不足

	/**
	 * 积分兑换回调方法
	 */
	JsonHttpResponseHandler PointChargeHandler = new JsonHttpResponseHandler() {

		public void onStart() {
			super.onStart();
			Log.i("info", "onStart");
		};

		public void onFailure(int statusCode, Header[] headers, java.lang.Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			Log.i("onfailure====解析积分兑换报文返回报文" + errorResponse, throwable.toString());
			Utils.pwdErrorDialog(PopupPaySelectIntegraExchangeActivity.this, "连接超时,请检查您的网络。请查看订单详情!");
			DownLoadDialog.dismissProgressDialog();
		};

		public void onFailure(int statusCode, Header[] headers, java.lang.String responseString, java.lang.Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
			Log.i("info", "onFailure");
			Utils.pwdErrorDialog(PopupPaySelectIntegraExchangeActivity.this, "连接超时,请检查您的网络。请查看订单详情!");
			DownLoadDialog.dismissProgressDialog();
		};

		public void onFinish() {
			super.onFinish();
			System.out.println("========onFinish");
			Log.i("info", "onFinish");
		};

		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			// The reply body is decrypted to a string before it is parsed. Parsing reads
			// unionPointRspMsg.msgrsp.retcode and retshow; a missing key throws JSONException,
			// which is only printed.
			String responseStr = UXUNMSGEncrypt.getInstance().decrypt(response);
			Log.i("TAG", "积分兑换返回报文：" + responseStr);
			JSONObject resultJson;
			Intent intent;
			try {
				// Dismissing the dialog before any parsing keeps a parse error from leaving it on
				// screen.
				DownLoadDialog.dismissProgressDialog();
				resultJson = new JSONObject(responseStr);
				JSONObject unionPointRspMsg = resultJson.getJSONObject("unionPointRspMsg");
				JSONObject msg = unionPointRspMsg.getJSONObject("msgrsp");
				String retcode = msg.getString("retcode");
				String retshow = msg.getString("retshow");
				// 0000 and 1201 leave this screen by the same navigation. Any other code only
				// shows retshow and keeps the screen open so the amount can be edited.
				if ("0000".equals(retcode)) {
					Toast.makeText(getApplicationContext(), "兑换成功", 1000).show();
					// Without the BhLife screen's mark (integralBhLife) the flow came through
					// PopupPaySelectIntegralModeActivity, whose successor is started by it so that it
					// answers the pay-way choice in its place; else the BhLife screen is restarted.
					if (!bundle.getBoolean("integralBhLife")) {
						intent = new Intent(PopupPaySelectIntegraExchangeActivity.this, PopupPaySelectIntegralModeActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
						intent.putExtras(bundle);
						PopupPaySelectIntegralModeActivity.instance.startActivity(intent);
						PopupPaySelectIntegraExchangeListActivity.instance.finish();
						PopupPaySelectIntegraExchangeActivity.instance.finish();
						PopupPaySelectIntegralModeActivity.instance.finish();
					} else {
						PopupPaySelectIntegralModeBhLifeActivity.instance.finish();
						intent = new Intent(PopupPaySelectIntegraExchangeActivity.this, PopupPaySelectIntegralModeBhLifeActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
						PopupPaySelectIntegraExchangeListActivity.instance.finish();
						PopupPaySelectIntegraExchangeActivity.instance.finish();
						PopupPaySelectIntegralModeBhLifeActivity.instance.finish();
					}
				} else if ("1201".equals(retcode)) {
					Utils.ToastCenter(getApplicationContext(), "您所兑换的积分已超过限制，请联系管理员！");
					if (!bundle.getBoolean("integralBhLife")) {
						intent = new Intent(PopupPaySelectIntegraExchangeActivity.this, PopupPaySelectIntegralModeActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
						intent.putExtras(bundle);
						PopupPaySelectIntegralModeActivity.instance.startActivity(intent);
						PopupPaySelectIntegraExchangeListActivity.instance.finish();
						PopupPaySelectIntegraExchangeActivity.instance.finish();
						PopupPaySelectIntegralModeActivity.instance.finish();
					} else {
						PopupPaySelectIntegralModeBhLifeActivity.instance.finish();
						intent = new Intent(PopupPaySelectIntegraExchangeActivity.this, PopupPaySelectIntegralModeBhLifeActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
						PopupPaySelectIntegraExchangeListActivity.instance.finish();
						PopupPaySelectIntegraExchangeActivity.instance.finish();
						PopupPaySelectIntegralModeBhLifeActivity.instance.finish();
					}
				} else {
					Toast.makeText(getApplicationContext(), retshow, 1000).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		};
	};

	/** 创建Handler对象 */
	@SuppressLint("HandlerLeak")
	public void createHandler() {
		// The Handler is created on the UI thread in onCreate, so errorToastTask runs there.
		// handleMessage adds nothing; the Handler is used only for postDelayed and
		// removeCallbacks.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
			}
		};
		// Shows a message chosen by errorType; -1 shows nothing. The task then removes itself.
		errorToastTask = new Runnable() {
			public void run() {
				if (errorType == 0) {
					Utils.showToast(getApplicationContext(), "输入积分必须是" + ratio + "的倍数", Toast.LENGTH_LONG);
				} else if (errorType == 1) {
					Utils.showToast(getApplicationContext(), "积分余额不足！", Toast.LENGTH_LONG);
				}
				// 取消延时方法
				cancelErrorToast();
			}
		};
	}

	/** 取消延时方法 */
	public void cancelErrorToast() {
		// Called before every post, so only the latest bad edit's toast fires. Typing "1", "15"
		// and "150" within 1.5 s shows one toast, 1.5 s after "150". A later valid edit sets
		// errorType to -1 without cancelling, so a pending task then fires silently.
		mHandler.removeCallbacks(errorToastTask);
	}

	/** 启动延时方法 */
	public void postErrorToast() {
		// 1.5秒之后调用updateThread方法
		mHandler.postDelayed(errorToastTask, TIME);
	}

	@Override
	protected void onPause() {
		// Cancelling the pending toast here keeps it from appearing over the next screen.
		super.onPause();
		// 取消延时方法
		cancelErrorToast();
		// 退出时取消所有网络请求
		if (client_pointCharge != null && isFinishing()) {
			// Closing the screen cancels any in-flight exchange request; pausing keeps it.
			System.out.println("========================client_pointCharge退出成功！");
			client_pointCharge.cancelAllRequests(true);
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MResource.getIdByName(getApplicationContext(), "layout", "activity_popup_pay_integral_exchange"));
		// Set before anything else, because the response handler and other screens reach this
		// screen through it.
		instance = this;// 初始化
		Utils.addActivity(this);
		// 创建Handler对象
		createHandler();
		bundle = new Bundle();
		// The new Bundle is replaced at once by the extras bundle. That bundle then gathers
		// uncustId, flagType and pointsAmount, and is forwarded to the next screen on success.
		bundle = getIntent().getExtras();
		entity = (TgBusinessEntity) bundle.getSerializable("entityExchange");
		// Added before any request is built from the bundle.
		bundle.putString("uncustId", entity.getCustId());
		// 初始化控件
		setviews();

		// 添加事件
		setListener();
	}
	/**
	 * 初始化控件
	 */
	private void setviews() {
		// 取消
		cancel_img = (ImageView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "paymentdetails_popupwindow_cancel"));
		cust_img = (RoundImageView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "integral_account_bound_logo_iv0"));// logo标识
		custName = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "integral_account_bound_logo_tv0"));//商户名称
		// 兑换比例
		ratio_tv = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "integral_account_bound_name_edt"));
		//兑换规则显示
		exchange_tv = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "activity_popup_pay_select_ingeral_mode_edit_tv"));
		//可用余额
		balance_tv = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "integral_account_bound_idtype_edt"));
		// 顶部提示文字
		hint_tv = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "integral_account_bound_phone_tv1"));
		// 积分输入框编辑
		integral_et = (EditText) findViewById(MResource.getIdByName(getApplicationContext(), "id", "activity_popup_pay_select_ingeral_mode_edit_et"));
		sure_btn = (Button) findViewById(MResource.getIdByName(getApplicationContext(), "id", "paymentdetails_popupwindow_surepay_btn"));
		// Runs after every findViewById above, so setDatas finds the views filled in.
		setDatas();
	}

	protected void setDatas() {
		Utils.setLogoUrl(instance, entity.getLogo(), cust_img);
		custName.setText(entity.getSimpleName());
		scaleParts = entity.getScale().split(":");
		// With scale "100:1" this shows 100 merchant points against 1 target point.
		ratio_tv.setText(scaleParts[0] + "个" + entity.getSimpleName() + "积分：" + scaleParts[1] + "个兰银易积分");
		balance_tv.setText(entity.getBalance() + entity.getSimpleName()
				+ "积分");
		// 编辑框增加文字改变的监听器
		integral_et.addTextChangedListener(new EditChangedListener());
	}

	private void setListener() {
		cancel_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		/**
		 * 光标获取焦点
		 */
		integral_et.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets the EditText still take the touch for focus and the
				// keyboard.
				integral_et.setCursorVisible(true);
				return false;
			}
		});
		sure_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps that Utils.isFastClick() flags are ignored.
				if (!Utils.isFastClick()) {
					check();
					if (checkPassed) {
						integral = integral_et.getText().toString().trim();
						// The amount is compared with the entity's maximum; with a maximum of
						// 5000, an input of 6000 opens the confirmation dialog instead of sending.
						if (Double.parseDouble(integral) > Double.parseDouble(entity.getMaxPoint())) {
							exchangeDialog(PopupPaySelectIntegraExchangeActivity.instance, "您所兑换的积分已超过限制，将接受人工审核，是否继续操作？");
						} else {
							bundle.putString("flagType", flagType);
							bundle.putString("pointsAmount", integral);
							// 发送报文
							GetPointChargeReqMsg(getApplicationContext(), bundle);
						}
					}
				}
			}
		});
	}

	private void exchangeDialog(Activity activity, String msg) {
		// The positive slot holds "否" with no listener, so it only closes the dialog. The negative
		// slot "是" sends the same request as the direct path.
		Dialog alertDialog = new AlertDialog.Builder(activity).setTitle("温馨提示").setMessage(msg).setPositiveButton("否", null)
				.setNegativeButton("是", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						bundle.putString("flagType", flagType);
						bundle.putString("pointsAmount", integral);
						// 发送报文
						GetPointChargeReqMsg(getApplicationContext(), bundle);
					}
				}).create();
		alertDialog.show();
	}

	/** 校验输入的积分 */
	protected void check() {
		// Checks run in order and the first failure toasts and stops. With scale "100:1", balance
		// 550 and minimum 200: "150" fails the multiple check, "100" fails the minimum, and "300"
		// passes.
		integral = integral_et.getText().toString().trim();
		checkPassed = true;
		if (TextUtils.isEmpty(integral)) {
			Utils.ToastCenter(getApplicationContext(), "积分不能为空！");
			checkPassed = false;
		} else if ("0".equals(integral)) {
			Utils.ToastCenter(getApplicationContext(), "积分不能为0！");
			checkPassed = false;
		} else if (Double.parseDouble(integral) > Double.parseDouble(entity.getBalance())) {
			Utils.ToastCenter(getApplicationContext(), "您的积分余额不足！");
			checkPassed = false;
		} else if (!checkRatio(Double.parseDouble(integral))) {
			Utils.ToastCenter(getApplicationContext(), "输入积分必须是" + ratio + "的倍数");
			checkPassed = false;
		} else if (Double.parseDouble(integral) < Double.parseDouble(entity.getMinPoint())) {
			Utils.ToastCenter(getApplicationContext(), "兑换积分小于最小兑换积分（" + entity.getMinPoint() + "分）");
			checkPassed = false;
		}
	}
	/**
	 * 判断输入积分是否为兑换比例的倍数
	 * 
	 * @param useIg 用户输入积分数
	 * @return 是倍数时返回true
	 */
	private boolean checkRatio(double useIg) {
		// Side effect: this sets the ratio field, which the error toasts in check() and
		// errorToastTask print. It must therefore run before any message that shows ratio.
		ratio = (int) Double.parseDouble(scaleParts[0]);
		// Double remainder: 300 % 100 is 0, so true; 150 % 100 is 50, so false.
		return useIg % ratio == 0;
	}

	
	// 求出最小公积分
	private static double getMinScrore(Double ratio) {
		// Strips trailing factors of ten: 1200 becomes 120, then 12, and 12 is returned.
		while (true) {
			if (ratio % 10 == 0) {
				ratio = ratio / 10;
			} else {
				break;
			}
		}
		return ratio;
	}
	/**
	 * 发送报文
	 * 
	 * @param context
	 * @param bundle
	 */
	private void GetPointChargeReqMsg(Context context, Bundle bundle) {
		// Shown before the request; the callbacks of PointChargeHandler dismiss it.
		DownLoadDialog.showMyProgressDialog(this, "百合易付");
		JSONObject reqMsg = GetHeadMsg.GetPointChargeReqMsg("unionPointReqMsg", bundle, this);
		String body = reqMsg.toString();
		try {
			client_pointCharge = AsyncHttpUtils.getHttpClient();
			// 20000 ms timeout, then one retry with 10000 ms as the retry timeout.
			client_pointCharge.setTimeout(20000);
			client_pointCharge.setMaxRetriesAndTimeout(1, 10000);
			AsyncHttpUtils.post(context, body, PointChargeHandler, Common.POINTCHARGE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	class EditChangedListener implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			String inputText = s.toString();
			// A leading "0" caps the length at 1, so zero can't be extended. Any other start
			// allows up to 12 characters: "0" gets a limit of 1 and "5" gets 12.
			if (!"".equals(inputText) && inputText.length() == 1) {
				if ("0".equals(inputText)) {
					integral_et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1) });
				} else {
					integral_et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(12) });
				}
			} else if (!"".equals(inputText) && String.valueOf(inputText.charAt(0)).equals("0")) {
				integral_et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1) });
			} else {
				integral_et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(12) });
			}
			// An empty field restores the full balance text.
			if ("".equals(inputText) || inputText.length() == 0) {
				balance_tv.setText(entity.getBalance() + entity.getSimpleName() + "积分");
			} else if (!checkRatio(Double.parseDouble(s.toString().trim()))) {
				balance_tv.setText(entity.getBalance() + "积分");
				// errorType is set before the timer is posted, so errorToastTask reads the value
				// from the latest edit when it fires.
				errorType = 0;
				exchange_tv.setText("积分=0兰银易积分");
				cancelErrorToast();
				postErrorToast();
			} 
			else if (Double.parseDouble(s.toString().trim()) <= Double.parseDouble(entity.getBalance())) {
				// 兰银易积分=兑换积分*兰银易积分/兑换积分
				int exchangedPoints = (int) Arith.div(
						Arith.mul(Double.parseDouble(inputText), Double.parseDouble(scaleParts[1])),
						Double.parseDouble(scaleParts[0]));
				exchange_tv.setText("积分=" + exchangedPoints + "兰银易积分");
				int pointsLeft = (int) Arith.sub(Double.parseDouble(entity.getBalance()), Double.parseDouble(inputText));
				balance_tv.setText(pointsLeft + entity.getSimpleName() + "积分");
				errorType = -1;
			} else {
				// Over balance: errorType 1 schedules the shortage toast, and both labels show
				// zero.
				errorType = 1;
				cancelErrorToast();
				postErrorToast();
				exchange_tv.setText("积分=0兰银易积分");
				balance_tv.setText("0积分");
			}
		}
	}
}
