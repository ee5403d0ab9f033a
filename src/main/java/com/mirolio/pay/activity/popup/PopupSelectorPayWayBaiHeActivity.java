/*
 * Shows a payment-method picker for one order, offering either the account balance through a
 * checkbox or one of the member's bank cards through a list adapter, plus a row that opens the
 * add-card screen. onCreate reads the order and availability values from the launching Intent's
 * extras, then setViews fills the views and setListener wires the clicks; totalFee and
 * balanceAvailable must hold numeric text or parsing throws. The adapter reports card selection
 * back through mHandler. The balance listener and the handler each clear the other choice, so
 * balanceChecked and cardChecked do not stay true together. Confirming writes the choice into the
 * bundle and returns it as the activity result.
 */
package com.mirolio.pay.activity.popup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.mirolio.pay.activity.MResource;
import com.mirolio.pay.adapter.SelecterAddBankCardBaiHeAdapterPopup;
import com.mirolio.pay.common.Common;
import com.mirolio.pay.entity.BankCardEntity;
import com.mirolio.pay.entity.IntegralConvertSelectEntitiy;
import com.loopj.android.http.AsyncHttpClient;
import com.mirolio.pay.util.AddBankcardCallback;
import com.mirolio.pay.util.Arith;
import com.mirolio.pay.util.MyListView;
import com.mirolio.pay.util.Utils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PopupSelectorPayWayBaiHeActivity extends Activity {
	private Bundle bundle;
	private ScrollView sv;
	private RelativeLayout rl;
	private ImageView cancel_img;
	private SelecterAddBankCardBaiHeAdapterPopup adapter;
	private MyListView cardLv;
	private RelativeLayout integralRl;
	private TextView newCard;
	private TextView b_tv;
	private TextView balance_tv;
	private LinearLayout balance_hint_ll;
	private TextView balance_hint_tv;
	private LinearLayout integral_Rl;
	private LinearLayout account_Rl;
	private TextView orderMsg_tv;
	private TextView orderSum_tv;
	private CheckBox balance_cb;
	private Button sureBtn;
	private EditText passPwdEt;
	private RelativeLayout payTypeRl;
	private RelativeLayout popup_Rl;
	private RelativeLayout payWay_Rl;
	/**
	 * The current selection; sureBtn reads these flags to decide between balance payment, card
	 * payment or a prompt to choose.
	 */
	private boolean balanceChecked = false;
	private boolean pointsChecked = false;
	private boolean cardChecked = false;
	private boolean sflag = false;
	private boolean pointsClickable = true;
	private String balance;
	private NumberFormat nf;
	private double ratio;
	private double orderSum;
	private ArrayList<BankCardEntity> list = null;
	/**
	 * Scratch list rebuilt for each handler message and emptied again before the message is done.
	 */
	List<Integer> uncheckedPositions = new ArrayList<Integer>();
	private List<Object> mlist = new ArrayList<Object>();
	/**
	 * Public and static, so they outlive this instance; isSelected is rebuilt with one false entry
	 * per card index each time the card list is set or a card choice is dropped.
	 */
	public static List beSelectedData = new ArrayList();
	public static Map<Integer, Boolean> isSelected;
	/**
	 * Set to 1 here once a card has been added through the add-card screen.
	 */
	public static int isIntTag = 0;
	private boolean isCheckFlag = true;
	private boolean isCheckPointFlag = true;
	private BankCardEntity entity;
	private static int str = 0;
	/**
	 * Static reference to the most recently created instance, set in onCreate.
	 */
	public static PopupSelectorPayWayBaiHeActivity instance;
	private AlertDialog dlg;
	private boolean checkFlag = false;
	/**
	 * The card sent on confirm; it changes only when the adapter reports a checked card.
	 */
	private BankCardEntity checkedCard = null;
	private AsyncHttpClient client_plugPay = null;
	private LinearLayout lzIntegralLl;// 爱心币Layout
	private TextView lzIntegralTv;// 爱心币Text
	private TextView lzIntegraNumlTv;// 爱心币Num
	private IntegralConvertSelectEntitiy lzEntity;
	private IntegralConvertSelectEntitiy oEntity;
	private boolean lzflag = false;// 爱心币开关(积分转bank)
	private boolean oflag = false;// 惠豆开关(积分转bank)
	private LinearLayout oIntegralLl;// 惠豆Layout
	private TextView oIntegralTv;// 惠豆Text
	private TextView oIntegraNumlTv;// 惠豆Num

	private String lzIntegralNum = "0";// 爱心币积分数量
	private String otIntegralNum = "0";// 惠豆积分数量

	private String lzMoney = "0.00";// 爱心币换算出来的钱(传给下一层)
	private String oMoney = "0.00";// 惠豆换算出来的钱(传给下一层)
	// ---------------------------------------------------------------------
	private String cardNo; // cardNo || accountNo
	private String payServiceType; // 3:余额支付 4:银行卡快捷支付
	private String payPwd;
	private String phoneNo;
	private String totalFee;
	private String flag; // null之前的扣款 1之后的扣款
	private String isBalance; // 是否用余额 0 不减余额 1减余额
	private String bodyStr; // 订单信息
	private String isGroupPay; // 是否是拼团支付 1是 ，0否
	private String isExemptPwd; // 是否支持余额支付免密
	private String checkMemberAndBind; // 是否是会员以及是否支持此商户绑定
	// ---------------------------------------------------------------------
	private double Money = 0;
	private String unionInfo = null;
	private String pointAvailable; // 积分可用
	private String balanceAvailable; // 余额可用
	private boolean balanceFleg;
	private boolean cardFleg;
	private boolean integralFleg;
	private int pointRateMin;
	private String pointrage;
	private String integral;
	private String bankName;
	private String cardType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bundle = new Bundle();
		// The extras object itself is kept; it is later forwarded to the add-card screen and
		// returned in the result, so keys written into it travel along.
		bundle = this.getIntent().getExtras();
		instance = this;
		setContentView(MResource.getIdByName(getApplicationContext(), "layout",
				"activity_popup_pay_selector_add_bankcard3"));
		Utils.addActivity(this);
		checkFlag = bundle.getBoolean("checkFlag");// 是否是首次加载页面
		checkMemberAndBind = bundle.getString("checkMemberAndBind");
		phoneNo = bundle.getString("phoneNo");
		totalFee = bundle.getString("totalFee");

		flag = bundle.getString("flag");
		isBalance = bundle.getString("isBalance");
		bodyStr = bundle.getString("bodyStr");
		isGroupPay = bundle.getString("isGroupPay");
		isExemptPwd = bundle.getString("isExemptPwd");

		balanceFleg = bundle.getBoolean("balanceFleg");
		cardFleg = bundle.getBoolean("cardFleg");
		balanceAvailable = bundle.getString("balanceAvailable");
		pointAvailable = bundle.getString("pointAvailable");

		// trim drops surrounding whitespace; null or non-numeric text throws here and the screen
		// is not built.
		orderSum = Double.parseDouble(totalFee.trim());
		nf = NumberFormat.getInstance();
		// With grouping off, a value such as 12345 prints without separators.
		nf.setGroupingUsed(false);
		setViews();
		setListener();
	}

	protected void onResume() {
		super.onResume();
		// Re-shows the popup that is hidden while the add-card screen is on top.
		popup_Rl.setVisibility(View.VISIBLE);

	}

	private void setViews() {
		sv = (ScrollView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id", "sv"));
		// Scrolls the content to a vertical offset of 20 pixels.
		sv.smoothScrollTo(0, 20);
		rl = (RelativeLayout) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"paymentdetails_popupwindow_rl"));
		cancel_img = (ImageView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"paymentdetails_popupwindow_cancel"));
		cardLv = (MyListView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"select_bankcard_list_popup_title_lv"));
		popup_Rl = (RelativeLayout) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"popup_pay_selector_add_bankcard_rl"));
		payWay_Rl = (RelativeLayout) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"paymentdetails_popupwindow_rl3"));
		newCard = (TextView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id", "bankcard_add_new_card_tv"));
		balance_hint_ll = (LinearLayout) findViewById(MResource.getIdByName(
				getApplicationContext(), "id", "integral_hint_ll0"));
		account_Rl = (LinearLayout) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"paymentdetails_popupwindow_rl4"));
		orderMsg_tv = (TextView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"pay_selector_add_bankcard_popup_ordermsg_tv"));
		orderSum_tv = (TextView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"pay_selector_add_bankcard_money_tv"));
		b_tv = (TextView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"pay_selector_add_bankcard_popup_balance_hint_tv"));
		balance_tv = (TextView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"pay_selector_add_bankcard_popup_balance_tv"));
		balance_hint_tv = (TextView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id", "integral_hint_tv0"));
		balance_cb = (CheckBox) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"pay_set_pay_pwd_checkBox_cb"));
		sureBtn = (Button) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"paymentdetails_popupwindow_surepay_btn"));
		// Visibility is set from the flags first; the card-list check below can then hide an empty
		// list.
		judgePayWay();
		orderMsg_tv.setText("订单信息：" + bodyStr);
		// formatMoney gives two decimals, so a totalFee of "12.5" shows as ￥12.50.
		orderSum_tv.setText("￥" + formatMoney(Double.parseDouble(totalFee)));
		balance_tv.setText(formatMoney(Double.parseDouble(balanceAvailable)) + "元");
		// Only the exact text "0.00" disables and greys the balance checkbox; any other value
		// leaves it clickable with the normal colours.
		if ("0.00".equals(balanceAvailable)) {
			balance_cb.setClickable(false);
			balance_cb
					.setButtonDrawable(getResources().getDrawable(
							MResource
									.getIdByName(getApplicationContext(),
											"drawable",
											"checkbox_serve_terms_not_selector")));
			b_tv.setTextColor(getResources().getColor(
					MResource.getIdByName(getApplicationContext(), "color",
							"register_username_text5")));
			balance_tv.setTextColor(getResources().getColor(
					MResource.getIdByName(getApplicationContext(), "color",
							"register_username_text5")));
		} else {
			balance_cb.setClickable(true);
			balance_cb
					.setButtonDrawable(getResources().getDrawable(
							MResource.getIdByName(getApplicationContext(),
									"drawable", "checkbox_serve_terms_selector")));
			b_tv.setTextColor(getResources().getColor(
					MResource.getIdByName(getApplicationContext(), "color",
							"register_username_text2")));
			balance_tv.setTextColor(getResources().getColor(
					MResource.getIdByName(getApplicationContext(), "color",
							"register_username_text2")));
		}

		// Holds the same list object as Common.oSSList, so changes through either reference are
		// seen by both.
		list = Common.oSSList;

		// When cardFleg is false the list was already hidden by judgePayWay, so only the empty
		// case needs handling here.
		if (cardFleg) {
			if (list.size() == 0) {
				cardLv.setVisibility(View.GONE);
			} else {
				cardLv.setVisibility(View.VISIBLE);
			}
		}
		if (isSelected != null) {
			isSelected = null;
		}
		// One false entry per card position, e.g. three cards give {0:false, 1:false, 2:false}.
		isSelected = new HashMap<Integer, Boolean>();
		for (int i = 0; i < list.size(); i++) {
			isSelected.put(i, false);
		}
		if (beSelectedData.size() > 0) {
			beSelectedData.clear();
		}
		// The adapter is given mHandler; card selection changes come back to this class only as
		// messages to it.
		adapter = new SelecterAddBankCardBaiHeAdapterPopup(
				getApplicationContext(), list, mHandler);
		cardLv.setAdapter(adapter);
		cardLv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}

	protected int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
		return 0;
	}

	/**
	 * The balance row follows balanceFleg, and both the card list and the add-card row follow
	 * cardFleg.
	 */
	private void judgePayWay() {
		if (balanceFleg) {
			account_Rl.setVisibility(View.VISIBLE);
		} else {
			account_Rl.setVisibility(View.GONE);
		}
		if (cardFleg) {
			cardLv.setVisibility(View.VISIBLE);
			payWay_Rl.setVisibility(View.VISIBLE);
		} else {
			cardLv.setVisibility(View.GONE);
			payWay_Rl.setVisibility(View.GONE);
		}
	}

	private void setListener() {
		cancel_img.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				PopupSelectorPayWayBaiHeActivity.this.finish();
			}
		});

		payWay_Rl.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Fast repeated taps are ignored, and while balance is checked the add-card screen
				// is refused because balance plus card payment is not offered.
				if (!Utils.isFastClick()) {
					if (balanceChecked) {
						Utils.ToastCenter(getApplicationContext(),
								"暂不支持余额加银行卡的混合支付方式！");
					} else {
						// The callback is installed before launching so the add-card screen
						// reports back into this instance's list and adapter.
						addBankCardCallBack();
						if (bundle == null) {
							Utils.promptDialog(
									PopupSelectorPayWayBaiHeActivity.this,
									"您的操作已超时，请重新发起支付！");
						} else {
							Intent intent = new Intent();
							intent.setClass(
									PopupSelectorPayWayBaiHeActivity.this,
									PopupAddBankCardNumberActivity.class);
							intent.putExtras(bundle);
							startActivityForResult(intent,
									Common.POPUPSELECTPAYWAYTOADDBANKCARD);
							// Hidden while the add-card screen runs; onResume shows it again.
							popup_Rl.setVisibility(View.GONE);
						}
					}
				}
			}
		});

		sureBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!Utils.isFastClick()) {

					if (balanceChecked) {// 余额支付
						double balanceAmount = 0;
						if (balanceAvailable != null
								&& !"".equals(balanceAvailable)) {
							balanceAmount = Double.parseDouble(balanceAvailable);
						}

						// Null, empty or zero balance text all end here with the
						// insufficient-balance toast.
						if (balanceAmount == 0) {
							Utils.showToast(getApplicationContext(), "支付余额不足！",
									Toast.LENGTH_LONG);
							return;
						}
						// Clearing drops every incoming extra, so a balance result carries only
						// selectedBal and balanFlag, while a card result keeps all original extras
						// plus cashEntity and balanFlag.
						bundle.clear();
						bundle.putString("selectedBal", balanceAvailable);
						bundle.putString("balanFlag", "1"); // 1 是余额支付
					} else if (!cardChecked) {
						Utils.ToastCenter(getApplicationContext(), "请选择支付方式！");
						return;
					} else {
						// checkedCard is the card the handler saw checked last.
						bundle.putSerializable("cashEntity", checkedCard); // 银行卡
						bundle.putString("balanFlag", "2"); // 2 是银行卡支付
					}
					// The intent is only handed to setResult, so it goes back to the caller with
					// the result code; the named activity is not started from here.
					Intent intent = new Intent(
							PopupSelectorPayWayBaiHeActivity.this,
							PopupPaySelectIntegralModeBhLifeActivity.class);
					intent.putExtras(bundle);
					setResult(Common.ACTIVITY_FOR_RESULT_CASH_TO_INTEGRAL_PAY,
							intent);
					finish();
				}
			}

		});

		balance_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					balance_hint_ll.setVisibility(View.GONE);
					// The hint shows the smaller of balance and order sum, e.g. balance 50 with
					// order 30 shows 30.00元, and balance 20 shows 20.00元.
					if (Double.parseDouble(balanceAvailable) >= orderSum) {
						Arith.sub(
								Double.parseDouble(balanceAvailable), orderSum);
						balance_hint_tv.setText("使用账户余额支付："
								+ formatMoney(orderSum) + "元");

					} else {
						balance_hint_tv.setText("使用账户余额支付："
								+ formatMoney(Double.parseDouble(balanceAvailable))
								+ "元");
					}
					adapter.setCheck(-1);
					balanceChecked = true;
					// Checking balance drops any card choice by resetting the shared selection
					// state and cardChecked, so only one method stays selected.
					if (cardChecked) {
						if (isSelected != null) {
							isSelected = null;
						}

						isSelected = new HashMap<Integer, Boolean>();
						for (int i = 0; i < list.size(); i++) {
							isSelected.put(i, false);
						}
						if (beSelectedData.size() > 0) {
							beSelectedData.clear();
						}
						adapter.notifyDataSetChanged();
						adapter.setCheck(-1);
						cardChecked = false;
					}
				} else {
					// Unchecking rewrites the balance amount text and clears balanceChecked.
					balance_hint_ll.setVisibility(View.GONE);
					balance_tv
							.setText(formatMoney(Double.parseDouble(balanceAvailable))
									+ "元");
					adapter.setCheck(-1);
					balanceChecked = false;
				}
			}
		});

		// Item clicks are a no-op; card state is changed only in mHandler, from adapter messages.
		cardLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
		});

	}

	protected void addBankCardCallBack() {
		// The callback's result bundle is expected to hold a card list under "list" and a card
		// string under "card".
		PopupAddBankCardNumberActivity.addCardCallback = new AddBankcardCallback() {

			public void getAddResult(Bundle result) {
				cardLv.setVisibility(View.VISIBLE);
				if (result != null) {
					// The new list holds every card of the member: the cash part lists its own-bank
					// debit cards only, and the field takes that list too.
					ArrayList<BankCardEntity> newList = new ArrayList<BankCardEntity>();
					newList = (ArrayList<BankCardEntity>) result
							.getSerializable("list");
					newList = Utils.getOneselfSavings(newList);
					PopupSelectorPayWayBaiHeActivity.this.list = newList;
					String card = result.getString("card");
					// Marks that a card was added, before the selection state is rebuilt for the
					// new list size.
					isIntTag = 1;
					if (isSelected != null) {// 清空adapter的isSelected
						isSelected = null;
					}

					isSelected = new HashMap<Integer, Boolean>();
					for (int i = 0; i < newList.size(); i++) {
						isSelected.put(i, false);
					}
					if (beSelectedData.size() > 0) {
						beSelectedData.clear();
					}
					// The adapter takes the new list and the added card; the selection map above
					// already matches the new list's length.
					adapter.update(newList, card);

					if (newList == null) {
						Utils.ToastCenter(getApplicationContext(), "没有获得数据");
						return;
					}

					if (adapter == null) {
						adapter = new SelecterAddBankCardBaiHeAdapterPopup(
								getApplicationContext(), newList, mHandler);
						cardLv.setAdapter(adapter);
					} else {
						adapter.notifyDataSetChanged();
					}
				}
			}
		};

	}

	/**
	 * payServiceType becomes "3" for balance or "4" for card; isCheckFlag turns false when
	 * totalFee exceeds balanceAvailable, e.g. 100 against 80. The card branch needs entity to be
	 * non-null, since it reads its account number into the bundle as cardNo.
	 */
	protected void check() {
		isCheckFlag = true;
		if (balanceChecked) {// 余额支付
			payServiceType = "3";
			if (Double.parseDouble(totalFee) > Double
					.parseDouble(balanceAvailable)) {
				// 余额不足，不能完成支付！
				Utils.ToastCenter(getApplicationContext(), "余额不足，不能完成支付！");
				isCheckFlag = false;
			}
		} else if (cardChecked) {// 银行卡快捷支付
			payServiceType = "4";
			cardNo = entity.getAccountno();
			bundle.putString("cardNo", cardNo);
		}
	}

	/** * 格式化double */
	private String formatMoney(double strDouble) {
		// Negative input yields "0.00"; otherwise two decimals with at least one integer digit,
		// e.g. 0.5 gives "0.50" and 1234.567 gives "1234.57".
		String strS = "";
		if (strDouble < 0) {
			strS = "0.00";
		} else {
			DecimalFormat df = new DecimalFormat("######0.00");
			strS = df.format(strDouble);
		}
		return strS;
	}

	private double nonNegative(double strDouble1) {
		// Clamps values below zero to 0, e.g. -3.2 gives 0 and 4 gives 4.
		double strS1 = 0;
		if (strDouble1 < 0) {
			return 0;
		}
		strS1 = strDouble1;
		return strS1;
	}

	protected void setAdapter(ArrayList<BankCardEntity> list) {
		// Creates the adapter on the first call; after that only a refresh is requested and the
		// list argument is not used.
		if (adapter == null) {
			adapter = new SelecterAddBankCardBaiHeAdapterPopup(
					getApplicationContext(), list, mHandler);
			cardLv.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * A message with what 2 carries a list whose index 0 is a position-to-checked map and index 1
	 * is a card entity; other messages are ignored, and returning false lets the Handler also run
	 * its own handleMessage.
	 */
	Handler mHandler = new Handler(new Handler.Callback() {

		public boolean handleMessage(Message msg) {
			if (msg.what == 2) {
				mlist = (List<Object>) msg.obj;
				Map<Integer, Boolean> checkList = (Map<Integer, Boolean>) mlist
						.get(0);
				uncheckedPositions.clear();
				if (checkList != null && checkList.size() > 0) {
					// Positions are read as keys 0 through size minus one.
					for (int i = 0; i < checkList.size(); i++) {
						if (!checkList.get(i)) {
							uncheckedPositions.add(i);// 存的是未选中的checkBox的位置
						}
					}
				}
				// No card counts as checked when every position is unchecked, e.g. {0:false,
				// 1:true, 2:false} gives two unchecked of three, so a card is checked; an empty
				// map also counts as no card.
				if (uncheckedPositions.size() == checkList.size()) {
					uncheckedPositions.clear();
					cardChecked = false;
				} else {
					uncheckedPositions.clear();
					cardChecked = true;
					if (balanceChecked) {
						// setChecked(false) also fires the balance listener, which resets the hint
						// text and clears balanceChecked.
						balance_cb.setChecked(false);
						balanceChecked = false;
					}
					entity = (BankCardEntity) mlist.get(1);
					checkedCard = (BankCardEntity) mlist.get(1);
				}
				// entity is set even when no card is checked, but checkedCard, which is sent on
				// confirm, changes only when a card is checked.
				entity = (BankCardEntity) mlist.get(1);
				mlist.clear();
			}
			return false;
		}
	});
}
