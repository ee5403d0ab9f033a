/*
 * Shows the order, the payment methods the merchant has enabled and the bound cards, then sends
 * each tap to a payment screen. The extras bundle read in onCreate is the only state here: onClick
 * and memberPay write jfIntent and loginFlag into it, and startPay forwards the whole bundle. The
 * next screen therefore sees the member-check data plus these keys. Leaving through the title
 * bar's back area or the Back key reports "cancel" and closes only this screen.
 */
package com.mirolio.pay.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirolio.pay.activity.popup.PopupCheckpwdKeyBoardActivity;
import com.mirolio.pay.activity.popup.PopupLoginKeyBoardActivity;
import com.mirolio.pay.activity.popup.PopupPayPwdDetailsActivity;
import com.mirolio.pay.activity.popup.PopupSelectorPayWayActivity;
import com.mirolio.pay.common.Common;
import com.mirolio.pay.entity.BankCardEntity;
import com.mirolio.pay.util.Utils;

/**
 * 收银台：显示订单（金额、订单号、商品）、商户开通的支付方式和已绑定的银行卡，
 * 按会员检测的结果进入各支付流程。CheckMember打开它，bundle里是会员检测的结果。
 */
public class PayCashierDeskActivity extends Activity implements View.OnClickListener {

	/**
	 * 支付结果回调，由宿主在new CheckMember之前设置。结果："success"、"fail"、"cancel"、
	 * "bing"、页面给出的字符串，或null（结果未知）；可能在任意线程调用。
	 */
	public static PayCallback mCallback;

	public interface PayCallback {
		void payResult(String result);
	}

