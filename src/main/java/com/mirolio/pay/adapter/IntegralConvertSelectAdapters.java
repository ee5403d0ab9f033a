/*
 * Backs a list of point-redemption rows, each with a points field, a checkbox and a money label,
 * for two popup activities whose static isSelected and edtMap maps hold each row's check state and
 * label text. Typing in a row runs a watcher that records the points in map, checks them against
 * the balance, the order total and the step size, and reports the result to the caller's handler
 * as message 17. Checking a row validates the same value and reports the selected row to that
 * handler as message 18, keeping one row selected at a time through oPos. Row views are changed
 * later through the private rowHandler, whose messages 16, 18 and 23 find rows by position among
 * the visible children of mListView, so mListView must be set before rows can be updated.
 */
package com.mirolio.pay.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mirolio.pay.activity.MResource;
import com.mirolio.pay.activity.popup.PopupPaySelectIntegralModeActivity;
import com.mirolio.pay.activity.popup.PopupPaySelectIntegralModeBhLifeActivity;
import com.mirolio.pay.entity.IntegralConvertSelectEntitiy;
import com.mirolio.pay.util.Arith;
import com.mirolio.pay.util.ExtendedEditText;
import com.mirolio.pay.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IntegralConvertSelectAdapters extends BaseAdapter {

	/**
	 * Order amount as a decimal string; it is parsed with Double.parseDouble on each check, so it
	 * must stay numeric.
	 */
	private String totalFee = "0";
	private Activity context;
	/**
	 * Payload of the last message 18 sent to mHandler, in this order: selection map, entity,
	 * points text, money text and row position. A new list replaces it on each send.
	 */
	private List<Object> mlist = new ArrayList<Object>();

	/**
	 * Rows to show. It is kept by reference and each entity's money is written into it, so the
	 * caller's own list carries the results.
	 */
	private List<IntegralConvertSelectEntitiy> integralTypeList1;

	private final LayoutInflater mLayoutInflater;
	/**
	 * Holder of the row bound most recently; getView and setCheckBoxValue use this field, not a
	 * per-row local.
	 */
	private ViewHolder viewHolder = null;
	private IntegralConvertSelectEntitiy entity = null;
	private Handler mHandler;
	/**
	 * Row the current listener or watcher is acting on; helpers such as setItemEdtData read it
	 * instead of taking a position.
	 */
	private int curPos = 0;
	/**
	 * Set to 1 by showIntegarMoney so the next watcher run reports autoTag "1" in message 17;
	 * setItemEdtData then resets it to -1.
	 */
	int mTag = -1;

	/**
	 * Money text per row, as last written by updateItem or showIntegarMoney; the checkbox listener
	 * reports it in place of a freshly computed amount.
	 */
	private Map<Integer, String> fmMap = null;
	/**
	 * Points text per row, as last typed or set; "0" is seeded when a row is inflated and "0.0"
	 * when a row is cleared.
	 */
	private HashMap<Integer, String> map = new HashMap<Integer, String>();
	private ListView mListView;
	/**
	 * Row currently reported as selected, or -1 before the first check; message 23 moves it to the
	 * newly checked row.
	 */
	private int oPos = -1;
	private int nPos = -1;
	Handler sHandler;
	boolean b = false;
	/**
	 * True only while getView restores a checkbox from isSelected, so the listener can tell that
	 * restore apart from a user check.
	 */
	private boolean bindFlag = false;

	public IntegralConvertSelectAdapters(Activity context,
			List<IntegralConvertSelectEntitiy> integralTypeList1,
			Handler mHandler, String totalFee) {
		super();
		this.context = context;
		mLayoutInflater = LayoutInflater.from(context);
		this.mHandler = mHandler;
		this.totalFee = totalFee;
		this.integralTypeList1 = integralTypeList1;
		// fmMap is still null when the constructor runs, so this always creates it.
		if (null == fmMap) {
			fmMap = new HashMap<Integer, String>();
		}
	}

	/**
	 * Cash-payment state from setCashPayState, read by isCashPay: whether cash is selected, a flag
	 * ("1" and "2" are handled) and the selected balance as a string.
	 */
	private String selectedBal = "0";
	private boolean cashSedState = false;
	private String balanFlag = "-1";
	/**
	 * Amount left to pay after the selected balance, as computed by isCashPay.
	 */
	private double soTotalFee = 0;

	public double getSoTotalFee() {
		return soTotalFee;
	}

	public void setSoTotalFee(double soTotalFee) {
		this.soTotalFee = soTotalFee;
	}

	public ListView getmListView() {
		return mListView;
	}

	public void setmListView(ListView mListView) {
		this.mListView = mListView;
	}

	@Override
	public int getCount() {
		// A null list and an empty list both give zero rows.
		if (null != integralTypeList1 && integralTypeList1.size() > 0) {
			return integralTypeList1.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than the entity; row data is read from
		// integralTypeList1.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// entity is a shared field that is overwritten on every bind; the listeners below read the
		// list by position instead.
		entity = integralTypeList1.get(position);
		if (null == convertView) {
			viewHolder = new ViewHolder();
			// The layout and view ids are resolved by name at runtime through MResource.
			convertView = mLayoutInflater
					.inflate(
							MResource
									.getIdByName(
											context,
											"layout",
											"activity_popup_pay_select_ingeral_mode_edit_item"),
							null);

			viewHolder.integralRulePr = (RelativeLayout) convertView
					.findViewById(MResource
							.getIdByName(context, "id",
									"pay_add_bankcard_popup_integral_pr"));

			viewHolder.logoImg = (ImageView) convertView
					.findViewById(MResource
							.getIdByName(
									context,
									"id",
									"activity_popup_pay_select_ingeral_mode_logo_iv"));
			viewHolder.payTypeTv = (TextView) convertView
					.findViewById(MResource
							.getIdByName(
									context,
									"id",
									"activity_popup_pay_select_ingeral_mode_name_tv"));
			viewHolder.ingeraNumTv = (TextView) convertView
					.findViewById(MResource
							.getIdByName(
									context,
									"id",
									"activity_popup_pay_select_ingeral_mode_num_tv"));
			viewHolder.convertTv = (TextView) convertView
					.findViewById(MResource
							.getIdByName(
									context,
									"id",
									"activity_popup_pay_select_ingeral_mode_edit_tv"));
			viewHolder.conversionRoTv = (TextView) convertView
					.findViewById(MResource.getIdByName(context, "id",
							"conversion_ratio_tv"));
			viewHolder.integralEt = (ExtendedEditText) convertView
					.findViewById(MResource
							.getIdByName(
									context,
									"id",
									"activity_popup_pay_select_ingeral_mode_edit_et"));
			viewHolder.selectCk = (CheckBox) convertView.findViewById(MResource
					.getIdByName(context, "id", "pay_set_pay_pwd_checkBox_cb"));
			// The initial "0" entry is set only when a row is inflated; the tags are set on every
			// bind, as a reused row may have shown another position.
			viewHolder.selectCk.setTag(position);
			viewHolder.integralEt.setTag(position);
			// New rows start at "0" in both the field and map; no watcher fires here, because the
			// watcher is attached further down.
			viewHolder.integralEt.setText("0");
			map.put(position, "0");
			convertView.setTag(viewHolder);
		} else {
			// A recycled row keeps the holder stored in its view tag when it was inflated.
			viewHolder = (ViewHolder) convertView.getTag();
			viewHolder.selectCk.setTag(position);
			viewHolder.integralEt.setTag(position);
		}

		Utils.setLogoUrl(context, entity.getLogo(), viewHolder.logoImg);

		viewHolder.payTypeTv.setText(entity.getSimpleName());
		// The balance and the conversion rate are shown as raw strings with a points suffix; the
		// rate reads consumeValue points to one yuan.
		viewHolder.ingeraNumTv.setText(entity.getBalance() + "积分");

		viewHolder.conversionRoTv.setText(entity.getConsumeValue() + "积分=1元");

		// The rule panel shows only for rows whose short name contains the literal above; tapping
		// it opens a dialog saying fractional points are rounded up.
		if (entity.getSimpleName().contains("移动")) {
			viewHolder.integralRulePr.setVisibility(View.VISIBLE);
		} else {
			viewHolder.integralRulePr.setVisibility(View.GONE);
		}

		viewHolder.integralRulePr.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.pwdErrorDialog(
						context,
						"注意：根据移动积分兑换规则，凡输入有小数时，在兑换时都会向上取整。（例如：0.84积分=1积分）");
			}
		});

		// A new listener replaces the previous one on each bind, and the tag ties it to the
		// current position.
		viewHolder.selectCk
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Skips the restore done at the end of getView.
						if (bindFlag) {
							return;
						}
						// curPos is shared by every row; the tag makes it point at the row that
						// fired.
						curPos = (Integer) buttonView.getTag();
						// getCurrentFocus can return null, and the resulting exception is caught.
						try {
							InputMethodManager inputMethodManager = (InputMethodManager) context
									.getSystemService(Service.INPUT_METHOD_SERVICE);
							inputMethodManager.hideSoftInputFromWindow(context
									.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						} catch (Exception e) {
							e.printStackTrace();
						}

						// Recomputes soTotalFee from the cash state before the change is handled.
						isCashPay((Integer) buttonView.getTag());
						// The checked path validates the stored points in order: a lone "." is
						// rejected, then the value must be "0" or a multiple of the row's step,
						// then at most the balance, and then its money at most totalFee. Any
						// failure shows a toast and unchecks the row.
						if (isChecked) {

							if (context instanceof PopupPaySelectIntegralModeActivity) {

								PopupPaySelectIntegralModeActivity.isSelected
										.put((Integer) buttonView.getTag(),
												isChecked);
							} else if (context instanceof PopupPaySelectIntegralModeBhLifeActivity) {

								PopupPaySelectIntegralModeBhLifeActivity.isSelected
										.put((Integer) buttonView.getTag(),
												isChecked);

							}

							// Points come from map, and default to "0" when the row has no entry
							// or an empty one.
							String integral = "0";
							String fMoney = "";
							if (null != map && map.get(curPos) != null
									&& !map.get(curPos).equals("")) {
								integral = map.get(curPos);
							}
							if (".".equals(integral)) {
								Utils.showToast(context, "输入的积分不正确！",
										Toast.LENGTH_LONG);
							} else {

								// Step for this row; for example, a consumeValue of 250 gives 2.5
								// points.
								ratioPoint = getMinScrore(Double
										.parseDouble(integralTypeList1.get(
												curPos).getConsumeValue()));
								if (!"".equals(integral)) {
									if (checkRatio(Double.parseDouble(integral))
											|| integral.equals("0")) {
										// Compares the raw points with the balance; for example,
										// 600 typed against a balance of 500 unchecks the row.
										if (Double.parseDouble(integral) > Double
												.parseDouble(integralTypeList1
														.get(curPos)
														.getBalance())) {

											Utils.showToast(context,
													"积分余额不足！",
													Toast.LENGTH_LONG);
											setCheckBoxValue(
													(Integer) buttonView
															.getTag(), false);
										} else {

											// Money is the points divided by consumeValue at two
											// decimals: 500 points at 250 per yuan give 2.00,
											// which is then compared with totalFee.
											double money = Arith
													.div(Double
															.parseDouble(integral),
															Double.parseDouble(integralTypeList1
																	.get(
																			curPos)
																	.getConsumeValue()),
															2);

											if (money > Double
													.parseDouble(totalFee)) {
												Utils.showToast(context,
														"输入的积分金额已超过了订单金额！",
														Toast.LENGTH_LONG);
												setCheckBoxValue(
														(Integer) buttonView
																.getTag(),
														false);
											} else {

												double money1 = Arith
														.div(Double
																.parseDouble(integral),
																Double.parseDouble(integralTypeList1
																		.get(
																				curPos)
																		.getConsumeValue()),
																2);
												// The formatted money is written into the shared
												// entity, so the caller's list carries it.
												IntegralConvertSelectEntitiy nEntity = integralTypeList1
														.get(curPos);
												nEntity.setMoney(Utils
														.formatMoney(money1));

												// fmMap holds the label value last shown for the
												// row; the freshly computed amount is sent only when
												// that value is missing.
												if (fmMap.size() != 0
														&& fmMap.get(curPos) != null) {
													fMoney = fmMap
															.get(curPos);
												} else {
													fMoney = String
															.valueOf(money1);
												}

												// First selection: this row becomes oPos and is
												// reported directly as message 18 with the selection
												// map, entity, points, money and row.
												if (oPos == -1) {

													oPos = curPos;

													mlist = new ArrayList<Object>();
													if (context instanceof PopupPaySelectIntegralModeActivity) {
														mlist.add(PopupPaySelectIntegralModeActivity.isSelected);
													} else if (context instanceof PopupPaySelectIntegralModeBhLifeActivity) {
														mlist.add(PopupPaySelectIntegralModeBhLifeActivity.isSelected);
													}
													mlist.add(nEntity);
													mlist.add(integral);
													mlist.add(fMoney);
													mlist.add(oPos);
													mHandler.sendMessage(mHandler.obtainMessage(18, mlist));
													System.out.println("++++++++++++++++integral+++++++++++++++"+integral);

												} else {

													// Another row was selected before, so message 23 on
													// rowHandler unchecks it and then reports this row,
													// which gives radio-button behaviour.
													if (oPos != curPos) {

														nPos = curPos;

														setCheckBoxRadio(oPos, nPos, nEntity, integral, fMoney);
														System.out.println("+++-------+integral+++++------+++"+integral);
													} else {

														// Same row again: it is reported with curPos, which
														// equals oPos here.
														mlist = new ArrayList<Object>();
														if (context instanceof PopupPaySelectIntegralModeActivity) {
															mlist.add(PopupPaySelectIntegralModeActivity.isSelected);
														} else if (context instanceof PopupPaySelectIntegralModeBhLifeActivity) {
															mlist.add(PopupPaySelectIntegralModeBhLifeActivity.isSelected);
														}
														mlist.add(nEntity);
														mlist.add(integral);
														mlist.add(fMoney);
														mlist.add(curPos);
														mHandler.sendMessage(mHandler.obtainMessage(18, mlist));
														System.out.println("++*******++integral++++++******++++"+integral);
													}

												}

											}
										}

									} else {
										Utils.showToast(context, "输入积分必须是"
												+ ratioPoint + "的倍数",
												Toast.LENGTH_LONG);
										setCheckBoxValue(
												(Integer) buttonView.getTag(),
												false);
									}
								} else {
									Utils.showToast(context, "输入积分不能为空！",
											Toast.LENGTH_LONG);
									setCheckBoxValue(
											(Integer) buttonView.getTag(), false);
								}
							}

						} else {

							// The unchecked path records false, resets the field to "0.0" through
							// setEditTextValue, and reports the row by the same three routes as
							// the checked path.
							if (context instanceof PopupPaySelectIntegralModeActivity) {

								PopupPaySelectIntegralModeActivity.isSelected
										.put((Integer) buttonView.getTag(),
												isChecked);
							} else if (context instanceof PopupPaySelectIntegralModeBhLifeActivity) {

								PopupPaySelectIntegralModeBhLifeActivity.isSelected
										.put((Integer) buttonView.getTag(),
												isChecked);

							}
							// After this call map holds "0.0" for the row, so the money below
							// works out to zero.
							setEditTextValue((Integer) buttonView.getTag());

							String integral = "0";
							String fMoney = "";
							if (null != map && map.get(curPos) != null
									&& !map.get(curPos).equals("")) {
								integral = map.get(curPos);
							}

							// For example, "0.0" divided by 250 gives 0.00. The direct reports
							// carry the literal "0.00", while the switch to another row passes
							// fMoney.
							double money = Arith
									.div(Double.parseDouble(integral),
											Double.parseDouble(integralTypeList1
													.get(curPos)
													.getConsumeValue()), 2);
							IntegralConvertSelectEntitiy nEntity = integralTypeList1
									.get(curPos);
							nEntity.setMoney(Utils.formatMoney(money));

							if (fmMap.size() != 0
									&& fmMap.get(curPos) != null) {
								fMoney = fmMap.get(curPos);
							} else {
								fMoney = String.valueOf(money);
							}

							if (oPos == -1) {

								oPos = curPos;

								mlist = new ArrayList<Object>();
								if (context instanceof PopupPaySelectIntegralModeActivity) {
									mlist.add(PopupPaySelectIntegralModeActivity.isSelected);
								} else if (context instanceof PopupPaySelectIntegralModeBhLifeActivity) {
									mlist.add(PopupPaySelectIntegralModeBhLifeActivity.isSelected);
								}
								mlist.add(nEntity);
								mlist.add(integral);
								mlist.add("0.00");
								mlist.add(oPos);
								mHandler.sendMessage(mHandler.obtainMessage(18, mlist));

								System.out.println("++++++++++++++++integral+++++++++++++++"+integral);

							} else {

								if (oPos != curPos) {

									nPos = curPos;

									setCheckBoxRadio(oPos, nPos, nEntity,
											integral, fMoney);
									System.out
											.println("+++-------+integral+++++------+++"+integral);
								} else {

									mlist = new ArrayList<Object>();
									if (context instanceof PopupPaySelectIntegralModeActivity) {
										mlist.add(PopupPaySelectIntegralModeActivity.isSelected);
									} else if (context instanceof PopupPaySelectIntegralModeBhLifeActivity) {
										mlist.add(PopupPaySelectIntegralModeBhLifeActivity.isSelected);
									}
									mlist.add(nEntity);
									mlist.add(integral);
									mlist.add("0.00");
									mlist.add(curPos);
									mHandler.sendMessage(mHandler
											.obtainMessage(18, mlist));
									System.out
											.println("++*******++integral++++++******++++"+integral);
								}

							}

						}



					}

				});

		// Removes the watcher left by an earlier bind of this recycled view, so edits reach only
		// the current position.
		viewHolder.integralEt.clearTextChangedListeners();
		viewHolder.integralEt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {


				// The watcher is bound to this position; curPos is redirected to it before every
				// shared helper below.
				curPos = position;
				// Trimmed text; a lone "." becomes "0" so that the parsing further on does not
				// fail.
				String integral = s.toString().trim();
				String price = "";
				String tag = "-2";
				String errorTpye = "-1";
				String errorTpye0 = "-1";
				System.out
						.println("=====countInt:====="
								+ curPos
								+ "======s===="
								+ s.toString()
								+ "======edt.gettext()====="
								+ viewHolder.integralEt.getText());
				if (integral.equals(".")) {
					integral = "0";
				}

				// The value is stored before validation, so the checkbox listener later sees
				// exactly what was typed, whether valid or not.
				map.put(curPos, integral);

				// Refreshes the step for this row before checkRatio runs in setItemEdtData.
				ratioPoint = getMinScrore(Double.parseDouble(integralTypeList1
						.get(curPos).getConsumeValue()));

				// Queues the length-filter update on rowHandler; it runs after this watcher
				// returns.
				inputTextIsLegal(curPos, integral);
				setItemEdtData(integral, price, errorTpye, errorTpye0, tag);


			}

		});

		// Restores the checkbox from the activity's static map. The listener is already attached
		// but skips it (bindFlag): binding a row, also one the list only measures, is no check by
		// the user. isSelected must hold an entry for every position, or unboxing throws.
		bindFlag = true;
		if (context instanceof PopupPaySelectIntegralModeActivity) {
			viewHolder.selectCk
					.setChecked(PopupPaySelectIntegralModeActivity.isSelected
							.get(position));
			viewHolder.convertTv.setText("积分="
					+ PopupPaySelectIntegralModeActivity.edtMap.get(position)
					+ "元");
		} else if (context instanceof PopupPaySelectIntegralModeBhLifeActivity) {
			viewHolder.selectCk
					.setChecked(PopupPaySelectIntegralModeBhLifeActivity.isSelected
							.get(position));
			viewHolder.convertTv
					.setText("积分="
							+ PopupPaySelectIntegralModeBhLifeActivity.edtMap
									.get(position) + "元");
		}
		bindFlag = false;

		// The selected row's checkbox takes focus whenever that row is bound.
		if (oPos == position) {
			viewHolder.selectCk.requestFocus();
			viewHolder.selectCk.setFocusable(true);
			viewHolder.selectCk.setFocusableInTouchMode(true);
		}
		return convertView;
	}

	/**
	 * Validates the typed points for curPos and reports them. The order cap applies only when the
	 * points are within the balance: with a totalFee of 10 and a consumeValue of 250 the cap is
	 * 2500 points, and 3000 shows a toast and returns before any update or message. Otherwise a
	 * multiple of the step yields money (750 at 250 gives 3.00), flagged invalid with error type
	 * "1" when above the balance. A non-multiple other than zero gets error type "0".
	 */
	private void setItemEdtData(String integral, String price,
			String errorTpye, String errorTpye0, String tag) {

		String moneyStr = "0";
		String validTag = "1";
		String errorTag = "0";

		if (!"".equals(integral) && integral.length() != 0) {
			if (Double.parseDouble(integral)
					- Double.parseDouble(integralTypeList1.get(curPos)
							.getBalance()) <= 0) {
				Double orderIntegral = Double.parseDouble(totalFee)
						* Double.parseDouble(integralTypeList1.get(curPos)
								.getConsumeValue());
				if (Double.parseDouble(integral) - orderIntegral > 0) {
					Utils.showToast(context, "已选项积分金额已超过了订单金额!",
							Toast.LENGTH_LONG);
					return;
				}
			}

			if (checkRatio(Double.parseDouble(integral))) {

				double money = Arith.div(Double.parseDouble(integral),
						Double.parseDouble(integralTypeList1.get(curPos)
								.getConsumeValue()), 2);
				moneyStr = Utils.formatMoney(money);

				if (Double.parseDouble(integral) > Double
						.parseDouble(integralTypeList1.get(curPos)
								.getBalance())) {
					errorTpye0 = "1";
					validTag = "-2";
					errorTag = "1";
				}

			} else {
				if (Double.parseDouble(integral) != 0) {
					errorTpye0 = "0";
					validTag = "-2";
					errorTag = "1";
				}

			}

		}

		// Queues the label refresh as message 16 before message 17; for invalid input moneyStr
		// stays "0", so the label shows zero.
		updateItemData(curPos, moneyStr);

		// Empty input is reported as "0" points.
		if (integral.equals("")) {
			integral = "0";
		}

		// autoTag is "1" only for the first run after showIntegarMoney.
		String autoTag = String.valueOf(mTag);

		if (mTag == 1) {
			mTag = -1;
		}

		integralTypeList1.get(curPos).setMoney(moneyStr);

		// Message 17 payload for mHandler, in this order: validTag ("1" valid, "-2" invalid), step,
		// points, row, money, error type ("1" over balance, "0" not a multiple, "-1" none), errorTag
		// ("1" on error) and autoTag.
		String[] objs = { validTag, String.valueOf(ratioPoint), integral,
				String.valueOf(curPos), moneyStr, errorTpye0, errorTag, autoTag };
		testInputEdtTextListener(objs);

	}

	/**
	 * Compares in hundredths to avoid floating-point remainders: a step of 2.5 becomes 250 and 7.5
	 * becomes 750, and 750 % 250 is 0, so the result is true; 7 gives 700 % 250 = 200, so false.
	 * It reads the ratioPoint field, which must be set and nonzero first, because an integer
	 * remainder by zero throws ArithmeticException.
	 */
	private boolean checkRatio(double useIg) {

		int iRatioPoint = (int) Arith.round(ratioPoint * 100, 0);
		int iUseIg = (int) Arith.round(useIg * 100, 0);

		if (Arith.round((iUseIg % iRatioPoint), 2) == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Public form that sets ratioPoint from a conversion value before checking, so the field
	 * changes as a side effect.
	 */
	public boolean checkRatio(double useIg, String consumeValue) {

		double ratio = Double.parseDouble(consumeValue);
		ratioPoint = getMinScrore(ratio);
		return checkRatio(useIg);
	}

	/**
	 * Smallest accepted step of points for the row last evaluated; it is set from getMinScrore
	 * before each check.
	 */
	private double ratioPoint = 0;

	/**
	 * The step is one hundredth of the conversion value, the points worth one cent: 250 gives 2.5,
	 * and zero gives 0.0.
	 */
	public static double getMinScrore(double ratio) {
		double minStep = 0.0;
		if (ratio != 0) {
			minStep = ratio / 100;
		}
		return minStep;
	}

	Runnable updateThread;

	/**
	 * Runs row updates on the looper of the thread that created the adapter, after the current
	 * listener or watcher has returned. Each case finds its row with getChildAt relative to the
	 * first visible position; for example, first visible 3 and row 5 give child 2, so the row must
	 * be on screen.
	 */
	@SuppressLint("HandlerLeak")
	private Handler rowHandler = new Handler() {

		public void handleMessage(Message msg) {
			if (mListView != null) {
				int visiblePosition = mListView.getFirstVisiblePosition();
				View view;
				switch (msg.what) {
				case 16:
					// Case 16 redraws the money label and records the value in fmMap.
					updateItem(msg.arg1, (String) msg.obj);
					break;

				case 18:


					// Case 18 here carries the typed string, unlike the message 18 sent to
					// mHandler; both branches cap the field at 12 characters.
					String integral = (String) msg.obj;
					view = mListView.getChildAt(msg.arg1 - visiblePosition);
					ExtendedEditText integralEt = (ExtendedEditText) view
							.findViewById(MResource.getIdByName(context, "id",
									"activity_popup_pay_select_ingeral_mode_edit_et"));


					if (!"".equals(integral) && (integral.length() == 1)) {

						integralEt
								.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
										12) });


					} else {
						integralEt
								.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
										12) });

					}

					break;

				case 23:

					// Case 23: arg1 is the old row, arg2 the new row, and obj holds the entity,
					// points and money from setCheckBoxRadio.
					int oldPos = msg.arg1;
					int newPos = msg.arg2;

					Object[] objs = (Object[]) msg.obj;
					IntegralConvertSelectEntitiy newEntity = (IntegralConvertSelectEntitiy) objs[0];
					String newIntegral = (String) objs[1];
					String money = (String) objs[2];

					view = mListView.getChildAt(oldPos - visiblePosition);
					final CheckBox oldCk = (CheckBox) view
							.findViewById(MResource.getIdByName(context, "id",
									"pay_set_pay_pwd_checkBox_cb"));

					if (context instanceof PopupPaySelectIntegralModeActivity) {
						PopupPaySelectIntegralModeActivity.isSelected.put(oldPos,
								false);
					} else if (context instanceof PopupPaySelectIntegralModeBhLifeActivity) {
						PopupPaySelectIntegralModeBhLifeActivity.isSelected
								.put(oldPos, false);
					}	

					// bindFlag is false here, so unchecking also runs the old row's listener
					// through its unchecked branch.
					oldCk.setChecked(false);

					// The new row becomes the selected one only after the old one is cleared, and
					// is then reported to mHandler.
					oPos = newPos;

					mlist = new ArrayList<Object>();
					if (context instanceof PopupPaySelectIntegralModeActivity) {
						mlist.add(PopupPaySelectIntegralModeActivity.isSelected);
					} else if (context instanceof PopupPaySelectIntegralModeBhLifeActivity) {
						mlist.add(PopupPaySelectIntegralModeBhLifeActivity.isSelected);
					}
					mlist.add(newEntity);
					mlist.add(newIntegral);
					mlist.add(money);
					mlist.add(newPos);
					mHandler.sendMessage(mHandler.obtainMessage(18, mlist));

					break;
				default:
					break;
				}
			}
		};
	};

	/**
	 * Money-label update for pos, applied later by case 16.
	 */
	public void updateItemData(int pos, String price) {

		Message msg = Message.obtain();
		msg.what = 16;
		msg.arg1 = pos;
		msg.obj = price;
		rowHandler.sendMessage(msg);
	}

	/**
	 * Sends the row's typed points to case 18, which resets the length filter.
	 */
	public void inputTextIsLegal(int pos, String integral) {

		Message msg = Message.obtain();
		msg.what = 18;
		msg.obj = integral;
		msg.arg1 = pos;
		rowHandler.sendMessage(msg);
	}

	/**
	 * Queues the radio switch from oPos to nPos; the parameters shadow the fields of the same
	 * names.
	 */
	public void setCheckBoxRadio(int oPos, int nPos,
			IntegralConvertSelectEntitiy entity, String integral, String money) {

		Object[] objs = { entity, integral, money };

		Message msg = Message.obtain();
		msg.what = 23;
		msg.arg1 = oPos;
		msg.arg2 = nPos;
		msg.obj = objs;
		rowHandler.sendMessage(msg);
	}

	/**
	 * Posts the eight-string result array to the caller's handler as message 17, using a new
	 * Message rather than Message.obtain.
	 */
	public void testInputEdtTextListener(String[] objs) {

		Message msg = new Message();
		msg.what = 17;
		msg.obj = objs;
		mHandler.sendMessage(msg);


	}

	/**
	 * Unchecks the row at pos and clears its field to "0.0". The unchecking runs the listener's
	 * unchecked branch and the setText runs the watcher. The map entry written is for curPos,
	 * which equals pos in each call from the checkbox listener.
	 */
	public void setCheckBoxValue(int pos, boolean checked) {

		int visiblePosition = mListView.getFirstVisiblePosition();
		View view = mListView.getChildAt(pos - visiblePosition);
		CheckBox cb = (CheckBox) view.findViewById(MResource.getIdByName(
				context, "id", "pay_set_pay_pwd_checkBox_cb"));

		ExtendedEditText edt = (ExtendedEditText) view
				.findViewById(MResource
						.getIdByName(
								context,
								"id",
								"activity_popup_pay_select_ingeral_mode_edit_et"));

		cb.setChecked(false);
		viewHolder.selectCk.setChecked(false);

		map.put(curPos, "0.0");
		edt.setText("0.0");


	}

	/**
	 * Clears the field at pos to "0.0", with the same on-screen and curPos rules as
	 * setCheckBoxValue.
	 */
	public void setEditTextValue(int pos) {

		int visiblePosition = mListView.getFirstVisiblePosition();
		View view = mListView.getChildAt(pos - visiblePosition);

		ExtendedEditText edt = (ExtendedEditText) view
				.findViewById(MResource
						.getIdByName(
								context,
								"id",
								"activity_popup_pay_select_ingeral_mode_edit_et"));


		map.put(curPos, "0.0");
		edt.setText("0.0");

	}

	/**
	 * Runs from case 16: it formats the price for the label and stores the raw price in fmMap,
	 * which the checkbox listener later reports as the money.
	 */
	private void updateItem(int index, String price) {

		if (mListView != null) {

			int visiblePosition = mListView.getFirstVisiblePosition();
			View view = mListView.getChildAt(index - visiblePosition);
			TextView txt = (TextView) view
					.findViewById(MResource
							.getIdByName(
									context,
									"id",
									"activity_popup_pay_select_ingeral_mode_edit_tv"));

			txt.setText("积分=" + Utils.formatMoney(Double.parseDouble(price)) + "元");
			fmMap.put(index, price);

		}

	}

	/**
	 * Stores the cash settings that isCashPay reads on the next checkbox change.
	 */
	public void setCashPayState(boolean cashSedState, String balanFlag,
			String selectedBal) {

		this.cashSedState = cashSedState;
		this.balanFlag = balanFlag;
		this.selectedBal = selectedBal;
	}

	/**
	 * Sets soTotalFee from the cash state: with balanFlag "1", a totalFee of 100 and a selectedBal
	 * of 30 leave 70, while a balance of 120 leaves 0. With balanFlag "2" or no cash the result is
	 * 0; any other flag keeps the previous value.
	 */
	public void isCashPay(int position) {


		if (cashSedState) {
			if (balanFlag.equals("1")) {

				if (Double.parseDouble(selectedBal) >= Double
						.parseDouble(totalFee)) {
					soTotalFee = 0;
				} else {

					soTotalFee = (Double.parseDouble(totalFee) - Double
							.parseDouble(selectedBal));
				}

			} else if (balanFlag.equals("2")) {
				soTotalFee = 0;

			}
		} else {
			soTotalFee = 0;
		}

	}

	/**
	 * Fills a row's field from outside the row. mTag is set first so that the watcher run by
	 * setText reports autoTag "1". map and fmMap then receive this value and iMoney directly.
	 */
	public void showIntegarMoney(int pos, double iValue, String iMoney,
			double residueIntegralMoney) {

		mTag = 1;
		int visiblePosition = mListView.getFirstVisiblePosition();
		View view = mListView.getChildAt(pos - visiblePosition);
		ExtendedEditText edt = (ExtendedEditText) view
				.findViewById(MResource
						.getIdByName(
								context,
								"id",
								"activity_popup_pay_select_ingeral_mode_edit_et"));

		// A value that rounds to zero is first set as "0"; that runs the watcher once and uses up
		// mTag before the real value is set.
		if (Arith.round(iValue, 2) == 0) {
			edt.setText("0");
		}
		edt.setText(String.valueOf(iValue).trim());

		map.put(pos, String.valueOf(iValue).trim());

		fmMap.put(pos, iMoney);
	}

	/**
	 * Views of one row, cached in the row's tag after inflation.
	 */
	class ViewHolder {
		ImageView logoImg;
		TextView payTypeTv;
		TextView ingeraNumTv;
		TextView convertTv;
		ExtendedEditText integralEt;
		CheckBox selectCk;
		TextView conversionRoTv;
		RelativeLayout integralRulePr;
	}

}
