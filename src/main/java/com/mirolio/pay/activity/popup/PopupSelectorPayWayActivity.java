/*
 * Shows an order's payment-method sheet, where the user picks account balance, points, a bank
 * card, or an allowed mix of them, and then starts payment. onCreate copies the intent extras into
 * fields and chooses the layout and card list from "jfIntent". setViews binds the views and builds
 * the card adapter, and setListener then wires the handlers. A card choice arrives as a what==2
 * message on mHandler, and a points choice arrives through onActivityResult. Both update the
 * shared flags and the forwarded bundle, which the confirm button checks with check() before it
 * posts the request itself or opens a password screen; PlugPayHandler routes the server's reply.
 */
package com.mirolio.pay.activity.popup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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
import com.mirolio.pay.activity.PasswordKeyBoard;
import com.mirolio.pay.activity.PasswordKeyBoardBank;
import com.mirolio.pay.activity.PayFinishActivity;
import com.mirolio.pay.adapter.SelecterAddBankCardAdapterPopup;
import com.mirolio.pay.common.Common;
import com.mirolio.pay.dncryp.UXUNMSGEncrypt;
import com.mirolio.pay.entity.BankCardEntity;
import com.mirolio.pay.entity.IntegralConvertSelectEntitiy;
import com.loopj.android.http.AsyncHttpClient;
import com.mirolio.pay.http.AsyncHttpUtils;
import com.mirolio.pay.http.GetHeadMsg;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mirolio.pay.util.AddBankcardCallback;
import com.mirolio.pay.util.Arith;
import com.mirolio.pay.util.DownLoadDialog;
import com.mirolio.pay.util.MyListView;
import com.mirolio.pay.util.Utils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: PopupSelectorPayWayActivity
 * @Description: 弹出窗口中选择支付方式
 * 
 */
public class PopupSelectorPayWayActivity extends Activity {

	private ScrollView sv;
	private MyListView cardLv;
	/**
	 * Maps each list position to its checked state. It is static, so it is shared by every
	 * instance, and it is rebuilt with every position false whenever the card list is reset or a
	 * card gives way to balance.
	 */
	public static Map<Integer, Boolean> isSelected;
	/**
	 * Raw list that is emptied each time isSelected is rebuilt.
	 */
	public static List beSelectedData = new ArrayList<String>();
	private static int str = 0;
	public static int isIntTag = 0;

	private Bundle bundle;// intent带过来的参数在这里边是放在bundle里面的，并且另外依次存入值
	private String phoneNo; // 手机号
	private String flag;
	private String checkMemberAndBind;
	private String payServiceType; // 支付方式 1：银行卡加积分 2：余额加积分 3：单余额 4：单银行卡 5：单积分
	private String isGroupPay; // 是否允许混合支付，0允许，1不允许
	private String pointrage;// 积分兑换比例
	private String pointAvailable; // 可用积分
	private String balanceAvailable; // 用户可用余额
	/**
	 * The point rate with its trailing factors of ten removed, cut to an int; a rate of 250 gives
	 * 25 and a rate of 100 gives 1.
	 */
	private int pointRateMin;
	/**
	 * Card and balance exclude each other: checking balance clears the card choice, and picking a
	 * card unchecks balance in mHandler.
	 */
	private boolean cardChecked = false;// 标记银行卡支付，true选中银行卡
	private boolean pointsChecked = false;// 标记记录积分支付，true选中积分
	private boolean balanceChecked = false;// 标记记录是否使用余额支付，true选中余额支付

	private boolean sflag = false;
	private String cardNo; // 卡号
	private boolean pointsClickable = true; // 标记积分是否可选
	/**
	 * Holds Common.list when "jfIntent" is "0", otherwise Common.oSSList; in the second case an
	 * added card replaces it with the filtered list from the callback.
	 */
	private ArrayList<BankCardEntity> list = null;

	/**
	 * Scratch list used only inside handleMessage, and cleared both before and after each use.
	 */
	List<Integer> uncheckedPositions = new ArrayList<Integer>();
	/**
	 * Payload of the adapter's what==2 message: element 0 is the position-to-checked map and
	 * element 1 is the card entity.
	 */
	private List<Object> mlist = new ArrayList<Object>();
	private boolean isCheckFlag = true;
	private boolean isCheckPointFlag = true;
	private boolean checkFlag = false;
	private String cardType;
	/**
	 * The last card reported by the adapter, read by the confirm button, check() and the points
	 * row.
	 */
	private BankCardEntity entity = null;
	private String totalFee;
	private String balance;
	private String integral;
	private AsyncHttpClient client_plugPay = null;
	private NumberFormat nf;
	private String payPwd;
	private String bodyStr;
	private String isBalance;
	private double orderSum;
	/**
	 * Parsed "pointRate" extra; getMinScrore and checkRatio reduce it to the smallest valid point
	 * step.
	 */
	private double ratio;
	private String unionInfo;
	private String isExemptPwd;

	private TextView newCard;// 添加银行卡
	private ImageView cancel_img;// 取消按钮
	private RelativeLayout popup_Rl;// 最上层的背景
	private RelativeLayout rl;// 中间的大布局
	private LinearLayout balance_hint_ll;// 余额的提示语
	private LinearLayout account_Rl;
	private RelativeLayout payWay_Rl;
	private LinearLayout integral_Rl;
	private RelativeLayout payTypeRl;
	private RelativeLayout integralRl;
	private TextView orderMsg_tv;// 订单信息
	private TextView orderSum_tv;// 订单金额
	private TextView balance_hint_tv;// 余额支付提示语
	private TextView b_tv;
	private TextView balance_tv;// 余额显示
	private TextView i_tv;
	private TextView integral_tv;// 使用积分数
	private CheckBox balance_cb;
	private CheckBox integral_cb;
	private Button sureBtn;
	private EditText passPwdEt;

