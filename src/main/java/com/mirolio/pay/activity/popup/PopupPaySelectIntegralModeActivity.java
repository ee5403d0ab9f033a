/*
 * Lets the payer split an order total between a primary points account and one row of a list of
 * further points accounts, then returns the chosen amounts to the calling screen. onCreate sends a
 * query for the payer's accounts, and the reply is decrypted and parsed. setDatas then shows the
 * first account in the header and hands the rest to IntegralConvertSelectAdapters; row edits and
 * checks come back as messages 17 and 18 on mHandler. The primary amount is checked in the text
 * watcher and the checkbox listener, and either side can auto-fill the points the other side
 * leaves unpaid, limited by balance and step. The confirm button runs check, checkPrice and
 * isMoneyRight in that order before setResult.
 */
package com.mirolio.pay.activity.popup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mirolio.pay.activity.MResource;
import com.mirolio.pay.adapter.IntegralConvertSelectAdapters;
import com.mirolio.pay.common.Common;
import com.mirolio.pay.dncryp.UXUNMSGEncrypt;
import com.mirolio.pay.entity.IntegralConvertSelectEntitiy;
import com.loopj.android.http.AsyncHttpClient;
import com.mirolio.pay.http.AsyncHttpUtils;
import com.mirolio.pay.http.GetHeadMsg;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mirolio.pay.util.Arith;
import com.mirolio.pay.util.DownLoadDialog;
import com.mirolio.pay.util.MyListView;
import com.mirolio.pay.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PopupPaySelectIntegralModeActivity extends Activity implements
		View.OnClickListener {
	protected static final String TAG = "PopupPaySelectintegralModeActivity";
	/**
	 * Points at the running screen; it is set in onCreate and passed to Utils.setLogoUrl in
	 * setDatas.
	 */
	public static PopupPaySelectIntegralModeActivity instance = null;
	/**
	 * Static and handed to the list adapter in setDatas. It is replaced each time createHandler
	 * runs, so it belongs to the latest screen.
	 */
	public static Handler mHandler;
	/**
	 * Delayed runnables built in createHandler. Callers cancel them before posting again, so only
	 * the last post in a burst of edits runs.
	 */
	Runnable lzErrorToastTask;
	Runnable otherErrorToastTask;
	Runnable otherAutoFillTask;
	Runnable lzAutoFillTask;
	private ImageView cancel_img;
	private LinearLayout exchange_ll, add_ll;
	private ImageView logoImg;
	private TextView balanceTv, convertTv, conversionRoTv;
	private TextView custNameTv;
	private MyListView typeLv;
	private Bundle bundle;
	private RelativeLayout integralRl;
	private boolean pullUpFlag = false;
	private boolean pullDownFlag;

	/**
	 * Delays in milliseconds: error toasts wait 1.5 s after the last edit, and auto-fills wait 1
	 * s.
	 */
	static final long TIME = 1500;
	static final long COMPUTE_TIME = 1000;
	private boolean isFooterHeaderFresh = false;
	/**
	 * All accounts from the last successful query, in server order. Index 0 is the primary
	 * account, and indices 1..n-1 become otherIntegralTypeList positions 0..n-2.
	 */
	private List<IntegralConvertSelectEntitiy> integralTypeList = null;
	private List<IntegralConvertSelectEntitiy> lzIntegralTypeList = new ArrayList<IntegralConvertSelectEntitiy>();
	private List<IntegralConvertSelectEntitiy> otherIntegralTypeList = null;
	/**
	 * integral is the primary field's text and aIntegral the selected row's points. Both are
	 * parsed with Double.parseDouble in many places, so they must stay numeric strings; the text
	 * watcher maps empty input to "0".
	 */
	private String integral = "0", aIntegral = "0"; // 输入的积分数值
	private EditText integralEt;
	private Button sureBtn;
	/**
	 * entity is only the last account built while parsing the reply. otherEntity is the row entity
	 * from message 18, and it is what confirmation returns as oEntity.
	 */
	private IntegralConvertSelectEntitiy entity, otherEntity;
	private boolean lzSelected = false;
	private boolean otherSelected = false;
	/**
	 * cFlag and lzSelected are set together when the check listener accepts the primary amount,
	 * and cleared when the box is unchecked. acFlag and otherSelected are set together from
	 * message 18. lzEdited and otherEdited mark a side the user has touched, so the check listener
	 * auto-fills that side only when it is zero. The InputValid flags hold the step-check results
	 * that check() enforces.
	 */
	private boolean otherInputValid = true, lzInputValid = true, acFlag, checkPassed, otherEdited, cFlag,
			lzEdited;
	/**
	 * aRatioPoint is the row step text from message 17, shown in error toasts. balance is the
	 * primary balance; it is assigned only when the check listener accepts an amount, and the text
	 * watcher and lzAutoShowIntegar parse it, so that listener has to have run first.
	 */
	private String aRatioPoint = "", balance;
	/**
	 * Position in otherIntegralTypeList of the row in use, set by message 18. Every lookup of the
	 * row's balance and consume value goes through it.
	 */
	private int aPosition = 0;

	private String lzIntegralNum;
	private String otIntegralNum;

	private String lzMoney = "0.00";
	private String oMoney = "0.00";
	private boolean priceCheckPassed;
	/**
	 * Step of the primary account. checkRatio writes it as a side effect, and the error toasts and
	 * check() read it.
	 */
	private int ratioPoint;
	private CheckBox selectCb;
	public static Map<Integer, Boolean> isSelected;// 用于存储checkBox的选中状态

	public static Map<Integer, String> edtMap; // 用于存放各积分金额
	List<Integer> uncheckedPositions = new ArrayList<Integer>(); // 用于存放没有被选中的ID
	private IntegralConvertSelectAdapters adapter;

	/**
	 * Receives the list sent as msg.obj with message 18; it is cleared after it is read.
	 */
	private List<Object> mlist = new ArrayList<Object>();
	/**
	 * Order total in yuan from the intent extras. consumeValue is points per yuan, so totalFee ×
	 * consumeValue gives the points that pay the whole order.
	 */
	private String totalFee = null;

	/**
	 * -1 no error, 0 not a multiple of the step, 1 over balance. otherErrorType holds the same codes
	 * as strings for the list side.
	 */
	private int errorType = -1;
	private String otherErrorType = "-1";

	/**
	 * Builds the four runnables and the handler. It must run before anything posts or cancels
	 * them, which is why onCreate calls it first.
	 */
	@SuppressLint("HandlerLeak")
	public void createHandler() {
		lzErrorToastTask = new Runnable() {
			public void run() {
				if (integral.equals("")) {
					integral = "0";
				}
				// The text watcher sets errorType just before posting this task, so the toast
				// reports the state after the last edit.
				if (errorType == 0) {
					Utils.showToast(getApplicationContext(), "输入积分必须是"
							+ ratioPoint + "的倍数", Toast.LENGTH_LONG);
				} else if (errorType == 1) {
					Utils.showToast(getApplicationContext(), "积分余额不足！", Toast.LENGTH_LONG);
				}
				// Also removes a pending otherErrorToastTask, so one toast ends both pending error
				// toasts.
				cancelErrorToasts();
			}
		};
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 17: // 已选项的积分输入控制
					otherEdited = true;
					// Message 17 carries a String array: [0] is "-2" on error, [1] the row step,
					// [2] the row points, [3] the row index, [4] the row amount, [5] an error code
					// as in otherErrorType, [6] is compared with "0" for auto-fill, and [7] set to
					// "1" suppresses it.
					String[] ps = (String[]) msg.obj;
					int index = Integer.parseInt(ps[3]);
					String price = ps[4];
					// The amount is stored for every row first, so edtMap stays current even for
					// rows other than the selected one.
					edtMap.put(index, price);
					// While a row is selected, edits in other rows stop here and leave aIntegral
					// and the validity flag unchanged.
					if (otherSelected && index != aPosition) { // 另一行的输入，不是已选项的积分
						break;
					}
					String autoTag=ps[7];
					aRatioPoint = ps[1];
					aIntegral = ps[2];
					otherErrorType = ps[5];
					// Only a step error ("0") makes the row invalid. An over-balance error ("1")
					// shows a toast but leaves otherInputValid true, so checkPrice catches it at
					// confirmation.
					if (ps[0].equals("-2")) {
						cancelErrorToasts();
						postOtherErrorToast();
						if (otherErrorType.equals("0")) { // 倍数不正确
							otherInputValid = false;
						} else {
							otherInputValid = true;
						}
					} else {
						cancelErrorToasts();
						otherInputValid = true;
					}
					// After a row edit the primary amount is refilled after COMPUTE_TIME;
					// lzAutoFillTask fills only when both sides are selected.
					if (ps[6].equals("0")&&!"1".equals(autoTag)) {
						cancelAutoFills();
						postLzAutoFill();
					}
					break;
				case 18: // 未选项的积分输入控制
					// Message 18 carries a list: [0] a map from row position to checked state, [1]
					// the row entity, [2] the row points, [3] the row amount and [4] the row
					// position.
					mlist = (List<Object>) msg.obj;
					if (mlist != null && mlist.size() > 0) {
						@SuppressWarnings("unchecked")
						Map<Integer, Boolean> checkList = (Map<Integer, Boolean>) mlist
								.get(0);
						uncheckedPositions.clear();
						otherEntity = (IntegralConvertSelectEntitiy) mlist.get(1);
						aIntegral = (String) mlist.get(2);
						String fMoney = (String) mlist.get(3);
						aPosition = (Integer) mlist.get(4);
						// aPosition is already updated here, so if the primary amount fails,
						// isLzInputIntegar unchecks this row through the adapter.
						isLzInputIntegar();
						if (checkList != null && checkList.size() > 0) {
							// Reads keys 0..size-1, the positions setDatas used; a missing key
							// would fail on unboxing. The unchecked list only serves to count
							// rows.
							for (int i = 0; i < checkList.size(); i++) {
								if (!checkList.get(i)) {
									uncheckedPositions.add(i);
								}
							}
						}
						// If every row is unchecked, the list side takes no part; any checked row
						// marks it as selected.
						if (uncheckedPositions.size() == checkList.size()) {
							uncheckedPositions.clear();
							otherSelected = false;
							otherInputValid = true;
							acFlag = false;
						} else {
							uncheckedPositions.clear();
							otherSelected = true;
							acFlag = true;

							if (!adapter.checkRatio(
									Double.parseDouble(aIntegral),
									otherIntegralTypeList.get(aPosition)
											.getConsumeValue())) {

								otherInputValid = false;
							} else {
								otherInputValid = true;
							}
						}
						if (Double.parseDouble(fMoney) == 0) {
							otherInputValid = false;
						} else {
							otherInputValid = true;
						}
						mlist.clear();
						// Row points over the row's consume value: 500 points at 100 per yuan are
						// 5 yuan.
						oMoney = Utils.formatMoney(Arith.div(
								Double.parseDouble(aIntegral),
								Double.parseDouble(otherIntegralTypeList.get(
										aPosition).getConsumeValue()), 2));
						// The row is auto-filled when the primary is unchecked or the row is zero.
						// The primary is auto-filled when no row is selected or the primary is
						// "0". A value typed on one side is kept, and the other side takes the
						// remainder.
						if (acFlag && (!cFlag || Double.parseDouble(aIntegral) == 0)) {
							otherAutoShowIntegar();
						}
						if (cFlag&&(!acFlag||integral.equals("0"))) {
							lzAutoShowIntegar();
						}
					}
					break;
				default:
					break;
				}
			}
		};
		// Same as lzErrorToastTask, but for the row, using the code and step stored from message
		// 17.
		otherErrorToastTask = new Runnable() {
			public void run() {
				if (aIntegral.equals("")) {
					aIntegral = "0";
				}
				if (otherErrorType.equals("0")) {
					Utils.showToast(getApplicationContext(), "输入积分必须是"
							+ aRatioPoint + "的倍数", Toast.LENGTH_LONG);
				} else if (otherErrorType.equals("1")) {
					Utils.showToast(getApplicationContext(), "积分余额不足！", Toast.LENGTH_LONG);
				}
				cancelErrorToasts();
			}
		};
		// Runs COMPUTE_TIME after a valid primary edit. It fills the row with the remainder only
		// when both sides are selected.
		otherAutoFillTask = new Runnable() {
			public void run() {
				if (lzSelected && otherSelected) {
					otherAutoShowIntegar();
				}
				// Also removes the paired lzAutoFillTask, so one auto-fill runs per burst of
				// edits.
				cancelAutoFills();
			}
		};
		lzAutoFillTask = new Runnable() {
			public void run() {
				if (lzSelected && otherSelected) {
					lzAutoShowIntegar();
				}
				cancelAutoFills();
			}
		};
	}

	/**
	 * Removes both pending error-toast runnables. The auto-fill pair is removed by
	 * cancelAutoFills.
	 */
	public void cancelErrorToasts() {
		mHandler.removeCallbacks(lzErrorToastTask);
		mHandler.removeCallbacks(otherErrorToastTask);
	}
	/**
	 * Removes both pending auto-fill runnables. Callers run it before each post, so at most one
	 * auto-fill is pending.
	 */
	public void cancelAutoFills() {
		mHandler.removeCallbacks(otherAutoFillTask);
		mHandler.removeCallbacks(lzAutoFillTask);
	}

	/**
	 * Callers cancel first and then post, so a toast appears TIME after the last edit only.
	 */
	public void postLzErrorToast() {
		mHandler.postDelayed(lzErrorToastTask, TIME);
	}

	public void postOtherErrorToast() {
		mHandler.postDelayed(otherErrorToastTask, TIME);
	}
	public void postOtherAutoFill() {
		mHandler.postDelayed(otherAutoFillTask, COMPUTE_TIME);
	}

	public void postLzAutoFill() {
		mHandler.postDelayed(lzAutoFillTask, COMPUTE_TIME);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pending error toasts and auto-fills are dropped; requests still running on
		// client_queryUnionPoints are cancelled only when the screen closes, as a screen that is
		// only paused still waits for its accounts.
		cancelErrorToasts();
		cancelAutoFills();
		if (client_queryUnionPoints != null && isFinishing()) {
			System.out
					.println("========================client_queryTgCustList退出成功！");
			client_queryUnionPoints.cancelAllRequests(true);
		}
	}

	/**
	 * The reply to the query is handled after onCreate returns, so setViews and setListener are
	 * done before setDatas uses their views and listener.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MResource.getIdByName(getApplicationContext(), "layout",
				"activity_popup_pay_select_integral_mode"));
		instance = this;
		Utils.addActivity(this);
		createHandler();
		bundle = new Bundle();
		// The extras replace the new Bundle. This same bundle is sent with the query, extended and
		// returned as the result on confirmation, and passed to the exchange and add screens.
		bundle = this.getIntent().getExtras();
		totalFee = bundle.getString("totalFee");
		bundle.putString("isBind", "001");
		GetQueryUnionPointsReqMsg(getApplicationContext(), bundle);
		setViews();
		setListener();
	}

	// 初始化Views
	private void setViews() {
		// Views are looked up by resource name through MResource.getIdByName, and onClick compares
		// ids through the same lookup.
		cancel_img = (ImageView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"paymentdetails_popupwindow_cancel"));
		exchange_ll = (LinearLayout) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"integral_account_exchange_ll"));
		add_ll = (LinearLayout) findViewById(MResource.getIdByName(
				getApplicationContext(), "id", "integral_account_add_ll"));
		logoImg = (ImageView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"activity_popup_pay_select_ingeral_mode_logo_iv"));
		custNameTv = (TextView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"activity_popup_pay_select_ingeral_mode_name_tv"));
		balanceTv = (TextView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"activity_popup_pay_select_ingeral_mode_num_tv"));
		conversionRoTv = (TextView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id", "conversion_ratio_tv"));
		convertTv = (TextView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"activity_popup_pay_select_ingeral_mode_edit_tv"));
		integralEt = (EditText) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"activity_popup_pay_select_ingeral_mode_edit_et"));
		selectCb = (CheckBox) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"pay_set_pay_pwd_checkBox_cb"));
		typeLv = (MyListView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"activity_popup_pay_select_integral_mode_lv"));
		typeLv.setFocusable(false);
		integralRl = (RelativeLayout) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"paymentdetails_popupwindow_rl2"));
		sureBtn = (Button) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"paymentdetails_popupwindow_surepay_btn"));
		// The account area stays hidden until setDatas shows it; failed replies hide it again.
		integralRl.setVisibility(View.GONE);
		// The checkbox is not in this click set; its state changes go through the listener from
		// setListener.
		cancel_img.setOnClickListener(this);
		exchange_ll.setOnClickListener(this);
		add_ll.setOnClickListener(this);
		sureBtn.setOnClickListener(this);
	}

	// 初始化数据集
	private void setDatas() {
		integralRl.setVisibility(View.VISIBLE);
		// The first server entry becomes the primary account. The remaining entries fill the list.
		// This needs a non-empty integralTypeList, which the caller ensures, and only index 0 of
		// lzIntegralTypeList is read.
		lzIntegralTypeList.add(integralTypeList.get(0));
		// Positions in this list are the positions used by aPosition, isSelected, edtMap and the
		// adapter.
		otherIntegralTypeList = new ArrayList<IntegralConvertSelectEntitiy>();
		if (integralTypeList != null && integralTypeList.size() > 0) {
			for (int i = 1; i < integralTypeList.size(); i++) {
				otherIntegralTypeList.add(integralTypeList.get(i));
			}
		}
		Utils.setLogoUrl(instance, integralTypeList.get(0).getLogo(), logoImg);
		custNameTv.setText(integralTypeList.get(0).getSimpleName());
		balanceTv
				.setText(integralTypeList.get(0).getBalance() + "积分" + "");
		conversionRoTv.setText(integralTypeList.get(0).getConsumeValue()
				+ "积分=1元");
		// If the box changes state, this runs the listener from setListener. The text watcher is
		// added only at the end of this method, so lzEdited is still false there and the listener
		// can auto-fill the primary amount without the watcher firing.
		selectCb.setChecked(true);
		if (isSelected != null) {
			isSelected = null;
		}
		// These static maps are rebuilt on each load and keyed by position 0..n-1, matching
		// otherIntegralTypeList.
		isSelected = new HashMap<Integer, Boolean>();
		for (int i = 0; i < otherIntegralTypeList.size(); i++) {
			isSelected.put(i, false);
		}
		if (edtMap != null) {
			edtMap = null;
		}
		edtMap = new HashMap<Integer, String>();
		// 初始化积分金额
		for (int i = 0; i < otherIntegralTypeList.size(); i++) {
			edtMap.put(i, "0.00");
		}
		adapter = new IntegralConvertSelectAdapters(this, otherIntegralTypeList,
				mHandler, totalFee);
		typeLv.setAdapter(adapter);
		typeLv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		adapter.setmListView(typeLv);
		// 监听编辑框输入的积分
		integralEt.addTextChangedListener(new EditChangedListener());
	}

	// 输入积分校验
	private boolean checkRatio(double useIg, String consumeValue) {
		// Side effect: stores the step in ratioPoint for the error toasts. With consume value 250
		// the step is 25, so 3000 passes and 3010 fails.
		ratioPoint = getMinScrore(Double.parseDouble(consumeValue));
		// With a zero consume value the step is 0, and the double remainder is NaN, so the check
		// fails.
		return !((useIg % ratioPoint) != 0);
	}

	/**
	 * 获取最小刻度（去掉末尾的0）
	 * 
	 * @param ratio
	 * @return
	 */
	private static int getMinScrore(double ratio) {
		// Divides out trailing factors of ten: 250 becomes 25, 1000 becomes 1 and 300 becomes 3. A
		// fraction such as 12.5 is not divisible by 10, and the cast truncates it to 12. The zero
		// guard is needed because 0 % 10 is 0 and the loop would never end.
		double dRatio = ratio;
		if (dRatio != 0) {
			while (dRatio % 10 == 0) {
				dRatio = dRatio / 10;
			}
			return (int) dRatio;
		} else {
			return 0;
		}
	}

	// 绑定监听器
	private void setListener() {
		// Checking the primary box is refused, by unchecking it again, when the row amount is
		// invalid or the primary text is empty. It is also refused when the text is not a multiple
		// of the step (unless "0"), is above the balance, or is worth more than the order.
		selectCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					// isOtherInputIntegar may uncheck the box itself. That nested call runs the
					// unchecked branch, so the state is read again before going on.
					isOtherInputIntegar(); // 判断其他积分输入是否合法
					if (!selectCb.isChecked()) { // 已被取消选中
						return;
					}
					if ("".equals(integral)) {
						Utils.showToast(PopupPaySelectIntegralModeActivity.this,
								"输入积分不能为空！", Toast.LENGTH_LONG);
						// setChecked(false) re-enters this listener with isChecked false, which
						// clears lzSelected, lzInputValid and cFlag and sets the text to "0.00".
						selectCb.setChecked(false);
						return;
					}
					if (!checkRatio(Double.parseDouble(integral),
							lzIntegralTypeList.get(0).getConsumeValue())
							&& !(integral.equals("0"))) {
						ratioPoint = getMinScrore(Double
								.parseDouble(lzIntegralTypeList.get(0)
										.getConsumeValue()));
						Utils.showToast(PopupPaySelectIntegralModeActivity.this,
								"输入积分必须是" + ratioPoint + "的倍数", Toast.LENGTH_LONG);
						selectCb.setChecked(false);
						return;
					} else {
						if (Double.parseDouble(integral) > Double
								.parseDouble(lzIntegralTypeList.get(0)
										.getBalance())) {
							Utils.showToast(PopupPaySelectIntegralModeActivity.this,
									"积分余额不足！", Toast.LENGTH_LONG);
							selectCb.setChecked(false);
							return;
						}
						// Example: 3000 points at 250 per yuan are worth 12 yuan, which is refused
						// when totalFee is 10.
						double money = Arith.div(Double.parseDouble(integral),
								Double.parseDouble(lzIntegralTypeList.get(0)
										.getConsumeValue()), 2);
						if (money > Double.parseDouble(totalFee)) {
							Utils.showToast(PopupPaySelectIntegralModeActivity.this,
									"输入的积分金额已超过了订单金额！", Toast.LENGTH_LONG);
							selectCb.setChecked(false);
							return;
						} else {
							lzSelected = true;
							cFlag = true;
							if (!checkRatio(
									Double.parseDouble(integral),
									lzIntegralTypeList.get(0)
											.getConsumeValue())) {
								lzInputValid = false;
							} else {
								lzInputValid = true;
							}
							balance = lzIntegralTypeList.get(0).getBalance();
							// The primary is auto-filled only if untouched or zero, and then the
							// row takes what remains. lzAutoShowIntegar updates integral first, so
							// the row auto-fill sees the new primary amount.
							if (cFlag && (!lzEdited || integral.equals("0"))) {

								lzAutoShowIntegar();
							}
							if (acFlag && (!otherEdited || aIntegral.equals("0"))) {
								otherAutoShowIntegar();
							}
						}
					}
				} else {
					lzSelected = false;
					lzInputValid = true;
					cFlag = false;
					// Once setDatas has added the text watcher, this setText runs it, and "0.00"
					// is turned into "0".
					integralEt.setText("0.00");
				}
			}
		});
	}

	// 已选项积分输入逻辑控制
	private void isLzInputIntegar() {
		// Checks the primary amount when message 18 arrives, but only while cFlag is set. A
		// failure unchecks the selected row through the adapter, not the primary box.
		final String balance = lzIntegralTypeList.get(0).getBalance();
		if (cFlag) {
			if (checkRatio(Double.parseDouble(integral), lzIntegralTypeList
					.get(0).getConsumeValue())) {
				if (Double.parseDouble(integral) > Double
						.parseDouble(lzIntegralTypeList.get(0).getBalance())) {
					Utils.showToast(getApplicationContext(), "已选项积分余额不足！", Toast.LENGTH_LONG);
					adapter.setCheckBoxValue(aPosition, false);
					return;
				} else {
					if (Double.parseDouble(integral) - Double.parseDouble(balance) <= 0) {
						// Points for the whole order: totalFee 12 at 250 per yuan is 3000, so 3010
						// points exceed it.
						Double orderPoints = Double.parseDouble(totalFee)
								* Double.parseDouble(lzIntegralTypeList.get(0)
										.getConsumeValue());
						if ((Double.parseDouble(integral) - orderPoints) > 0) {
							Utils.showToast(PopupPaySelectIntegralModeActivity.this,
									"已选项积分金额已超过了订单金额!", Toast.LENGTH_LONG);
							adapter.setCheckBoxValue(aPosition, false);
							return;
						}
					}
				}
			} else {
				Utils.showToast(getApplicationContext(), "已选项输入的积分必须是"
						+ ratioPoint + "的倍数", Toast.LENGTH_LONG);
				// ratioPoint was just set by checkRatio, so the toast shows the primary step.
				adapter.setCheckBoxValue(aPosition, false);
				return;
			}
		}
	}

	// 其他积分输入逻辑
	private void isOtherInputIntegar() {
		// Mirror of isLzInputIntegar for the selected row, run when the primary box is checked.
		// Failures uncheck the primary box, and step and balance failures also reset the primary
		// text to "0".
		if (otherIntegralTypeList != null && otherIntegralTypeList.size() > 0) {
			String aBalance = otherIntegralTypeList.get(aPosition).getBalance();
			if (acFlag) {
				if (adapter.checkRatio(Double.parseDouble(aIntegral),
						otherIntegralTypeList.get(aPosition).getConsumeValue())) {
					if (Double.parseDouble(aIntegral) > Double
							.parseDouble(otherIntegralTypeList.get(aPosition)
									.getBalance())) {
						Utils.showToast(PopupPaySelectIntegralModeActivity.this,
								"已选项积分余额不足！", Toast.LENGTH_LONG);
						selectCb.setChecked(false);
						integralEt.setText("0");
						return;
					} else {
						if (Double.parseDouble(aIntegral)
								- Double.parseDouble(aBalance) <= 0) {
							Double orderPoints = Double.parseDouble(totalFee)
									* Double.parseDouble(otherIntegralTypeList.get(
											aPosition).getConsumeValue());
							if ((Double.parseDouble(aIntegral) - orderPoints) > 0) {
								Utils.showToast(
										PopupPaySelectIntegralModeActivity.this,
										"已选项积分金额已超过了订单金额!", Toast.LENGTH_LONG);
								selectCb.setChecked(false);
							}
						}
					}
				} else {
					Utils.showToast(getApplicationContext(),
							"已选项输入的积分必须是" + aRatioPoint + "的倍数", Toast.LENGTH_LONG);
					selectCb.setChecked(false);
					integralEt.setText("0");
					return;
				}
			}
		}
	}

	/**
	 * 其他积分自动填写
	 */
	private void otherAutoShowIntegar() {
		// Fills the selected row with the points still needed after the primary amount, limited by
		// the row balance and rounded down to the row step, and shows them through the adapter. It
		// acts only while the row amount does not exceed its balance; with no rows it clears
		// cFlag.
		if (otherIntegralTypeList != null && otherIntegralTypeList.size() > 0) {
			double money = 0;
			String aBalance = otherIntegralTypeList.get(aPosition).getBalance();
			money = Arith.div(Double.parseDouble(integral), Double
					.parseDouble(lzIntegralTypeList.get(0).getConsumeValue()), 2);
			double residueIntegral;
			// Without the primary, the row is asked to cover the whole order.
			if (cFlag) {
				residueIntegral = Double.parseDouble(totalFee) - money;
			} else {
				residueIntegral = Double.parseDouble(totalFee);
			}
			if (!((Double.parseDouble(aIntegral) - Double
					.parseDouble(otherIntegralTypeList.get(aPosition).getBalance())) > 0)) {
				// Compares the row balance with the points needed for the remainder. When they are
				// equal or the balance is short, the balance is used; when there is a surplus, the
				// needed points are used, as in lzAutoShowIntegar.
				if (Double.parseDouble(aBalance)
						- (Double.parseDouble(otherIntegralTypeList.get(aPosition)
								.getConsumeValue()) * residueIntegral) == 0) {
					double minScale = adapter.getMinScrore(Double
							.parseDouble(otherIntegralTypeList.get(aPosition).getConsumeValue()));
					int bValue = (int) Arith.div(Double.parseDouble(aBalance),
							minScale, 2);
					double fIntegar = Arith.round(bValue * minScale, 2);
					double dMoney = Arith.div(
							fIntegar,
							Double.parseDouble(otherIntegralTypeList.get(aPosition)
									.getConsumeValue()), 2);
					String iMoney = String.valueOf(dMoney);
					// edtMap is updated before the adapter shows the new amount.
					edtMap.put(aPosition, iMoney);
					adapter.showIntegarMoney(aPosition, fIntegar, iMoney,
							residueIntegral);
				} else if (Double.parseDouble(aBalance)
						- (Double.parseDouble(otherIntegralTypeList.get(aPosition)
								.getConsumeValue()) * residueIntegral) > 0) {
					double minScale = adapter.getMinScrore(Double
							.parseDouble(otherIntegralTypeList.get(aPosition).getConsumeValue()));
					int bValue = (int) Arith.div(
							Double.parseDouble(otherIntegralTypeList.get(aPosition)
									.getConsumeValue())
									* residueIntegral, minScale, 2);
					double fIntegar = Arith.round(bValue * minScale, 2);
					double dMoney = Arith.div(fIntegar, Double
							.parseDouble(otherIntegralTypeList.get(aPosition).getConsumeValue()),
							2);
					String iMoney = String.valueOf(dMoney);
					edtMap.put(aPosition, iMoney);
					adapter.showIntegarMoney(aPosition, fIntegar, iMoney,
							residueIntegral);
				} else if (Double.parseDouble(aBalance)
						- (Double.parseDouble(otherIntegralTypeList.get(aPosition)
								.getConsumeValue()) * residueIntegral) < 0) {
					double minScale = adapter.getMinScrore(Double
							.parseDouble(otherIntegralTypeList.get(aPosition).getConsumeValue()));
					int bValue = (int) Arith.div(Double.parseDouble(aBalance),
							minScale, 2);
					double fIntegar = Arith.round(bValue * minScale, 2);
					double dMoney = Arith.div(fIntegar, Double
							.parseDouble(otherIntegralTypeList.get(aPosition).getConsumeValue()),
							2);
					String iMoney = String.valueOf(dMoney);
					edtMap.put(aPosition, iMoney);
					adapter.showIntegarMoney(aPosition, fIntegar, iMoney,
							residueIntegral);
				}
			}
		} else {
			cFlag = false;
		}
	}

	/**
	 * 自动积分赋值
	 */
	private void lzAutoShowIntegar() {
		// Fills the primary field with the points still needed after the row amount, limited by
		// the primary balance and rounded down to the primary step. It acts only while the current
		// primary amount does not exceed the balance.
		double money = 0;
		if (otherIntegralTypeList != null && otherIntegralTypeList.size() > 0) {
			money = Arith
					.div(Double.parseDouble(aIntegral),
							Double.parseDouble(otherIntegralTypeList.get(aPosition)
									.getConsumeValue()), 2);
		} else {
			// With no rows, the row side cannot count toward the total, so acFlag is cleared.
			acFlag = false;
		}
		double residueIntegral;
		// Example: totalFee 12 and a row worth 5 yuan leave 7 yuan for the primary.
		if (acFlag) {
			residueIntegral = Double.parseDouble(totalFee) - money;
		} else {
			residueIntegral = Double.parseDouble(totalFee);
		}
		if (!((Double.parseDouble(integral) - Double
				.parseDouble(lzIntegralTypeList.get(0).getBalance())) > 0)) {
			// Needed points are consumeValue × remainder, such as 250 × 12 = 3000. If the balance
			// equals it or falls short, the balance is filled; if there is a surplus, the needed
			// points are filled.
			if (Double.parseDouble(balance)
					- (Double.parseDouble(lzIntegralTypeList.get(0)
							.getConsumeValue()) * residueIntegral) == 0) {
				int minScale = getMinScrore(Double
						.parseDouble(lzIntegralTypeList.get(0)
								.getConsumeValue()));
				// Rounds the balance down to the step: balance 2010 with step 25 gives 80 steps,
				// so 2000 points are filled.
				int bValue = (int) Arith.div(Double.parseDouble(balance),
						minScale, 2);
				// bValue and minScale are ints here, so the text has no decimal part, unlike the
				// row side, which rounds a double.
				String fIntegar = String.valueOf(bValue * minScale);
				double dMoney = Arith.div(
						Double.parseDouble(fIntegar),
						Double.parseDouble(lzIntegralTypeList.get(0)
								.getConsumeValue()), 2);
				String iMoney = String.valueOf(dMoney);
				// After setDatas has added the watcher, this setText runs afterTextChanged, which
				// sets lzEdited and may schedule the row auto-fill. integral is then read back
				// from the field.
				integralEt.setText(fIntegar);
				convertTv.setText("积分=" + iMoney + "元");
				integral = integralEt.getText().toString().trim();
			} else if (Double.parseDouble(balance)
					- (Double.parseDouble(lzIntegralTypeList.get(0)
							.getConsumeValue()) * residueIntegral) > 0) {
				int minScale = getMinScrore(Double
						.parseDouble(lzIntegralTypeList.get(0)
								.getConsumeValue()));
				// Example: balance 5000, consume 250, remainder 12 yuan: 3000 points are needed,
				// which is 120 steps of 25, so 3000 points and 12 yuan are shown.
				int bValue = (int) Arith.div(
						Double.parseDouble(lzIntegralTypeList.get(0)
								.getConsumeValue())
								* residueIntegral, minScale, 2);
				String fIntegar = String.valueOf(bValue * minScale);
				double dMoney = Arith
						.div(Double.parseDouble(fIntegar), Double
								.parseDouble(lzIntegralTypeList.get(0)
										.getConsumeValue()), 2);
				String iMoney = String.valueOf(dMoney);
				integralEt.setText(fIntegar);
				convertTv.setText("积分=" + iMoney + "元");
				integral = integralEt.getText().toString().trim();
			} else if (Double.parseDouble(balance)
					- (Double.parseDouble(lzIntegralTypeList.get(0)
							.getConsumeValue()) * residueIntegral) < 0) {
				int minScale = getMinScrore(Double
						.parseDouble(lzIntegralTypeList.get(0)
								.getConsumeValue()));
				int bValue = (int) Arith.div(Double.parseDouble(balance),
						minScale, 2);
				String fIntegar = String.valueOf(bValue * minScale);
				double dMoney = Arith
						.div(Double.parseDouble(fIntegar), Double
								.parseDouble(lzIntegralTypeList.get(0)
										.getConsumeValue()), 2);
				String iMoney = String.valueOf(dMoney);
				integralEt.setText(fIntegar);
				convertTv.setText("积分=" + iMoney + "元");
				integral = integralEt.getText().toString().trim();
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Taps that Utils.isFastClick flags do nothing.
		if (!Utils.isFastClick()) {
			if (v.getId() == MResource.getIdByName(getApplicationContext(),
					"id", "paymentdetails_popupwindow_cancel")) {
				finish();
			} else if (v.getId() == MResource.getIdByName(
					getApplicationContext(), "id",
					"pay_set_pay_pwd_checkBox_cb")) {
			} else if (v.getId() == MResource.getIdByName(
					getApplicationContext(), "id",
					"paymentdetails_popupwindow_surepay_btn")) { // 确认支付
				// The order matters. check() validates the amounts, stores them in bundle and sets
				// checkPassed. checkPrice() sets lzMoney, oMoney and priceCheckPassed. isMoneyRight() then checks
				// the sum once more before the result is returned.
				check();
				if (checkPassed == false) {
					return;
				}
				checkPrice();
				if (priceCheckPassed) { // 数据合法
					if (lzSelected) {
						bundle.putSerializable("lzEntity",
								lzIntegralTypeList.get(0));
						bundle.putString("lzMoney", lzMoney);
					}
					if (otherSelected) {
						bundle.putSerializable("oEntity", otherEntity);
						bundle.putString("oMoney", oMoney);
					}
					// Both flags are put whether or not each side is selected, so the receiver
					// knows which amounts are present.
					bundle.putBoolean("lzflag", lzSelected);
					bundle.putBoolean("oflag", otherSelected);
					// This last check reads the field text and aIntegral again. If it fails, the
					// entries already put in bundle stay there.
					if (!isMoneyRight()) {
						return;
					}
					Intent intent = new Intent(this,
							PopupSelectorPayWayActivity.class);
					intent.putExtras(bundle);
					setResult(
							com.mirolio.pay.common.Common.ACTIVITY_FOR_RESULT_INTEGRAL_PAY_RESULT,
							intent);
					finish();
				}
			} else if (v.getId() == MResource.getIdByName(
					getApplicationContext(), "id",
					"integral_account_exchange_ll")) { // 积分兑换
				// The exchange and add screens get the same bundle, including any amounts check
				// has stored.
				Intent intent = new Intent(this,
						PopupPaySelectIntegraExchangeListActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (v.getId() == MResource.getIdByName(
					getApplicationContext(), "id", "integral_account_add_ll")) {
				Intent intent = new Intent(this,
						PopupPaySelectIntegralModeListActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	}

	/**
	 * 判断积分金额是否超过订单金额
	 */
	private boolean isMoneyRight() {
		// Recomputes both amounts from the field and aIntegral and refuses if their sum exceeds
		// totalFee. Example: 2000 points at 250 per yuan (8 yuan) plus 5 yuan from a row is 13,
		// which is over a total of 12.
		double lzMoney = 0, oMoney = 0;
		if (lzSelected) {
			lzMoney = Arith.div(Double.parseDouble(integralEt.getText()
					.toString()), Double.parseDouble(lzIntegralTypeList.get(0)
					.getConsumeValue()), 2);
		}
		if (otherSelected) {
			oMoney = Arith.div(Double.parseDouble(aIntegral), Double
					.parseDouble(otherIntegralTypeList.get(aPosition)
							.getConsumeValue()), 2);
		}
		double fMoney = Arith.add(lzMoney, oMoney);
		if (fMoney > Double.parseDouble(totalFee)) {
			Utils.showToast(getApplicationContext(), "消费金额超过订单金额！", Toast.LENGTH_LONG);
			return false;
		}
		return true;
	}

	/**
	 * 检查使用积分部分是否超出订单金额
	 */
	private void checkPrice() {
		// Resets both amounts, then fills them from the field text and aIntegral. lzMoney and
		// oMoney are what confirmation returns.
		lzMoney = "0.00";
		oMoney = "0.00";
		if (lzSelected) {
			lzMoney = Utils.formatMoney(Arith.div(Double.parseDouble(integralEt
					.getText().toString()), Double
					.parseDouble(lzIntegralTypeList.get(0).getConsumeValue()), 2));
			if (Double.parseDouble(integral) > Double
					.parseDouble(integralTypeList.get(0).getBalance())) {
				Utils.showToast(getApplicationContext(), "积分余额不足！", Toast.LENGTH_LONG);
				return;
			}
		}
		if (otherSelected) {
			oMoney = Utils.formatMoney(Arith.div(Double.parseDouble(aIntegral),
					Double.parseDouble(otherIntegralTypeList.get(aPosition)
							.getConsumeValue()), 2));
			if (Double.parseDouble(aIntegral) > Double
					.parseDouble(otherIntegralTypeList.get(aPosition).getBalance())) {
				Utils.showToast(getApplicationContext(), "积分余额不足！", Toast.LENGTH_LONG);
				return;
			}
		}
		// priceCheckPassed becomes true only after both balance checks above have passed.
		priceCheckPassed = true;
		double moneyNum = Arith.add(Double.parseDouble(lzMoney),
				Double.parseDouble(oMoney));
		if (moneyNum > Double.parseDouble(totalFee)) {
			Utils.showToast(getApplicationContext(), "所消费金额超过订单金额！", Toast.LENGTH_LONG);
			priceCheckPassed = false;
			return;
		}
	}

	//为添加栏目的checkPassed赋值
	private void check() {
		// Starts as passed. Each failure clears checkPassed and shows a toast, and onClick stops
		// while it is false.
		checkPassed = true;
		if (lzSelected || otherSelected) {
			if (!lzSelected) {
				lzInputValid = true;
			}
			if (!otherSelected) {
				otherInputValid = true;
			}
			if (lzSelected) {

				String lzIntegralNum = integralEt.getText().toString().trim();
				// Refuses empty text, "0" and any text starting with 0, such as "0.00".
				if (TextUtils.isEmpty(lzIntegralNum)
						|| "0".equals(lzIntegralNum)
						|| new StringBuilder(String.valueOf(lzIntegralNum.charAt(0))).toString()
								.equals("0")) {
					checkPassed = false;
					Utils.ToastCenter(getApplicationContext(), "积分数量不能为0");
					return;
				}
				// Stored in bundle before the validity flags below are checked.
				bundle.putString("lzIntegralNum", lzIntegralNum);
			}
			if (otherSelected) {
				String otIntegralNum = aIntegral;
				if (TextUtils.isEmpty(otIntegralNum)
						|| "0".equals(otIntegralNum)
						|| Double.parseDouble(otIntegralNum) == 0) {
					checkPassed = false;
					Utils.ToastCenter(getApplicationContext(), "积分数量不能为0");
					return;
				}
				bundle.putString("otIntegralNum", otIntegralNum);
			}
			// A primary step error is reported before a row step error.
			if (!lzInputValid) {
				checkPassed = false;
				Utils.showToast(getApplicationContext(), "输入积分必须是" + ratioPoint
						+ "的倍数", Toast.LENGTH_LONG);
			} else if (!otherInputValid) {
				checkPassed = false;
				Utils.showToast(getApplicationContext(), "输入积分必须是" + aRatioPoint
						+ "的倍数", Toast.LENGTH_LONG);
			}
		} else {
			checkPassed = false;
			Utils.showToast(getApplicationContext(), "您还未选择支付方式！", Toast.LENGTH_LONG);
		}
	}

	/**
	 * Handles the account query reply. Both failure forms show an error dialog and dismiss the
	 * progress dialog; success decrypts and parses the reply.
	 */
	JsonHttpResponseHandler QueryUnionPointsHandler = new JsonHttpResponseHandler() {
		@Override
		public void onStart() {
			super.onStart();
			Log.i("info", "onStart");
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			Log.i("onfailure====解析获取积分兑换列表请求报文返回报文"
					+ errorResponse, throwable.toString());
			Utils.ErrorClossDialog(PopupPaySelectIntegralModeActivity.this,
					"连接超时,请检查您的网络。请查看订单详情!");
			DownLoadDialog.dismissProgressDialog();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
			Log.i("info", "onFailure");
			Utils.ErrorClossDialog(PopupPaySelectIntegralModeActivity.this,
					"连接超时,请检查您的网络。请查看订单详情!");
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
			UXUNMSGEncrypt parser = UXUNMSGEncrypt.getInstance();
			String decryptStr = parser.decrypt(response);
			Log.i("TAG", "获取积分兑换列表请求报文返回报文：" + decryptStr);
			try {
				DownLoadDialog.dismissProgressDialog();
				JSONObject json = new JSONObject(decryptStr);
				// The reply nests unionPointRspMsg, then msgrsp, which holds retcode, retshow and
				// unionpoints.
				JSONObject responseMsg = json
						.getJSONObject("unionPointRspMsg");
				JSONObject body = responseMsg.getJSONObject("msgrsp");
				String retcode = body.getString("retcode");
				String retshow = body.getString("retshow");
				// "0000" means success. Any other code shows retshow and hides the account area.
				if ("0000".equals(retcode)) {
					Object unionpointsObj = body.get("unionpoints");
					String custName = null;
					String balance = null;
					String feesrate = null;
					String custId = null;
					String custNo = null;
					String logo = null;
					String custType = null;
					String consumeValue = null;
					String pointsType = null;
					String simpleName = null;

					integralTypeList = new ArrayList<IntegralConvertSelectEntitiy>();
					// unionpoints may be an array of accounts or a single object; both forms fill
					// the same list.
					if (unionpointsObj instanceof JSONArray) {
						JSONArray unionpointsArray = body
								.getJSONArray("unionpoints");
						for (int i = 0; i < unionpointsArray.length(); i++) {
							JSONObject objs = unionpointsArray.getJSONObject(i);
							if (!objs.isNull("custName")) {
								custName = objs.getString("custName");
							}
							if (!objs.isNull("balance")) {
								balance = objs.getString("balance");						//积分余额
							}
							if (!objs.isNull("feesrate")) {
								feesrate = objs.getString("feesrate");                      //兑换汇率
							}
							if (!objs.isNull("custId")) {
								custId = objs.getString("custId");                          //客户ID
							}
							if (!objs.isNull("custNo")) {
								custNo = objs.getString("custNo");							//客号
							}
							if (!objs.isNull("logo")) {
								logo = objs.getString("logo");                              //logo
							}
							if (!objs.isNull("custType")) {
								custType = objs.getString("custType");                      //积分标示
							}
							if (!objs.isNull("consumeValue")) {
								consumeValue = objs.getString("consumeValue");				//消费积分点值
							}
							if (!objs.isNull("pointsType")) {
								pointsType = objs.getString("pointsType");					//积分类型
							}
							if (!objs.isNull("simpleName")) {
								simpleName = objs.getString("simpleName");					//户名简称
							}
							entity = new IntegralConvertSelectEntitiy(custName, balance,
									feesrate, custId, custNo, logo, custType, "",
									consumeValue, pointsType,simpleName);
							integralTypeList.add(entity);
						}
					} else if (unionpointsObj instanceof JSONObject) {
						JSONObject objs = body
								.getJSONObject("unionpoints");
						if (!objs.isNull("custName")) {
							custName = objs.getString("custName");
						}
						if (!objs.isNull("balance")) {
							balance = objs.getString("balance");						//积分余额
						}
						if (!objs.isNull("feesrate")) {
							feesrate = objs.getString("feesrate");                      //兑换汇率
						}
						if (!objs.isNull("custId")) {
							custId = objs.getString("custId");                          //客户ID
						}
						if (!objs.isNull("custNo")) {
							custNo = objs.getString("custNo");							//客号
						}
						if (!objs.isNull("logo")) {
							logo = objs.getString("logo");                              //logo
						}
						if (!objs.isNull("custType")) {
							custType = objs.getString("custType");                      //积分标示
						}
						if (!objs.isNull("consumeValue")) {
							consumeValue = objs.getString("consumeValue");				//消费积分点值
						}
						if (!objs.isNull("pointsType")) {
							pointsType = objs.getString("pointsType");					//积分类型
						}
						if (!objs.isNull("simpleName")) {
							simpleName = objs.getString("simpleName");					//户名简称
						}
						entity = new IntegralConvertSelectEntitiy(custName, balance,
								feesrate, custId, custNo, logo, custType, "",
								consumeValue, pointsType,simpleName);
						integralTypeList.add(entity);
					}
					// setDatas needs at least one account, so an empty array leaves the area
					// hidden.
					if (integralTypeList != null && integralTypeList.size() > 0) {
						setDatas();
					}

				} else {
					Toast.makeText(getApplicationContext(), retshow, 1000)
							.show();
					integralRl.setVisibility(View.GONE);
				}
			} catch (JSONException e) {
				// A malformed reply also hides the account area.
				integralRl.setVisibility(View.GONE);
				e.printStackTrace();
			}
		}
	};

	/**
	 * Set when the query is sent; onPause cancels its requests once the screen is finishing.
	 */
	private AsyncHttpClient client_queryUnionPoints = null;
	/**
	 * 获取积分兑换列表
	 * 
	 * @param context
	 * @param bundle
	 */
	private void GetQueryUnionPointsReqMsg(Context context, Bundle bundle) {
		// Shows a progress dialog that the reply handlers dismiss, then posts the request built
		// from bundle to Common.QUERYUNIONPOINTS.
		DownLoadDialog.showMyProgressDialog(this, "示例支付");// 加载进度框
		JSONObject reqMsg = GetHeadMsg.GetQueryUnionPointsReqMsg(
				"unionPointReqMsg", bundle, this);
		String body = reqMsg.toString();
		try {
			client_queryUnionPoints = AsyncHttpUtils.getHttpClient();
			// A 20-second timeout, with one retry whose retry timeout is 10 seconds.
			client_queryUnionPoints.setTimeout(20 * 1000);
			client_queryUnionPoints.setMaxRetriesAndTimeout(1, 10 * 1000);
			AsyncHttpUtils.post(context, body, QueryUnionPointsHandler,
					Common.QUERYUNIONPOINTS);
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	// 编辑框的监听器
	class EditChangedListener implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		/**
		 * Runs after each change of the primary field, including setText calls made here and by
		 * auto-fill. It stores the text in integral, normalises leading zeros, and checks the
		 * order total, step and balance. It then updates the yuan label and lzMoney and posts the
		 * delayed toast or the row auto-fill.
		 */
		@Override
		public void afterTextChanged(Editable s) {
			lzEdited = true;
			integral = s.toString();
			// Empty text counts as 0, so later parsing never sees an empty string.
			if (integral == null || integral.equals("")) {
				integral = "0";
			}
			// A leading zero on longer text, such as "05" or "0.00", replaces the text with "0"
			// under a one-character limit. The nested call for "0" has length 1 and sets the limit
			// back to 12.
			if (!"".equals(integral) && integral.length() == 1) {
				integralEt.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
						12) });
			} else if (!"".equals(integral)
					&& new StringBuilder(String.valueOf(integral.charAt(0))).toString().equals(
							"0")) {
				integralEt
						.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
								1) });
				integralEt.setText("0");
			} else {
				integralEt.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
						12) });
			}
			// The order check runs first and only when the amount does not exceed the balance.
			// Points above totalFee × consumeValue show a toast and return, leaving lzMoney and
			// the label unchanged.
			if (!"".equals(integral) && integral.length() != 0) {
				// 已选项积分金额是否超过订单金额
				if ((Double.parseDouble(integral) - Double
						.parseDouble(balance)) <= 0) {
					Double orderPoints = Double.parseDouble(totalFee)
							* Double.parseDouble(lzIntegralTypeList.get(0)
									.getConsumeValue());
					if ((Double.parseDouble(integral) - orderPoints) > 0) {
						Utils.showToast(PopupPaySelectIntegralModeActivity.this,
								"已选项积分金额已超过了订单金额!", Toast.LENGTH_LONG);
						return;
					}
				}
				if (checkRatio(Double.parseDouble(integral),
						lzIntegralTypeList.get(0).getConsumeValue())) {
					// integralTypeList index 0 is the same account as lzIntegralTypeList index 0.
					double money = Arith.div(Double.parseDouble(integral),
							Double.parseDouble(integralTypeList.get(0)
									.getConsumeValue()), 2);
					// 已选项积分余额不足
					if (Double.parseDouble(integral) > Double
							.parseDouble(integralTypeList.get(0)
									.getBalance())) {

						convertTv.setText("积分=" + Utils.formatMoney(money) + "元");
						lzMoney = Utils.formatMoney(money);
						// Over balance: the toast is shown after TIME, but lzInputValid stays true, so
						// the balance is checked again in checkPrice.
						errorType = 1;
						cancelErrorToasts();
						postLzErrorToast();
						lzInputValid = true;
					} else { // 已选项积分余额充足
						cancelErrorToasts();
						convertTv.setText("积分=" + Utils.formatMoney(money) + "元");
						lzMoney = Utils.formatMoney(money);
						lzInputValid = true;
						// A valid primary amount schedules the row auto-fill, which acts only if
						// both sides are selected.
						cancelAutoFills();
						postOtherAutoFill();
					}
				} else if (Double.parseDouble(integral) == 0) {
					cancelErrorToasts();
					convertTv.setText("积分=0.00元");
					lzMoney = "0.00";
					lzInputValid = true;
					cancelAutoFills();
					postOtherAutoFill();
				} else { // 积分不合法的处理
					// Not a multiple of the step: lzInputValid false makes check() refuse confirmation
					// until the amount is changed.
					errorType = 0;
					convertTv.setText("积分=0.00元");
					cancelErrorToasts();
					postLzErrorToast();
					lzInputValid = false;
				}
			} else {
				// 如果编辑框内容为空，将显示的积分兑换金额设置为"积分=0.00元"
				cancelErrorToasts();
				convertTv.setText("积分=0.00元");
			}
		}
	}

}
