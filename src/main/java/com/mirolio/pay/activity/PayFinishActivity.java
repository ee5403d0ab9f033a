/*
 * Shows the payment outcome that PayCheckNoteActivity put in the intent extras and hands it back
 * to the caller. onCreate turns isSuc into the result string success, fail or cancel; init fills
 * the views and starts a 10-second MyCount. returnResult passes result to
 * PayCashierDeskActivity.mCallback and calls Utils.exitActivity. The finish button, the back key
 * and the end of the countdown all lead to returnResult, while the title-bar back goes through
 * Utils.exitPayDialog.
 */
package com.mirolio.pay.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirolio.pay.util.Utils;

/**
 * @ClassName: PayFinishActivity
 * @Description: 支付完成界面显示
 */
public class PayFinishActivity extends Activity implements View.OnClickListener {
	private String priceStr;
	// 支付结果状态
	private String isSuc;
	private Bundle bundle;
	private String title, result;
	private String orderNo;
	private String payMsg;
	private MyCount mc;
	private TextView countTv;
	/**
	 * Set true by every tick and false by onFinish, so the exit paths know whether the timer still
	 * needs cancelling.
	 */
	private boolean counting = false; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MResource.getIdByName(getApplicationContext(), "layout",
				"pay_activity_pay_finish"));
		Utils.addActivity(this);
		bundle = this.getIntent().getExtras();
		// isSuc "1", "2" and "3" give success, fail and cancel; any other value or a missing key
		// leaves result null, and that null is what the callback receives.
		isSuc = bundle.getString("isSuc");
		title = "百合易付";
		if("1".equals(isSuc)){
			result="success";
		}else if("2".equals(isSuc)){
			result="fail";
		}else if("3".equals(isSuc)){
			result="cancel";
		}
		payMsg = bundle.getString("paymsg");
		orderNo = bundle.getString("outTradeNo");
		priceStr = bundle.getString("totalFee");
		init();
	}

	/**
	 * @Description: 初始化显示
	 */
	private void init() {
		LinearLayout paySuc = (LinearLayout) findViewById(MResource
				.getIdByName(getApplicationContext(), "id",
						"self_pay_result_suc_linlay"));
		LinearLayout payMsgSuc = (LinearLayout) findViewById(MResource
				.getIdByName(getApplicationContext(), "id",
						"self_pay_result_suc_msg_linlay"));
		LinearLayout payError = (LinearLayout) findViewById(MResource
				.getIdByName(getApplicationContext(), "id",
						"self_pay_result_error_linlay"));
		LinearLayout payMsgError = (LinearLayout) findViewById(MResource
				.getIdByName(getApplicationContext(), "id",
						"self_pay_result_error_msg_linlay"));
		// 显示上下两个LinearLayout布局。
		if (isSuc.equals("1")) {
			paySuc.setVisibility(View.VISIBLE);
			payMsgSuc.setVisibility(View.VISIBLE);
		} else {
			payError.setVisibility(View.VISIBLE);
			payMsgError.setVisibility(View.VISIBLE);
		}
		// 支付金额
		TextView msgPrice = (TextView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id", "pay_finish_price"));
		msgPrice.setText(priceStr + "元");
		// 支付结果信息
		TextView msgError = (TextView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id", "pay_finish_error_msg"));
		msgError.setText(payMsg);
		// 订单号
		TextView orderNotv = (TextView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id", "pay_finish_ordernotv"));
		orderNotv.setText(orderNo);

		// 自动返回显示
		countTv = (TextView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id", "self_suc_countdown_tv"));
		// 返回
		LinearLayout goback = (LinearLayout) findViewById(MResource
				.getIdByName(getApplicationContext(), "id",
						"pay_self_goback_lay"));
		goback.setOnClickListener(this);
		// 完成并返回
		Button goHome = (Button) findViewById(MResource.getIdByName(
				getApplicationContext(), "id", "self_pay_go_main_btn"));
		goHome.setOnClickListener(this);
		// 标题
		TextView titletv = (TextView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id", "pay_self_title_name_tx"));
		titletv.setText(title);
		// 启动计时器
		mc = new MyCount(10000, 1000);
		mc.start();

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == MResource.getIdByName(getApplicationContext(), "id",
				"pay_self_goback_lay")) {
			// Unlike the finish button this does not stop the countdown, so it can still end and
			// call returnResult while the dialog is open.
			Utils.exitPayDialog(PayFinishActivity.this, "是否退出？",result);
		} else if (v.getId() == MResource.getIdByName(getApplicationContext(),
				"id", "self_pay_go_main_btn")) {
			if (!Utils.isFastClick()) {
				// counting is true only after the first tick and before the countdown finishes. The
				// timer is cancelled only while it is running, so a manual exit does not trigger a
				// second callback when the countdown would have ended.
				if (counting) {
					mc.cancel();
				}
				// 调用回调接口
				returnResult();
			}

		}
	}

	// 重写物理键盘返回功能
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (counting) {
					mc.cancel();
				}
				// 调用回调接口
				returnResult();
			}
			return super.onKeyDown(keyCode, event);
		}
		
		
		// 通过回调接口结果
		private void returnResult() {
			// mCallback is a static field of the cashier activity read at call time, so it must be
			// set before this screen returns.
			PayCashierDeskActivity.mCallback.payResult(result);
			Utils.exitActivity();
		}
		
		// 自动返回计时器
		class MyCount extends CountDownTimer {
			public MyCount(long millisInFuture, long countDownInterval) {
				super(millisInFuture, countDownInterval);
			}

			// 计时完毕
			@Override
			public void onFinish() {
				// 计时完毕时触发
				counting = false;
				// 调用回调接口
				returnResult();
			}

			// 计时过程显示
			@Override
			public void onTick(long millisUntilFinished) {
				// 计时过程显示
				counting = true;
				// For example 9600 ms left shows 在9秒后自动返回.
				countTv.setText("在" + millisUntilFinished / 1000 + "秒后自动返回");
			}
		}
		/*************************** 处理倒数记时器 结束 *********************************/	
}