	private String bankName;

	private AlertDialog dlg;
	private TextView lzIntegralTv;
	private TextView oIntegralTv;// 其他银行积分
	private LinearLayout lzIntegralLl;
	private LinearLayout oIntegralLl;
	private TextView lzIntegraNumlTv;
	private TextView oIntegraNumlTv;
	/**
	 * These four strings are reset to "0.00" on each points result, so a source the user did not
	 * choose adds zero to the sums.
	 */
	private String lzIntegralNum = "0";
	private String otIntegralNum = "0";// 其他银行积分
	private String lzMoney = "0.00";
	private String oMoney = "0.00";
	/**
	 * Tell which of the two point sources the points screen chose; they decide the unionInfo
	 * format on confirm.
	 */
	private boolean lzflag = false;
	private boolean oflag = false;
	/**
	 * Money covered by points, the sum of lzMoney and oMoney; check() compares it with totalFee.
	 */
	private double pointsMoney = 0;
	private IntegralConvertSelectEntitiy oEntity;
	private IntegralConvertSelectEntitiy lzEntity;

	/**
	 * Intent flags that judgePayWay uses to show or hide the balance, points and card sections.
	 */
	private boolean balanceFleg;
	private boolean cardFleg;
	private boolean integralFleg;
	
	private SelecterAddBankCardAdapterPopup adapter;