	/**
	 * The same object is changed by every tap, so a key added for one tap stays in it for later
	 * taps.
	 */
	private Bundle bundle;
	private boolean touristFlag;// true游客，false会员
	private String checkMemberAndBind;// 游客的会员检测返回码

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before init looks up its views, or findViewById would return
		// null.
		setContentView(MResource.getIdByName(getApplicationContext(), "layout",
				"pay_activity_cashier_desk"));
		// Registering here lets Utils.exitActivity finish this screen together with the rest of
		// the payment flow.
		Utils.addActivity(this);
		bundle = getIntent().getExtras();
		touristFlag = bundle.getBoolean("touristFlag");
		checkMemberAndBind = bundle.getString("checkMemberAndBind");
		init();
	}

	private void init() {
		TextView title = (TextView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id", "pay_self_title_name_tx"));
		title.setText("收银台");
		findViewById(MResource.getIdByName(getApplicationContext(), "id",
				"pay_self_goback_lay")).setOnClickListener(this);
		// 订单
		setText("pay_desk_amount_tv", bundle.getString("totalFee") + "元");
		setText("pay_desk_orderno_tv", bundle.getString("outTradeNo"));
		setText("pay_desk_goods_tv", bundle.getString("bodyStr"));
		// 支付方式：本行借记卡、账户余额（会员）、积分
		showWay("pay_desk_card_lay", bundle.getBoolean("cardFleg"));
		showWay("pay_desk_balance_lay", bundle.getBoolean("balanceFleg"));
		showWay("pay_desk_points_lay", bundle.getBoolean("integralFleg"));
		if (bundle.getString("balanceAvailable") != null) {
			setText("pay_desk_balance_tv", "可用余额" + bundle.getString("balanceAvailable") + "元");
		}
		if (bundle.getString("pointAvailable") != null) {
			setText("pay_desk_points_tv", "可用积分" + bundle.getString("pointAvailable"));
		}
		// 已绑定的银行卡
		LinearLayout cardsLay = (LinearLayout) findViewById(MResource.getIdByName(
				getApplicationContext(), "id", "pay_desk_cards_lay"));
		// When Common.list is null no rows are added, and the empty section is hidden below.
		if (Common.list != null) {
			for (BankCardEntity card : Common.list) {
				// Inflating with the parent but attachToRoot false applies the row's layout
				// params, and the row is added only once by addView.
				TextView cardTv = (TextView) getLayoutInflater().inflate(MResource.getIdByName(
						getApplicationContext(), "layout", "pay_desk_card_item"), cardsLay, false);
				// Example: bank "Bank", card name "Card" and an account ending 5678 show as "Bank
				// Card(尾号5678)".
				cardTv.setText(card.getBankName() + "  " + card.getCardName() + "("
						+ Utils.getBankCard(card.getAccountno()) + ")");
				cardsLay.addView(cardTv);
			}
		}
		// The heading is hidden along with an empty card list, so the page shows no empty section.
		if (cardsLay.getChildCount() == 0) {
			cardsLay.setVisibility(View.GONE);
			findViewById(MResource.getIdByName(getApplicationContext(), "id",
					"pay_desk_cards_title")).setVisibility(View.GONE);
		}
	}

	private void setText(String id, String text) {
		((TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", id)))
				.setText(text);
	}

	private void showWay(String id, boolean open) {
		View way = findViewById(MResource.getIdByName(getApplicationContext(), "id", id));
		way.setVisibility(open ? View.VISIBLE : View.GONE);
		// The listener is set whether the way is shown or not; a GONE view receives no clicks.
		way.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Each branch looks up the ID by name again and compares it with the clicked view's ID.
		if (id == MResource.getIdByName(getApplicationContext(), "id", "pay_self_goback_lay")) {
			cancelPay();
		} else if (id == MResource.getIdByName(getApplicationContext(), "id", "pay_desk_card_lay")) {
			// 本行借记卡支付；游客未登录（loginFlag true）时按返回码走注册绑卡
			bundle.putString("jfIntent", "0");
			// For the debit-card way the tourist flag is passed on as loginFlag, so a member gets
			// false.
			bundle.putBoolean("loginFlag", touristFlag);
			startPay(LzBankPayActivity.class);
		} else if (id == MResource.getIdByName(getApplicationContext(), "id", "pay_desk_balance_lay")) {
			memberPay("0");
		} else if (id == MResource.getIdByName(getApplicationContext(), "id", "pay_desk_points_lay")) {
			memberPay("1");
		}
	}

	/**
	 * 会员支付，jfIntent "0"现金，其他为积分。游客先验证：9100/9200/9300校验登录或支付密码，
	 * 其他返回码登录会员；会员直接进入支付详情（有默认支付方式时）或选择支付方式。
	 */
	private void memberPay(String jfIntent) {
		bundle.putString("jfIntent", jfIntent);
		if (touristFlag) {
			// Example: a tourist whose check code is "9200" goes to the password check; a null
			// code or any other code goes to login.
			if ("9100".equals(checkMemberAndBind) || "9200".equals(checkMemberAndBind)
					|| "9300".equals(checkMemberAndBind)) {
				startPay(PopupCheckpwdKeyBoardActivity.class);
			} else {
				startPay(PopupLoginKeyBoardActivity.class);
			}
		} else {
			// Members are marked as already logged in before either screen opens.
			bundle.putBoolean("loginFlag", false);
			// Example: a member with flag "0" paying cash (jfIntent "0") opens the payment details
			// directly; points ("1") always open the selector, whatever the flag is.
			if ("0".equals(bundle.getString("flag")) && "0".equals(jfIntent)) {
				startPay(PopupPayPwdDetailsActivity.class);
			} else {
				startPay(PopupSelectorPayWayActivity.class);
			}
		}
	}

	private void startPay(Class<?> screen) {
		Intent intent = new Intent(this, screen);
		intent.putExtras(bundle);
		// The desk is not finished, so coming back from the opened screen shows it again, with the
		// bundle as changed here.
		startActivity(intent);
	}

	// 离开收银台：回调"cancel"
	private void cancelPay() {
		PayCashierDeskActivity.mCallback.payResult("cancel");
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			cancelPay();
			// Returning true consumes the key, so Back is handled only by cancelPay.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