	/**
	 * The layout and card list both depend on "jfIntent", and the string extras parsed here must
	 * be numeric. Double.parseDouble throws on a null or non-numeric totalFee or pointRate.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The new Bundle is thrown away at once; if the intent carries no extras, getExtras
		// returns null and the next line throws NullPointerException.
		bundle = new Bundle();
		bundle = getIntent().getExtras();// 取得上一个Activity传过来的Bundle
		if ("0".equals(bundle.getString("jfIntent"))) {

			setContentView(MResource
					.getIdByName(getApplicationContext(), "layout",
							"activity_popup_pay_selector_add_bankcard"));
			list = Common.list;
		} else {
			setContentView(MResource
					.getIdByName(getApplicationContext(), "layout",
							"activity_popup_pay_selector_add_bankcard2"));
			list = Common.oSSList;
		}
		Utils.addActivity(this);// 加入list方便finish
		checkFlag = bundle.getBoolean("checkFlag");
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
		integralFleg = bundle.getBoolean("integralFleg");

		balanceAvailable = bundle.getString("balanceAvailable");
		pointAvailable = bundle.getString("pointAvailable");

		orderSum = Double.parseDouble(totalFee); // 订单实际支付金额
		// 积分兑换比例
		pointrage = bundle.getString("pointRate");
		ratio = Double.parseDouble(pointrage);
		// Example: a rate of 1000 reduces to 1.0 and becomes 1; a rate of 120 reduces to 12.0.
		double pointRateM = getMinScrore(ratio);
		pointRateMin = (int) pointRateM;

		// Grouping is off so that a total such as 12000 shows as "12000", not "12,000"; this
		// format is used for the points total in onActivityResult.
		nf = NumberFormat.getInstance();
		nf.setGroupingUsed(false);

		// setViews must run first, because setListener attaches to the views that setViews looks
		// up.
		setViews();
		setListener();
	}

	/**
	 * The add-card flow hides popup_Rl before it leaves this screen, so showing it here brings the
	 * sheet back on return.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		popup_Rl.setVisibility(View.VISIBLE);
	}

	private void setViews() {
		sv = (ScrollView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id", "sv"));
		// Scrolls the sheet 20 pixels down when it opens.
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
		newCard = (TextView) findViewById(MResource
				.getIdByName(getApplicationContext(), "id",
						"bankcard_add_new_card_tv"));
		balance_hint_ll = (LinearLayout) findViewById(MResource.getIdByName(
				getApplicationContext(), "id", "integral_hint_ll0"));
		account_Rl = (LinearLayout) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"paymentdetails_popupwindow_rl4"));
		integral_Rl = (LinearLayout) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"paymentdetails_popupwindow_rl5"));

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
		i_tv = (TextView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"pay_selector_add_bankcard_popup_integral_hint_tv"));
		integral_tv = (TextView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"pay_selector_add_bankcard_popup_integral_tv"));

		balance_cb = (CheckBox) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"pay_set_pay_pwd_checkBox_cb"));
		integral_cb = (CheckBox) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"pay_set_pay_pwd_checkBox_cb2"));
		sureBtn = (Button) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"paymentdetails_popupwindow_surepay_btn"));
		payTypeRl = (RelativeLayout) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"pay_add_bankcard_popup_integral_rl1"));
		integralRl = (RelativeLayout) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"pay_add_bankcard_popup_integral_rl0"));

		lzIntegralLl = (LinearLayout) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"pay_add_bankcard_popup_integral_lzbank_ll0"));
		oIntegralLl = (LinearLayout) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"pay_add_bankcard_popup_integral_lzbank_ll1"));
		lzIntegraNumlTv = (TextView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"pay_add_bankcard_popup_integral_lzbank_tv1"));
		oIntegralTv = (TextView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"pay_add_bankcard_popup_integral_lzbank_tv1_0"));
		oIntegraNumlTv = (TextView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"pay_add_bankcard_popup_integral_lzbank_tv1_1"));

		// Sets the starting visibility before judgePayWay, which then overrides the points row and
		// the card sections from the intent flags. The points summary rows stay hidden until a
		// points choice comes back.
		integral_Rl.setVisibility(View.GONE);
		payTypeRl.setVisibility(View.VISIBLE);
		integralRl.setVisibility(View.GONE);
		lzIntegralLl.setVisibility(View.GONE);
		oIntegralLl.setVisibility(View.GONE);
		judgePayWay();
		orderMsg_tv.setText("订单信息：" + bodyStr);
		// formatMoney prints two decimals and turns negatives into "0.00".
		orderSum_tv.setText("￥" + formatMoney(Double.parseDouble(totalFee)));
		balance_tv.setText(formatMoney(Double.parseDouble(balanceAvailable)) + "元");
		// Only the exact string "0.00" disables the balance box and greys its texts; any other
		// string keeps it clickable.
		if ("0.00".equals(balanceAvailable)) {
			balance_cb.setClickable(false);
			balance_cb
					.setButtonDrawable(getResources()
							.getDrawable(
									MResource
											.getIdByName(
													getApplicationContext(),
													"drawable",
													"checkbox_serve_terms_not_selector")));
			b_tv.setTextColor(getResources().getColor(
					MResource.getIdByName(getApplicationContext(),
							"color", "register_username_text5")));
			balance_tv.setTextColor(getResources().getColor(
					MResource.getIdByName(getApplicationContext(),
							"color", "register_username_text5")));
		} else {
			balance_cb.setClickable(true);
			balance_cb
					.setButtonDrawable(getResources()
							.getDrawable(
									MResource
											.getIdByName(
													getApplicationContext(),
													"drawable",
													"checkbox_serve_terms_selector")));
			b_tv.setTextColor(getResources().getColor(
					MResource.getIdByName(getApplicationContext(),
							"color", "register_username_text2")));
			balance_tv.setTextColor(getResources().getColor(
					MResource.getIdByName(getApplicationContext(),
							"color", "register_username_text2")));
		}

		// judgePayWay has already shown the card list, so this only hides it again when there are
		// no cards.
		if (cardFleg == true) {
			if (list == null || list.size() == 0) {
				cardLv.setVisibility(View.GONE);
			} else {
				cardLv.setVisibility(View.VISIBLE);
			}
		}

		if (isSelected != null) {
			isSelected = null;
		}

		// Rebuilds the shared map with every position false; the loop condition also checks for a
		// null list, in which case the map stays empty.
		isSelected = new HashMap<Integer, Boolean>();

		// 初始化数据
		for (int i = 0; list != null && i < list.size(); i++) {
			isSelected.put(i, false);
		}
		if (beSelectedData.size() > 0) {
			beSelectedData.clear();
		}
		// The adapter gets mHandler and reports card taps back through it as what==2 messages.
		adapter = new SelecterAddBankCardAdapterPopup(
				getApplicationContext(), list, mHandler);
		cardLv.setAdapter(adapter);

		// Single-choice mode allows at most one checked card row.
		cardLv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}

	protected int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
		return 0;
	}

	/**
	 * @Description: 判断付款方式
	 */
	private void judgePayWay() {
		// Each section's visibility follows its own intent flag, so any mix of balance, points and
		// cards can be offered; it is called once from setViews.
		if (balanceFleg) {
			account_Rl.setVisibility(View.VISIBLE);
		} else {
			account_Rl.setVisibility(View.GONE);
		}
		if (integralFleg) {
			payTypeRl.setVisibility(View.VISIBLE);
		} else {
			payTypeRl.setVisibility(View.GONE);
		}
		if (cardFleg) {
			cardLv.setVisibility(View.VISIBLE);
			payWay_Rl.setVisibility(View.VISIBLE);
		} else {
			cardLv.setVisibility(View.GONE);
			payWay_Rl.setVisibility(View.GONE);
		}
	}

	/**
	 * Registers every click and check handler; it must run after setViews has filled the view
	 * fields.
	 */
	private void setListener() {
		cancel_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Adding a card is refused while balance is checked. Otherwise the callback is installed
		// before the add-card screen starts, so the returned list can refresh this sheet.
		payWay_Rl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Utils.isFastClick()) {
					if (balanceChecked) {
						Utils.ToastCenter(getApplicationContext(),
								"暂不支持余额加银行卡的混合支付方式！");
					} else {
						addBankCardCallBack();
						if (bundle == null) {
							Utils.promptDialog(
									PopupSelectorPayWayActivity.this,
									"您的操作已超时，请重新发起支付！");
						} else {
							Intent intent = new Intent();
							intent.setClass(
									PopupSelectorPayWayActivity.this,
									PopupAddBankCardNumberActivity.class);
							intent.putExtras(bundle);// 页面传值存入Bundle
							startActivityForResult(intent,
									Common.POPUPSELECTPAYWAYTOADDBANKCARD);
							// Hides the sheet while the add-card screen is on top; onResume shows
							// it again.
							popup_Rl.setVisibility(View.GONE);
						}
					}
				}

			}
		});

		// Order matters here: the card-only shortcut runs first, then check() sets payServiceType,
		// then the points breakdown is stored, and finally the request is either posted or handed
		// to the password screen.
		sureBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Utils.isFastClick()) {
					if (cardChecked) {
						// A card with acctype "1" goes straight to PasswordKeyBoardBank with its
						// number and mobile, returning before check() runs. Any other card only
						// sets "payType" from its card type; a card type other than "0" or "1"
						// leaves "payType" unchanged.
						String acctypeStr = entity.getAcctype();
						if ("1".equalsIgnoreCase(acctypeStr) && cardChecked) {
							String cardNo = entity.getAccountno();
							String mobile = entity.getMobile();
							if (bundle != null) {
								bundle.putString("cardNo", cardNo);
								bundle.putString("mobile", mobile);
								Intent intent = new Intent();
								intent.setClass(
										PopupSelectorPayWayActivity.this,
										PasswordKeyBoardBank.class);
								intent.putExtras(bundle);// 页面传值存入Bundle
								startActivity(intent);
								return;
							}
							Utils.promptDialog(
									PopupSelectorPayWayActivity.this,
									"您的操作已超时，请重新发起支付！");
						} else {
							// 区分信用卡和储蓄卡,目前有1代表信用卡 0表示储蓄卡
							if ("0".equalsIgnoreCase(entity.getCardtype())) {// 储蓄卡
								bundle.putString("payType", "0001");
							} else if ("1".equalsIgnoreCase(entity.getCardtype())) {// 信用卡
								bundle.putString("payType", "0002");
							}
						}
					}

					if (isCheckPointFlag) {
						check();// 校验所选支付方式
						// check() reports failure only through isCheckFlag, after it has shown its
						// own toast.
						if (true == isCheckFlag) {
							bundle.putString("payServiceType", payServiceType);
							String payTotalPoint = "";// 混合支付积分总额

							if (pointsChecked) { // 使用积分支付
								// 格式：custId=积分数#custId=积分数
								if (lzflag && oflag) {
									// Builds the format "custId=points#custId=points". For
									// example, with 300 and 200 points the total is stored as
									// "500.0", because String.valueOf prints the double. If
									// neither source flag is set, unionInfo keeps its earlier
									// value and payTotalPoint stays "".
									unionInfo = lzEntity.getCustId() + "="
											+ lzIntegralNum + "#"
											+ oEntity.getCustId() + "="
											+ otIntegralNum;
									payTotalPoint = String
											.valueOf(Arith
													.add(Double
															.parseDouble(lzIntegralNum),
															Double.parseDouble(otIntegralNum)));
								} else if (lzflag && !oflag) {
									unionInfo = lzEntity.getCustId() + "="
											+ lzIntegralNum;
									payTotalPoint = String
											.valueOf(Double
													.parseDouble(lzIntegralNum));
								} else if (!lzflag && oflag) {
									unionInfo = oEntity.getCustId() + "="
											+ otIntegralNum;
									payTotalPoint = String
											.valueOf(Double
													.parseDouble(otIntegralNum));
								}
								bundle.putString("payTotalPoint", payTotalPoint);
							} else {
								unionInfo = "";
							}
							bundle.putString("unionInfo", unionInfo);

							if (bundle == null) {
								Utils.promptDialog(
										PopupSelectorPayWayActivity.this,
										"您的操作已超时，请重新发起支付！");
							} else {
								// With isExemptPwd "0", the password fields are sent empty and the
								// request is posted right away behind a progress dialog; any other
								// value opens PasswordKeyBoard with the bundle.
								if ("0".equals(isExemptPwd)) {
									bundle.putString("payPassword", "");
									bundle.putString("keyId", "");
									DownLoadDialog.showMyProgressDialog(
											PopupSelectorPayWayActivity.this,
											"收银台");
									GetPlugPayReq(getApplicationContext(),
											bundle);
								} else {
									Intent intent = new Intent();
									intent.setClass(
											PopupSelectorPayWayActivity.this,
											PasswordKeyBoard.class);
									intent.putExtras(bundle);
									startActivity(intent);
								}
							}
						}
					}
				}
			}
		});
		balance_cb
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Example with points: an order of 100 and points worth 30 mean 70 comes
						// from balance, so a balance of 200 shows "130.00" left. If points worth
						// 120 exceed the order, the remaining balance shows "0.00" and the hint
						// shows the full balance. Without points, a balance of 50 against an order
						// of 100 shows "0.00" left and "50.00" used.
						if (isChecked) {
							balance_hint_ll.setVisibility(View.VISIBLE);
							if (pointsChecked) {
								double balanceToPay = Arith.sub(orderSum,
										pointsMoney);
								if (balanceToPay < 0) { // 积分支付多于订单金额：余额只显示0.00
									balance_tv.setText("0.00元");
									balance_hint_tv
											.setText("使用账户余额支付："
													+ formatMoney(Double.parseDouble(balanceAvailable))
													+ "元");
								} else {
									double balanceLeft = Arith.sub(
											Double.parseDouble(balanceAvailable),
											balanceToPay);
									balance_tv.setText(formatMoney(balanceLeft) + "元");
									// 使用余额支付多少
									balance_hint_tv.setText("使用账户余额支付："
											+ formatMoney(balanceToPay) + "元");
								}
							} else {
								// 余额支付
								if (Double.parseDouble(balanceAvailable) >= orderSum) {
									// 使用余额支付
									double balanceLeft = Arith.sub(Double
											.parseDouble(balanceAvailable),
											orderSum);
									balance_tv
											.setText(formatMoney(balanceLeft) + "元");
									balance_hint_tv.setText("使用账户余额支付："
											+ formatMoney(orderSum) + "元");

								} else {
									// 如果余额小于订单金额
									balance_tv.setText("0.00元");
									balance_hint_tv
											.setText("使用账户余额支付："
													+ formatMoney(Double.parseDouble(balanceAvailable))
													+ "元");
								}
							}

							adapter.setCheck(-1);
							balanceChecked = true;
							// Checking balance drops any card choice by rebuilding isSelected to
							// the current list size and notifying the adapter.
							if (cardChecked) {// 如果已选银行卡，清除对应的选择
								if (isSelected != null) {
									isSelected = null;
								}
								isSelected = new HashMap<Integer, Boolean>();
								// 初始化数据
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

							// Re-enables the points box that a card had disabled, when points are
							// available; pointsClickable itself is left unchanged here.
							if (!pointsClickable
									&& !"0".equals(pointAvailable)) {
								// 可用积分不为0时恢复积分可选
								integral_cb.setClickable(true);
								integral_cb
										.setButtonDrawable(getResources()
												.getDrawable(
														MResource
																.getIdByName(
																		getApplicationContext(),
																		"drawable",
																		"checkbox_serve_terms_selector")));
							}
						} else {
							// Unchecking restores the full available balance text and hides the
							// hint.
							balance_hint_ll.setVisibility(View.GONE);
							balance_tv.setText(formatMoney(Double
									.parseDouble(balanceAvailable)) + "元");
							adapter.setCheck(-1);
							balanceChecked = false;
						}
					}
				});

		integral_cb
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// This listener also fires when onActivityResult checks the box in code,
						// but only if the box was unchecked before.
						if (isChecked) {
							adapter.setCheckBnakCard(1);
							pointsChecked = true;
							if (balanceChecked) {// 已选余额时，按余额不足部分换算积分
								if (Double.parseDouble(balanceAvailable) < Double
										.parseDouble(totalFee)) {
									balance = balanceAvailable;
									double usePoint = Arith
											.sub(Double.parseDouble(totalFee),
													Double.parseDouble(balance));
									usePoint = Arith.mul(usePoint, ratio);
								}
							} else {
								double usePoint = Arith.mul(
										Double.parseDouble(totalFee), ratio);
							}
							if (cardChecked) {// 如果已选银行卡
								double usePoint = Arith.mul(
										Double.parseDouble(totalFee), ratio);
							}

						} else {
							adapter.setCheckBnakCard(2);
							// 如果取消选择清除所有选择
							adapter.setCheck(-1);
							pointsChecked = false;
						}
					}
				});
		// 监听里面的每个item的事件
		cardLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
			}
		});

		// The points mode screen opens only when isGroupPay is "0" and the selected card is not of
		// card type "1"; any other isGroupPay value shows the mixed-order toast. The choice comes
		// back through onActivityResult.
		payTypeRl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Utils.isFastClick()) {
					if ("0".equals(isGroupPay)) {// 判断是否允许混合支付，0允许，1不允许
						if (cardChecked && "1".equalsIgnoreCase(entity.getCardtype())) {
							Utils.showToast(getApplicationContext(),
									"暂不支持信用卡和积分混合支付！", Toast.LENGTH_LONG);
						} else {
							Intent intent = new Intent(
									PopupSelectorPayWayActivity.this,
									PopupPaySelectIntegralModeActivity.class);
							intent.putExtras(bundle);
							startActivityForResult(intent,
									Common.ACTIVITY_FOR_RESULT_INTEGRAL_PAY);
						}
					} else {
						Utils.ToastCenter(getApplicationContext(),
								"该笔订单为混合单，暂不支持积分支付！");
					}
				}
			}

		});

		// The summary row shown after a points choice; tapping it reopens the mode screen to
		// change the choice, without the isGroupPay check.
		integralRl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Utils.isFastClick()) {
					Intent intent = new Intent(PopupSelectorPayWayActivity.this,
							PopupPaySelectIntegralModeActivity.class);
					intent.putExtras(bundle);
					startActivityForResult(intent,
							Common.ACTIVITY_FOR_RESULT_INTEGRAL_PAY);
				}
			}
		});
	}

	/**
	 * @Description: 银行卡支付回调
	 */
	protected void addBankCardCallBack() {
		// 添加银行卡回调的接口
		PopupAddBankCardNumberActivity.addCardCallback = new AddBankcardCallback() {
			// Registered as a static callback on PopupAddBankCardNumberActivity, so it runs on
			// this instance when a card is added. It reads "list" and "card" from the result,
			// filters the list when "jfIntent" is not "0", resets the selection map to the new
			// size and pushes the list to the adapter.
			@Override
			public void getAddResult(Bundle result) {
				cardLv.setVisibility(View.VISIBLE);
				if (result != null) {
					ArrayList<BankCardEntity> newList = new ArrayList<BankCardEntity>();
					newList = (ArrayList<BankCardEntity>) result
							.getSerializable("list");
					// Only in this branch does the field list get the new cards; when "jfIntent"
					// is "0", list keeps its earlier contents.
					if (!"0".equals(bundle.getString("jfIntent"))) {// 积分时只列本行借记卡，界面的list也换成新列表
						newList = Utils.getOneselfSavings(newList);
						PopupSelectorPayWayActivity.this.list = newList;
					}
					String card = result.getString("card");

					isIntTag = 1;// 添加跳转回来时: 为下次显示列表设置标值
					if (isSelected != null) {
						isSelected = null;
					}
					isSelected = new HashMap<Integer, Boolean>();

					// 初始化数据
					for (int i = 0; i < newList.size(); i++) {
						isSelected.put(i, false);
					}
					if (beSelectedData.size() > 0) {
						beSelectedData.clear();
					}
					// Hands the adapter the new list together with the added card's identifier.
					adapter.update(newList, card);
					if (newList == null) {
						Utils.ToastCenter(getApplicationContext(), "没有获得数据");
					} else {
						if (adapter == null) {
							adapter = new SelecterAddBankCardAdapterPopup(
									getApplicationContext(), newList, mHandler);
							cardLv.setAdapter(adapter);
						} else {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		};
	}

	private boolean checkRatio(double useIg) {

		// Example: a rate of 250 gives a step of 25, so 75 passes and 80 fails. A rate of 0 gives
		// a step of 0, and since x % 0 is NaN for doubles, the check returns false.
		double ratioPoint = getMinScrore(ratio);

		return useIg % ratioPoint == 0;

	}

	// 校验所选支付方式并设置支付类型
	protected void check() {
		// Combined choices are tested before single ones, so "1" and "2" win over "3", "4" and
		// "5". Example: a balance of 60 plus points worth 30 against an order of 100 sums to 90,
		// so the mix is rejected.
		isCheckFlag = true;
		// 如果没选择支付方式，提示选择
		if (cardChecked || pointsChecked || balanceChecked) {
			// When isGroupPay is "1", only combinations that include points are blocked here;
			// balance with a card is prevented earlier by the listeners.
			if ("1".equals(isGroupPay)
					&& (cardChecked && pointsChecked || balanceChecked && pointsChecked)) {
				Utils.ToastCenter(getApplicationContext(),
						"该笔订单只支持单一支付方式，请选择一种支付方式！");
				isCheckFlag = false;
			} else {
				if (cardChecked && pointsChecked) {
					cardNo = entity.getAccountno();
					bundle.putString("cardNo", cardNo);
					payServiceType = "1";
				} else if (balanceChecked && pointsChecked) {
					payServiceType = "2";
					// 余额支付加积分支付
					double sum = Arith.add(
							Double.parseDouble(balanceAvailable), pointsMoney);
					if (sum < Double.parseDouble(totalFee)) {
						Utils.ToastCenter(getApplicationContext(),
								"所消费金额低于订单金额，不能完成支付！");
						isCheckFlag = false;
					}
				} else if (balanceChecked) {
					payServiceType = "3";
					// 单余额支付,余额低于订单金额时不能完成支付
					if (Double.parseDouble(totalFee) > Double
							.parseDouble(balanceAvailable)) {
						Utils.ToastCenter(getApplicationContext(), "余额不足，不能完成支付！");
						isCheckFlag = false;
					}
				} else if (cardChecked) {// 单银行卡支付
					payServiceType = "4";
					cardNo = entity.getAccountno();
					bundle.putString("cardNo", cardNo);

				} else if (pointsChecked) {// 单积分支付
					payServiceType = "5";
					// Points alone must match the order amount exactly as a double; for an order
					// of 100, points worth 99.99 or 100.01 are both rejected.
					if (pointsMoney != Double.parseDouble(totalFee)) {
						Utils.ToastCenter(getApplicationContext(), "所消费积分量不对，不能完成支付！");
						isCheckFlag = false;
					}
				}
			}
		} else {
			Utils.ToastCenter(getApplicationContext(), "请选择支付方式！");

			isCheckFlag = false;
		}
	}

	/**
	 * 获取最小积分值
	 * 
	 * @param ratio 积分兑换比例
	 * @return 去掉末尾10的因子后的比例
	 */
	private static Double getMinScrore(Double ratio) {

		// The check for zero stops an endless loop, because 0 % 10 is 0. Example: 1000 becomes
		// 1.0, while 0.5 is returned unchanged.
		while (ratio != 0 && ratio % 10 == 0) {
			ratio = ratio / 10;
		}
		return ratio;
	}

	private String formatMoney(double strDouble) {
		String strS = "";
		if (strDouble < 0) {
			strS = "0.00";
		} else {
			// No grouping and two fixed decimals: 5 gives "5.00" and 1234.5 gives "1234.50".
			// DecimalFormat rounds half-even by default, so 0.125 gives "0.12".
			DecimalFormat decimalFormat = new DecimalFormat("######0.00");
			// 格式化strDouble
			strS = decimalFormat.format(strDouble);
		}
		return strS;
	}

	private double nonNegative(double strDouble1) {
		if (strDouble1 < 0) {
			strDouble1 = 0.00;
		}
		return strDouble1;
	}

	/**
	 * @Description: 刷新界面显示（如果状态有变则需要handler通知刷新）
	 * @param list
	 */
	protected void setAdapter(ArrayList<BankCardEntity> list) {
		// The list argument is used only when no adapter exists yet; otherwise the adapter is just
		// told to redraw its current data.
		if (adapter == null) {
			adapter = new SelecterAddBankCardAdapterPopup(
					getApplicationContext(), list, mHandler);
			cardLv.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	// handler类接收数据
	Handler mHandler = new Handler(new Handler.Callback() {

		// A card message (what==2) sets cardChecked and the points box. If every position is
		// false, no card is chosen and points are re-enabled. Otherwise balance is dropped, and an
		// acctype "1" card or a card type "1" card disables points, while card type "0" enables
		// them, when points are available. Returning false lets the plain Handler's own
		// handleMessage run, which does nothing.
		@Override
		public boolean handleMessage(Message msg) {
			// 判断
			if (msg.what == 2) {
				mlist = (List<Object>) msg.obj;
				Map<Integer, Boolean> checkList = null;
				checkList = (Map<Integer, Boolean>) mlist.get(0);
				uncheckedPositions.clear();
				if (checkList != null && checkList.size() > 0) {
					for (int i = 0; i < checkList.size(); i++) {
						// Assumes the map's keys run from 0 to size-1; a missing key makes the
						// unboxing throw.
						if (!checkList.get(i)) {
							uncheckedPositions.add(i);
						}
					}
				}

				if (uncheckedPositions.size() == checkList.size()) {
					uncheckedPositions.clear();
					cardChecked = false;
					if (!pointsClickable
							&& !"0".equals(pointAvailable)) {
						pointsClickable = true;
						integral_cb.setClickable(true);
						integral_cb
								.setButtonDrawable(getResources()
										.getDrawable(
												MResource
														.getIdByName(
																getApplicationContext(),
																"drawable",
																"checkbox_serve_terms_selector")));
					}
				} else {
					uncheckedPositions.clear();
					// 选中银行卡时取消余额选择
					cardChecked = true;
					if (balanceChecked) {
						// setChecked(false) fires the balance listener's unchecked branch, which
						// restores the balance text before the flag is cleared here.
						balance_cb.setChecked(false);
						balanceChecked = false;
					}
					// 先做判断，根据具体情况设置显示哪个银行卡
					entity = (BankCardEntity) mlist.get(1);
					String acctypeStr = entity.getAcctype();
					if ("1".equalsIgnoreCase(acctypeStr)) {
						pointsClickable = false;
						// 积分卡
						integral_cb.setClickable(false);
						integral_cb
								.setButtonDrawable(getResources()
										.getDrawable(
												MResource
														.getIdByName(
																getApplicationContext(),
																"drawable",
																"checkbox_serve_terms_not_selector")));

					} else {
						String cardType = entity.getCardtype();
						// 积分卡可用积分为0时不可用
						if (!"0".equals(pointAvailable)) {
							// Card type "0" enables the points box and "1" disables it; any other
							// card type leaves the box as it was.
							if ("0".equalsIgnoreCase(cardType)) {
								pointsClickable = true;
								integral_cb.setClickable(true);
								integral_cb
										.setButtonDrawable(getResources()
												.getDrawable(
														MResource
																.getIdByName(
																		getApplicationContext(),
																		"drawable",
																		"checkbox_serve_terms_selector")));
							} else if ("1".equalsIgnoreCase(cardType)) {
								pointsClickable = false;
								integral_cb.setClickable(false);
								integral_cb
										.setButtonDrawable(getResources()
												.getDrawable(
														MResource
																.getIdByName(
																		getApplicationContext(),
																		"drawable",
																		"checkbox_serve_terms_not_selector")));
							}
						}
					}
				}

				// Stored again after both branches, so even a "no card chosen" message leaves
				// entity set to its element 1.
				entity = (BankCardEntity) mlist.get(1);
				// Clears the list object carried by the message itself, because mlist refers to
				// msg.obj.
				mlist.clear();
			}
			return false;
		}
	});

	// POST
	JsonHttpResponseHandler PlugPayHandler = new JsonHttpResponseHandler() {

		// Reply handler for the pay request. Both failure overloads show the timeout dialog and
		// dismiss the progress dialog. On success the body is decrypted, retcode and retshow are
		// read from plugPayRspMsg.msgrsp, and retshow is stored as "paymsg" before the reply is
		// routed.
		@Override
		public void onStart() {
			super.onStart();
			Log.i("info", "onStart");
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			// 解析包
			Log.i("onfailure====解析付款详情支付返回报文" + errorResponse, throwable
					.toString());
			Utils.cacelPayDialog(PopupSelectorPayWayActivity.this,
					"连接超时,请检查您的网络。请查看订单详情!");
			DownLoadDialog.dismissProgressDialog();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
			Utils.cacelPayDialog(PopupSelectorPayWayActivity.this,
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
			// 解析包

			DownLoadDialog.dismissProgressDialog();
			UXUNMSGEncrypt msgEncrypt = UXUNMSGEncrypt.getInstance();
			// The response JSON goes through UXUNMSGEncrypt.decrypt, and the decrypted text is
			// then parsed as JSON.
			String decryptStr = msgEncrypt.decrypt(response);
			Log.i("付款详情支付请求认证返回报文:encryptStr",
					decryptStr.toString());
			try {
				DownLoadDialog.dismissProgressDialog();
				JSONObject jsonobject = new JSONObject(decryptStr);
				JSONObject plugPayRspMsg = jsonobject
						.getJSONObject("plugPayRspMsg");
				JSONObject msgrsp = plugPayRspMsg.getJSONObject("msgrsp");
				String retcode = msgrsp.getString("retcode");
				String retshow = msgrsp.getString("retshow");
				bundle.putString("paymsg", retshow);
				Intent intent = new Intent();
				// This exact retshow text is matched before any retcode test, so it wins over
				// every code.
				if ("非单一订单不能进行混合积分支付".equals(retshow)) {
					Utils.pwdErrorDialog(PopupSelectorPayWayActivity.this,
							retshow);
				} else {
					// "0000" opens PayFinishActivity with isSuc "1", "7000" with "3", and any
					// unlisted code with "2". "0870" reopens PasswordKeyBoard, and the other
					// listed codes show dialogs without leaving this screen.
					if ("0000".equals(retcode)) {
						if (bundle == null) {
							Utils
									.promptDialog(
											PopupSelectorPayWayActivity.this,
											"您的操作已超时，请重新发起支付！");
						} else {
							bundle.putString("isSuc", "1");
							bundle.putString("title", "支付成功");
							intent.putExtras(bundle);
							intent.setClass(PopupSelectorPayWayActivity.this,
									PayFinishActivity.class);
							startActivity(intent);
						}
					} else if ("0870".equals(retcode)) {
						intent.setClass(PopupSelectorPayWayActivity.this,
								PasswordKeyBoard.class);
						intent.putExtras(bundle);
						startActivity(intent);
					} else if ("01102".equals(retcode)) {
						Utils.promptDialog(PopupSelectorPayWayActivity.this,
								retshow);
					} else if ("1030".equals(retcode)) {
						Utils.pwdErrorDialog(PopupSelectorPayWayActivity.this,
								retshow);
					} else if ("0311".equals(retcode)) {
						Utils.pwdErrorReturnDialog(
								PopupSelectorPayWayActivity.this,
								"您的支付密码已被锁定，您还可以选择其他付款方式！", bundle);
					} else if ("7000".equals(retcode)) {
						if (bundle == null) {
							Utils
									.promptDialog(
											PopupSelectorPayWayActivity.this,
											"您的操作已超时，请重新发起支付！");
						} else {
							bundle.putString("isSuc", "3");
							intent.putExtras(bundle);
							intent.setClass(PopupSelectorPayWayActivity.this,
									PayFinishActivity.class);
							startActivity(intent);
						}

					} else {

						if (bundle == null) {
							Utils
									.promptDialog(
											PopupSelectorPayWayActivity.this,
											"您的操作已超时，请重新发起支付！");
						} else {
							bundle.putString("isSuc", "2");
							intent.putExtras(bundle);
							intent.setClass(PopupSelectorPayWayActivity.this,
									PayFinishActivity.class);
							startActivity(intent);
						}

					}
				}
			} catch (JSONException e) {
				// A malformed reply is only logged; the progress dialog was already dismissed
				// above, so the sheet stays open.
				e.printStackTrace();
			}
		}

	};

	/**
	 * Builds the request under the root "plugPayReqMsg" from the bundle and posts it to
	 * Common.PAYNUMBERNO, with PlugPayHandler receiving the reply.
	 */
	private void GetPlugPayReq(Context context, Bundle data) {
		JSONObject reqMsg = GetHeadMsg.GetPlugPayReq("plugPayReqMsg", data,
				context);
		String body = reqMsg.toString();
		try {
			AsyncHttpClient client = AsyncHttpUtils.getHttpClient();
			// A 20000 ms timeout, with one retry after 10000 ms, set on the client from
			// AsyncHttpUtils.getHttpClient.
			client.setTimeout(20000);
			client.setMaxRetriesAndTimeout(1, 10000);
			AsyncHttpUtils.post(context, body, PlugPayHandler,
					Common.PAYNUMBERNO);
		} catch (Exception e) {
			// If posting throws, the error is only printed and the progress dialog stays shown.
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the points mode screen's result is handled; any other request or result code is
		// ignored.
		if (requestCode == Common.ACTIVITY_FOR_RESULT_INTEGRAL_PAY
				&& resultCode == Common.ACTIVITY_FOR_RESULT_INTEGRAL_PAY_RESULT) {
			if (data == null) {
				return;
			}

			// Replaces the working bundle with the one the mode screen returned, so later steps
			// forward that bundle.
			bundle = data.getExtras();
			lzMoney = "0.00";
			oMoney = "0.00";
			lzIntegralNum = "0.00";
			otIntegralNum = "0.00";

			lzflag = bundle.getBoolean("lzflag");
			oflag = bundle.getBoolean("oflag");
			integral_Rl.setVisibility(View.VISIBLE);
			payTypeRl.setVisibility(View.GONE);
			integralRl.setVisibility(View.VISIBLE);
			// Sets pointsChecked and the adapter state here too, so they hold even when the box
			// was already checked and its listener did not fire.
			integral_cb.setChecked(true);// 勾选积分
			adapter.setCheckBnakCard(1);
			pointsChecked = true;
			// Each chosen source fills its amount, entity and point count and shows its row; a
			// source that was not chosen keeps "0.00".
			if (lzflag == true) {
				lzMoney = bundle.getString("lzMoney");
				lzEntity = (IntegralConvertSelectEntitiy) bundle
						.getSerializable("lzEntity");
				lzIntegralNum = bundle.getString("lzIntegralNum");
				lzIntegralLl.setVisibility(View.VISIBLE);
				lzIntegraNumlTv.setText(lzMoney + "（" + lzIntegralNum + "积分）"
						+ "元");

			} else {
				lzIntegralLl.setVisibility(View.GONE);
			}
			if (oflag == true) {
				oMoney = bundle.getString("oMoney");
				oEntity = (IntegralConvertSelectEntitiy) bundle
						.getSerializable("oEntity");
				otIntegralNum = bundle.getString("otIntegralNum");
				oIntegralLl.setVisibility(View.VISIBLE);
				oIntegralTv.setText("使用" + oEntity.getSimpleName() + "积分：");
				oIntegraNumlTv.setText(oMoney + "（" + otIntegralNum + "积分）" + "元");
			} else {
				oIntegralLl.setVisibility(View.GONE);
			}
			// 积分抵扣的总金额
			pointsMoney = Arith.add(Double.parseDouble(lzMoney),
					Double.parseDouble(oMoney));
			// Example: lzMoney "3.00" and oMoney "2.50" make pointsMoney 5.5, and 300 plus 250
			// points show as "550分".
			integral_tv.setText(nf.format(Arith.add(Double
					.parseDouble(lzIntegralNum), Double
					.parseDouble(otIntegralNum)))
					+ "分");

		}
	}

}
