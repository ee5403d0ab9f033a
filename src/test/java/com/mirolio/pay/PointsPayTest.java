/*
 * Robolectric tests that walk the points-payment popups from the cashier desk, against the bank
 * data that the PayTestSupport rule serves. Each test seeds BankData with a member, points
 * accounts and orders, then moves from screen to screen. Robolectric only records started
 * activities, so the helpers take the next started intent from a screen's shadow and build the
 * next activity from it. Results go back to the caller through receiveResult. waitReply and
 * waitFor wait for gateway replies, and main-looper idling runs the checks and fills a screen
 * posts. Some tests change static gateway settings (Common.SENDPHONECODE, AsyncHttpUtils.httpUrl)
 * before a request.
 */
package com.mirolio.pay;

import static com.mirolio.pay.MemberLoginTest.next;
import static com.mirolio.pay.MemberLoginTest.text;
import static com.mirolio.pay.MemberLoginTest.type;
import static com.mirolio.pay.MemberLoginTest.waitReply;
import static com.mirolio.pay.PayTestSupport.click;
import static com.mirolio.pay.PayTestSupport.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mirolio.pay.activity.MResource;
import com.mirolio.pay.activity.PasswordKeyBoard;
import com.mirolio.pay.activity.PayCashierDeskActivity;
import com.mirolio.pay.activity.PayFinishActivity;
import com.mirolio.pay.activity.popup.PopupCheckpwdKeyBoardActivity;
import com.mirolio.pay.activity.popup.PopupPayIntegralAccountBoundActivity;
import com.mirolio.pay.activity.popup.PopupPayIntegralAccreditActivity;
import com.mirolio.pay.activity.popup.PopupPaySelectIntegraAccreditListActivity;
import com.mirolio.pay.activity.popup.PopupPaySelectIntegraExchangeActivity;
import com.mirolio.pay.activity.popup.PopupPaySelectIntegraExchangeListActivity;
import com.mirolio.pay.activity.popup.PopupPaySelectIntegralModeActivity;
import com.mirolio.pay.activity.popup.PopupPaySelectIntegralModeBhLifeActivity;
import com.mirolio.pay.activity.popup.PopupPaySelectIntegralModeListActivity;
import com.mirolio.pay.activity.popup.PopupSelectorPayWayActivity;
import com.mirolio.pay.activity.popup.PopupSelectorPayWayBaiHeActivity;
import com.mirolio.pay.common.Common;
import com.mirolio.pay.entity.IntegralConvertSelectEntitiy;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import standin.bank.BankData;

/** Points pay, points accounts, exchange and accredit. */
@RunWith(RobolectricTestRunner.class)
public class PointsPayTest {
	/**
	 * JUnit creates a new test instance for each test method, so every test gets a fresh rule with
	 * its own bank data, host and results list.
	 */
	@Rule
	public PayTestSupport pay = new PayTestSupport();

	/**
	 * Both are set in setUp and read by the helpers, so every test shares the same seeded member
	 * and order.
	 */
	private BankData data;
	private BankData.Member member;

	@Before
	public void setUp() {
		// Tests that change accounts or balances do it before mode() or bhLifeIntent(), because
		// the screens read the data through the gateway when they load.
		data = pay.bank.data();
		member = MemberLoginTest.member(data);
		// Account 20001 is bound with 10000 points, so it is the single other row in the points
		// mode. Tests that need it in the accounts list set bound back to false before opening the
		// mode.
		BankData.PointsAccount mobile = data.pointsAccount(member, "20001");
		mobile.balance = "10000";
		mobile.bound = true;
		// Order P900 is for 30.00. The member's own 1200 points at 100 per yuan cover 12.00 and
		// leave 18.00, and that remainder drives the fills and refusals below.
		data.addOrder("P900", "30.00", "T900", "打车费");
	}

	/** The member's pay-way choice, from the desk's points row. */
	private PopupSelectorPayWayActivity choice() {
		// Passing the member number leads the desk's points row to the pay-way choice. The BhLife
		// tests pass "" and get the pay-password check instead.
		PayCashierDeskActivity desk = pay.openDesk(pay.host(), "P900", "13800138000", String.valueOf(member.memberNo));
		click(desk, "pay_desk_points_lay");
		return next(desk, PopupSelectorPayWayActivity.class);
	}

	/** The points mode from the choice's points row, once its accounts have come. */
	private PopupPaySelectIntegralModeActivity mode(PopupSelectorPayWayActivity choice) {
		click(choice, "pay_add_bankcard_popup_integral_rl1");
		// Taking the for-result intent both checks the request code and gives the intent that
		// builds the mode screen. The mode's result has to be handed back later with
		// receiveResult.
		ShadowActivity.IntentForResult started = shadowOf(choice).getNextStartedActivityForResult();
		assertEquals(Common.ACTIVITY_FOR_RESULT_INTEGRAL_PAY, started.requestCode);
		PopupPaySelectIntegralModeActivity mode = Robolectric.buildActivity(PopupPaySelectIntegralModeActivity.class,
				started.intent).setup().get();
		// The mode screen loads its accounts asynchronously, so asserting before the reply would
		// find empty fields.
		waitReply();
		return mode;
	}

	/** The text of the view idName in row position of a list. */
	static String rowText(ListView list, int position, String idName) {
		// getChildAt indexes laid-out children, so the child index matches the row position only
		// while the list's first row is on screen.
		return ((TextView) list.getChildAt(position).findViewById(MResource.getIdByName(list.getContext(), "id",
				idName))).getText().toString();
	}

	@Test
	public void pointsModeListsTheMembersAccountsWithTheirRates() {
		PopupPaySelectIntegralModeActivity mode = mode(choice());
		assertEquals(View.VISIBLE, view(mode, "paymentdetails_popupwindow_rl2").getVisibility());
		assertEquals("百合易付", text(mode, "activity_popup_pay_select_ingeral_mode_name_tv"));
		// The own row shows the member's whole balance of 1200.
		assertEquals("1200积分", text(mode, "activity_popup_pay_select_ingeral_mode_num_tv"));
		assertEquals("100积分=1元", text(mode, "conversion_ratio_tv"));
		ListView others = view(mode, "activity_popup_pay_select_integral_mode_lv");
		assertEquals(1, others.getChildCount());
		assertEquals("中国移动", rowText(others, 0, "activity_popup_pay_select_ingeral_mode_name_tv"));
		assertEquals("10000积分", rowText(others, 0, "activity_popup_pay_select_ingeral_mode_num_tv"));
		assertEquals("200积分=1元", rowText(others, 0, "conversion_ratio_tv"));
		// the own points fill the order as far as they go
		assertEquals("1200", text(mode, "activity_popup_pay_select_ingeral_mode_edit_et"));
	}

	@Test
	public void pointsOverTheBalanceOrOffTheStepAreRefusedTheOthersGoBackToTheChoice() {
		PopupSelectorPayWayActivity choice = choice();
		PopupPaySelectIntegralModeActivity mode = mode(choice);
		// 1500 is more than the 1200 balance. The entry 12.5 on the next step is refused for not
		// being a whole number.
		type(mode, "activity_popup_pay_select_ingeral_mode_edit_et", "1500");
		click(mode, "paymentdetails_popupwindow_surepay_btn");
		assertEquals("积分余额不足！", ShadowToast.getTextOfLatestToast());
		type(mode, "activity_popup_pay_select_ingeral_mode_edit_et", "12.5");
		click(mode, "paymentdetails_popupwindow_surepay_btn");
		assertEquals("输入积分必须是1的倍数", ShadowToast.getTextOfLatestToast());
		// While both refusals are shown, no result is set, so the mode stays RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(mode).getResultCode());

		type(mode, "activity_popup_pay_select_ingeral_mode_edit_et", "1000");
		// 1000 points at 100 per yuan make 10.00.
		assertEquals("积分=10.00元", text(mode, "activity_popup_pay_select_ingeral_mode_edit_tv"));
		ListView others = view(mode, "activity_popup_pay_select_integral_mode_lv");
		// Checking the row fills what the order still needs: 30.00 − 10.00 = 20.00, and at 200 per
		// yuan that is 4000 points. The row holds a double, which is why it reads "4000.0".
		others.getChildAt(0).findViewById(MResource.getIdByName(mode, "id", "pay_set_pay_pwd_checkBox_cb")).performClick();
		// The fill is posted to the main looper, so it appears only after idling.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("4000.0", rowText(others, 0, "activity_popup_pay_select_ingeral_mode_edit_et"));
		assertEquals("积分=20.00元", rowText(others, 0, "activity_popup_pay_select_ingeral_mode_edit_tv"));
		click(mode, "paymentdetails_popupwindow_surepay_btn");

		assertEquals(Common.ACTIVITY_FOR_RESULT_INTEGRAL_PAY_RESULT, shadowOf(mode).getResultCode());
		assertTrue(mode.isFinishing());
		// Delivers the mode's result to the choice by hand, with the mode's own intent as the
		// request.
		shadowOf(choice).receiveResult(mode.getIntent(), shadowOf(mode).getResultCode(), shadowOf(mode).getResultIntent());
		// The choice totals both sources: 1000 own points plus 4000 row points give 5000.
		assertEquals("5000分", text(choice, "pay_selector_add_bankcard_popup_integral_tv"));
		assertEquals("10.00（1000积分）元", text(choice, "pay_add_bankcard_popup_integral_lzbank_tv1"));
		assertEquals("使用中国移动积分：", text(choice, "pay_add_bankcard_popup_integral_lzbank_tv1_0"));
		assertEquals("20.00（4000.0积分）元", text(choice, "pay_add_bankcard_popup_integral_lzbank_tv1_1"));
		assertTrue(((CheckBox) view(choice, "pay_set_pay_pwd_checkBox_cb2")).isChecked());
	}

	@Test
	public void bindingAnAccountWithItsSmsCodeBringsItIntoThePointsMode() {
		// With 20001 unbound, the mode has no other rows, and 20001 shows up in the accounts list
		// instead.
		data.pointsAccount(member, "20001").bound = false;
		PopupPaySelectIntegralModeActivity mode = mode(choice());
		assertEquals(0, ((ListView) view(mode, "activity_popup_pay_select_integral_mode_lv")).getChildCount());
		PopupPaySelectIntegralModeListActivity accounts = accounts(mode);
		ListView list = view(accounts, "activity_popup_pay_select_integral_mode_list_lv");
		// Three programs are offered, and row 0 is account 20001 with its 10000 points.
		assertEquals(3, list.getChildCount());
		assertEquals("中国移动", rowText(list, 0, "integral_mode_list_item_name_tv"));
		assertEquals("10000分", rowText(list, 0, "integral_mode_list_item_balance_tv"));

		// a China Mobile phone binds China Mobile points only
		tapRow(list, 1);
		waitReply();
		assertEquals("您的手机号不是移动号码，请更换其他商户进行绑定！", latestDialog());
		tapRow(list, 0);
		waitReply();
		PopupPayIntegralAccountBoundActivity bind = next(accounts, PopupPayIntegralAccountBoundActivity.class);
		assertEquals("中国移动", text(bind, "integral_account_bound_logo_tv0"));
		assertEquals("张三", text(bind, "integral_account_bound_name_edt"));
		// The phone 13800138000 is shown with its middle four digits masked.
		assertEquals("138****8000", text(bind, "integral_account_bound_phone_edt"));
		click(bind, "integral_account_bound_code_time_ll");
		waitReply();
		// The bank keeps each sent code under "memberNo/custId", so the test reads the real code
		// instead of guessing it.
		String code = data.pointsSmsCodes.get(member.memberNo + "/20001");
		// Whatever the real code is, this picks one that differs from it, so the first submit is
		// always wrong.
		type(bind, "integral_account_bound_code_edt", code.equals("000000") ? "111111" : "000000");
		click(bind, "paymentdetails_popupwindow_surepay_btn");
		waitReply();
		assertEquals("短信验证码错误", ShadowToast.getTextOfLatestToast());
		type(bind, "integral_account_bound_code_edt", code);
		click(bind, "paymentdetails_popupwindow_surepay_btn");
		waitReply();
		assertEquals("绑定成功！", ShadowToast.getTextOfLatestToast());
		// A successful bind closes the bind screen, the accounts list and the old mode together.
		assertTrue(bind.isFinishing() && accounts.isFinishing() && mode.isFinishing());

		// the new points mode answers the pay-way choice in the old one's place
		assertTrue((shadowOf(mode).peekNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
		mode = next(mode, PopupPaySelectIntegralModeActivity.class);
		waitReply();
		ListView others = view(mode, "activity_popup_pay_select_integral_mode_lv");
		assertEquals("中国移动", rowText(others, 0, "activity_popup_pay_select_ingeral_mode_name_tv"));
	}

	/** The points accounts list, from the points mode's add row. */
	private PopupPaySelectIntegralModeListActivity accounts(PopupPaySelectIntegralModeActivity mode) {
		click(mode, "integral_account_add_ll");
		PopupPaySelectIntegralModeListActivity accounts = next(mode, PopupPaySelectIntegralModeListActivity.class);
		waitReply();
		return accounts;
	}

	/** The alliance merchants the member has authorised, from the points mode. */
	private PopupPaySelectIntegraExchangeListActivity alliance(PopupPaySelectIntegralModeActivity mode) {
		click(mode, "integral_account_exchange_ll");
		PopupPaySelectIntegraExchangeListActivity alliance = next(mode, PopupPaySelectIntegraExchangeListActivity.class);
		// The list loads asynchronously, so the title and rows are read only after the reply.
		waitReply();
		assertEquals("联盟成员", text(alliance, "paymentdetails_popupwindow_title_tv"));
		return alliance;
	}

	@Test
	public void exchangingAMerchantsPointsWithinItsRulesAddsToTheOwnPoints() {
		// Merchant 30001 is bound with 2000 points, so it is the only alliance row.
		BankData.PointsAccount store = data.pointsAccount(member, "30001");
		store.balance = "2000";
		store.bound = true;
		PopupPaySelectIntegralModeActivity mode = mode(choice());
		PopupPaySelectIntegraExchangeListActivity alliance = alliance(mode);
		ListView list = view(alliance, "activity_popup_pay_select_integral_mode_list_lv");
		assertEquals(1, list.getChildCount());
		assertEquals("万家百货", rowText(list, 0, "integral_mode_list_item_name_tv"));
		assertEquals("2000分", rowText(list, 0, "integral_mode_list_item_balance_tv"));
		tapRow(list, 0);
		PopupPaySelectIntegraExchangeActivity exchange = next(alliance, PopupPaySelectIntegraExchangeActivity.class);
		// The exchange rate is 10 merchant points for 1 own point.
		assertEquals("10个万家百货积分：1个兰银易积分", text(exchange, "integral_account_bound_name_edt"));

		// The refusals are checked in order: 105 isn't a multiple of 10, 50 is below the 100
		// minimum, and 3000 is above the 2000 balance.
		String[][] refused = { { "105", "输入积分必须是10的倍数" }, { "50", "兑换积分小于最小兑换积分（100分）" },
				{ "3000", "您的积分余额不足！" } };
		for (String[] points : refused) {
			type(exchange, "activity_popup_pay_select_ingeral_mode_edit_et", points[0]);
			click(exchange, "paymentdetails_popupwindow_surepay_btn");
			assertEquals(points[1], ShadowToast.getTextOfLatestToast());
		}
		type(exchange, "activity_popup_pay_select_ingeral_mode_edit_et", "1000");
		// 1000 merchant points / 10 = 100 own points.
		assertEquals("积分=100兰银易积分", text(exchange, "activity_popup_pay_select_ingeral_mode_edit_tv"));
		assertEquals("1000万家百货积分", text(exchange, "integral_account_bound_idtype_edt"));
		click(exchange, "paymentdetails_popupwindow_surepay_btn");
		waitReply();
		assertEquals("兑换成功", ShadowToast.getTextOfLatestToast());
		// The merchant balance drops from 2000 to 1000.
		assertEquals("1000", store.balance);
		assertTrue(exchange.isFinishing() && alliance.isFinishing() && mode.isFinishing());

		mode = next(mode, PopupPaySelectIntegralModeActivity.class);
		waitReply();
		// The reopened mode reads the new own balance: 1200 + 100 = 1300.
		assertEquals("1300积分", text(mode, "activity_popup_pay_select_ingeral_mode_num_tv"));
	}

	@Test
	public void accreditListsShowTheMerchantsAndAuthoriseOneBySms() {
		PopupPaySelectIntegraExchangeListActivity alliance = alliance(mode(choice()));
		// No merchant is authorised yet, so the alliance list starts empty.
		assertEquals(0, ((ListView) view(alliance, "activity_popup_pay_select_integral_mode_list_lv")).getChildCount());
		click(alliance, "integral_account_add_ll");
		PopupPaySelectIntegraAccreditListActivity merchants = next(alliance, PopupPaySelectIntegraAccreditListActivity.class);
		waitReply();
		assertEquals("可授权商户", text(merchants, "paymentdetails_popupwindow_title_tv"));
		ListView list = view(merchants, "activity_popup_pay_select_integral_mode_list_lv");
		// Two merchants are offered. Row 1's SMS code is stored under custId 30002 below.
		assertEquals(2, list.getChildCount());
		assertEquals("飞翔航空", rowText(list, 1, "integral_mode_list_item_name_tv"));
		tapRow(list, 1);

		PopupPayIntegralAccreditActivity accredit = next(merchants, PopupPayIntegralAccreditActivity.class);
		assertEquals("积分账户授权", text(accredit, "paymentdetails_popupwindow_title_tv"));
		assertEquals("申请授权", text(accredit, "paymentdetails_popupwindow_surepay_btn"));
		click(accredit, "integral_account_bound_code_time_ll");
		waitReply();
		type(accredit, "integral_account_bound_code_edt", data.pointsSmsCodes.get(member.memberNo + "/30002"));
		click(accredit, "paymentdetails_popupwindow_surepay_btn");
		waitReply();
		assertEquals("授权成功！", ShadowToast.getTextOfLatestToast());
		// A successful authorisation closes the accredit screen and both lists.
		assertTrue(accredit.isFinishing() && merchants.isFinishing() && alliance.isFinishing());

		// The accredit screen opens a new alliance list, which now holds the authorised merchant.
		alliance = next(accredit, PopupPaySelectIntegraExchangeListActivity.class);
		waitReply();
		list = view(alliance, "activity_popup_pay_select_integral_mode_list_lv");
		assertEquals(1, list.getChildCount());
		assertEquals("飞翔航空", rowText(list, 0, "integral_mode_list_item_name_tv"));
	}

	@Test
	public void baiHeLifePaysWithPointsAndACardAndReportsSuccess() {
		// An empty member number sends the points row to the pay-password check instead of the
		// pay-way choice.
		PayCashierDeskActivity desk = pay.openDesk(pay.host(), "P900", "13800138000", "");
		click(desk, "pay_desk_points_lay");
		PopupCheckpwdKeyBoardActivity check = next(desk, PopupCheckpwdKeyBoardActivity.class);
		waitReply();
		type(check, "bankcard_add_set_code_text_et2", "pay123");
		click(check, "paymentdetails_popupwindow_surepay_btn");
		waitReply();
		PopupPaySelectIntegralModeBhLifeActivity points = next(check, PopupPaySelectIntegralModeBhLifeActivity.class);
		waitReply();
		assertEquals("￥30.00", text(points, "pay_selector_add_bankcard_money_tv"));
		// The own 1200 points are put in by default.
		assertEquals("1200", text(points, "activity_popup_pay_select_ingeral_mode_edit_et"));

		// the points leave 18.00: not without cash; a card pays it
		click(points, "paymentdetails_popupwindow_surepay_btn");
		// 1200 points cover 12.00 of 30.00, and with no cash way chosen the confirm is refused.
		assertEquals("选择金额不足以支付订单金额！", ShadowToast.getTextOfLatestToast());
		click(points, "pay_add_bankcard_popup_money");
		// The cash choice is built by hand from the for-result intent, and its result is returned
		// with receiveResult below.
		ShadowActivity.IntentForResult started = shadowOf(points).getNextStartedActivityForResult();
		PopupSelectorPayWayBaiHeActivity cash = Robolectric.buildActivity(PopupSelectorPayWayBaiHeActivity.class,
				started.intent).setup().get();
		ListView cards = view(cash, "select_bankcard_list_popup_title_lv");
		cards.getChildAt(0).findViewById(MResource.getIdByName(cash, "id", "pay_set_pay_pwd_checkBox_cb")).performClick();
		click(cash, "paymentdetails_popupwindow_surepay_btn");
		shadowOf(points).receiveResult(started.intent, shadowOf(cash).getResultCode(), shadowOf(cash).getResultIntent());
		assertEquals("使用兰州银行  借记卡 (尾号1234)支付", text(points, "pay_add_bankcard_popup_integral_select_cash_tv"));

		click(points, "paymentdetails_popupwindow_surepay_btn");
		PasswordKeyBoard keyboard = next(points, PasswordKeyBoard.class);
		waitReply();
		type(keyboard, "bankcard_add_set_code_text_et2", "pay123");
		click(keyboard, "bankcard_add_set_code_next_btn");
		waitReply();
		PayFinishActivity finish = next(keyboard, PayFinishActivity.class);
		assertEquals(View.VISIBLE, view(finish, "self_pay_result_suc_linlay").getVisibility());
		click(finish, "self_pay_go_main_btn");
		// The host records "success" only once the finish screen's go-main button is tapped.
		assertEquals(Arrays.asList("success"), pay.results);
		// Paying spends all 1200 points and sets the order's status to "1".
		assertEquals("0", member.points);
		assertEquals("1", data.order("P900").status);
		assertEquals("88.00", member.balance);
	}

	static void tapRow(ListView list, int position) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		list.performItemClick(list.getChildAt(position), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String latestDialog() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	// BaiHe-life points screen and its cash choice (PopupPaySelectIntegralModeBhLifeActivity,
	// PopupSelectorPayWayBaiHeActivity)

	/** The intent of the BaiHe-life points screen, from the desk's points row and the pay password. */
	private Intent bhLifeIntent(String platTransNo) {
		PayCashierDeskActivity desk = pay.openDesk(pay.host(), platTransNo, "13800138000", "");
		click(desk, "pay_desk_points_lay");
		PopupCheckpwdKeyBoardActivity check = next(desk, PopupCheckpwdKeyBoardActivity.class);
		waitReply();
		type(check, "bankcard_add_set_code_text_et2", "pay123");
		click(check, "paymentdetails_popupwindow_surepay_btn");
		waitReply();
		// Returns the intent the check started instead of a screen, so callers can add extras or
		// change gateway replies before building it.
		return shadowOf(check).getNextStartedActivity();
	}

	private static PopupPaySelectIntegralModeBhLifeActivity bhLifeScreen(Intent intent) {
		PopupPaySelectIntegralModeBhLifeActivity points = Robolectric.buildActivity(
				PopupPaySelectIntegralModeBhLifeActivity.class, intent).setup().get();
		// The screen loads its points accounts asynchronously, and its fields are empty until the
		// reply.
		waitReply();
		return points;
	}

	/** The cash choice that the points screen's view idName opens. */
	private static PopupSelectorPayWayBaiHeActivity bhLifeCashChoice(PopupPaySelectIntegralModeBhLifeActivity points,
			String idName) {
		click(points, idName);
		// The cash choice is built from the intent the points screen started, and the caller hands
		// its result back.
		return Robolectric.buildActivity(PopupSelectorPayWayBaiHeActivity.class,
				shadowOf(points).getNextStartedActivity()).setup().get();
	}

	private static CheckBox bhLifeFirstCard(PopupSelectorPayWayBaiHeActivity cash) {
		ListView cards = view(cash, "select_bankcard_list_popup_title_lv");
		// Only the first card row is used, and getChildAt(0) needs the list to be laid out, which
		// setup() does.
		return cards.getChildAt(0).findViewById(MResource.getIdByName(cash, "id", "pay_set_pay_pwd_checkBox_cb"));
	}

	/** Chooses the first card (card) or the balance on the cash choice that idName opens. */
	private static void bhLifeChooseCash(PopupPaySelectIntegralModeBhLifeActivity points, String idName, boolean card) {
		PopupSelectorPayWayBaiHeActivity cash = bhLifeCashChoice(points, idName);
		(card ? bhLifeFirstCard(cash) : view(cash, "pay_set_pay_pwd_checkBox_cb")).performClick();
		click(cash, "paymentdetails_popupwindow_surepay_btn");
		// Without this the points screen never learns which cash way was chosen.
		shadowOf(points).receiveResult(cash.getIntent(), shadowOf(cash).getResultCode(), shadowOf(cash).getResultIntent());
	}

	@Test
	public void bhLifeConfirmRefusedForPointsOrBalanceSendsNothing() {
		// points raised over their balance after a confirm that got past the points check
		PopupPaySelectIntegralModeBhLifeActivity points = bhLifeScreen(bhLifeIntent("P900"));
		// No cash way is chosen yet, so 1200 points alone are refused.
		click(points, "paymentdetails_popupwindow_surepay_btn");
		assertEquals("选择金额不足以支付订单金额！", ShadowToast.getTextOfLatestToast());
		bhLifeChooseCash(points, "pay_add_bankcard_popup_money", true);
		// After a card is chosen, 1500 points are still more than the 1200 balance.
		type(points, "activity_popup_pay_select_ingeral_mode_edit_et", "1500");
		click(points, "paymentdetails_popupwindow_surepay_btn");
		assertEquals("积分余额不足！", ShadowToast.getTextOfLatestToast());
		// null shows that the refused confirm started no password keyboard.
		org.junit.Assert.assertNull(shadowOf(points).getNextStartedActivity());

		// the balance alone, short of the order
		member.balance = "10.00";
		points = bhLifeScreen(bhLifeIntent("P900"));
		// Unticks the own points, so the balance alone has to pay.
		click(points, "pay_set_pay_pwd_checkBox_cb");
		bhLifeChooseCash(points, "pay_add_bankcard_popup_money", false);
		click(points, "paymentdetails_popupwindow_surepay_btn");
		assertEquals("余额不足，不能完成支付！", ShadowToast.getTextOfLatestToast());
		org.junit.Assert.assertNull(shadowOf(points).getNextStartedActivity());
	}

	@Test
	public void bhLifePaysWithTheCashWayLastChosenOrNone() {
		// Order P901 for 12.00 is exactly covered by 1200 points at 100 per yuan.
		data.addOrder("P901", "12.00", "T901", "打车费");
		PopupPaySelectIntegralModeBhLifeActivity points = bhLifeScreen(bhLifeIntent("P901"));
		assertEquals("1200", text(points, "activity_popup_pay_select_ingeral_mode_edit_et"));
		bhLifeChooseCash(points, "pay_add_bankcard_popup_money", true);
		// The balance is chosen after the card and replaces it as the cash way.
		bhLifeChooseCash(points, "select_cash_relativelay", false);
		assertEquals("使用余额支付", text(points, "pay_add_bankcard_popup_integral_select_cash_tv"));
		click(points, "paymentdetails_popupwindow_surepay_btn");
		// The test checks only the sent values: "2" with the balance as cash way, and "5" once the
		// cash box is unticked.
		assertEquals("2", shadowOf(points).getNextStartedActivity().getStringExtra("payServiceType"));
		click(points, "setlect_cash_checkBox");
		click(points, "paymentdetails_popupwindow_surepay_btn");
		assertEquals("5", shadowOf(points).getNextStartedActivity().getStringExtra("payServiceType"));
	}

	@Test
	public void bhLifeCashChoiceConfirmedWithoutACardAsksForOne() {
		PopupSelectorPayWayBaiHeActivity cash = bhLifeCashChoice(bhLifeScreen(bhLifeIntent("P900")),
				"pay_add_bankcard_popup_money");
		click(cash, "paymentdetails_popupwindow_surepay_btn");
		// Confirming with nothing selected is refused and the choice stays open.
		assertTrue(!cash.isFinishing());
		assertEquals("请选择支付方式！", ShadowToast.getTextOfLatestToast());
		// The first tap selects the card and the second, after idling, deselects it, so the
		// confirm below is again refused.
		bhLifeFirstCard(cash).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		bhLifeFirstCard(cash).performClick();
		click(cash, "paymentdetails_popupwindow_surepay_btn");
		assertTrue(!cash.isFinishing());
	}

	@Test
	public void bhLifeErrorPagesAndUnreadableRepliesCloseTheSpinnerAndSaySo() throws Exception {
		String message = "连接超时,请检查您的网络。请查看订单详情!";
		Intent intent = bhLifeIntent("P900");
		// The extra is set on the intent before either build below.
		intent.putExtra("isExemptPwd", "0");
		pay.errorPages(182);
		// Built while the gateway answers error pages, so the load itself fails and the failure
		// dialog shows.
		Robolectric.buildActivity(PopupPaySelectIntegralModeBhLifeActivity.class, intent).setup();
		pay.failureShown(message);

		PopupPaySelectIntegralModeBhLifeActivity points = bhLifeScreen(intent);
		bhLifeChooseCash(points, "pay_add_bankcard_popup_money", true);
		// Confirming with a card fails the same way, and the shared helper checks the message.
		pay.failsWith(points, "paymentdetails_popupwindow_surepay_btn", message, 105);

		// a reply without its encrypted data
		com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
				new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
		// The declared length of 2 matches the two bytes of "{}", a reply with no encrypted data.
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("{}".getBytes());
			exchange.close();
		});
		server.start();
		// Port 0 lets the OS choose a free loopback port, and the gateway URL is pointed at it.
		com.mirolio.pay.http.AsyncHttpUtils.httpUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/common";
		try {
			click(points, "paymentdetails_popupwindow_surepay_btn");
			// The reply arrives on the server's own thread, so the test polls until the dialog
			// shows. It then checks that the spinner is gone and the message is the timeout text.
			assertTrue(PayTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()));
			assertTrue(!PayTestSupport.progressShowing());
			assertEquals(message, latestDialog());
		} finally {
			// Stops the server even if an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void bhLifePausedWhileItsAccountsLoadStillShowsThem() {
		Intent intent = bhLifeIntent("P900");
		org.robolectric.android.controller.ActivityController<PopupPaySelectIntegralModeBhLifeActivity> screen =
				pay.openWhileAway(PopupPaySelectIntegralModeBhLifeActivity.class, intent);
		// The loaded accounts still reach the screen after the pause, shown by the spinner closing
		// and the 1200 entry.
		assertTrue(PayTestSupport.waitFor(() -> !PayTestSupport.progressShowing()));
		assertEquals("1200", text(screen.get(), "activity_popup_pay_select_ingeral_mode_edit_et"));
	}

	// Points accounts (bind, accredit lists, exchange): error pages, network failures, pausing, lists
	// whose entries lack a field.

	static final String TIMEOUT_ACCOUNTS = "连接超时,请检查您的网络。请查看订单详情!";

	/** The bind screen of China Mobile points, from the points mode's accounts list. */
	private PopupPayIntegralAccountBoundActivity bindScreenAccounts() {
		data.pointsAccount(member, "20001").bound = false;
		PopupPaySelectIntegralModeActivity mode = mode(choice());
		PopupPaySelectIntegralModeListActivity accounts = accounts(mode);
		tapRow((ListView) view(accounts, "activity_popup_pay_select_integral_mode_list_lv"), 0);
		waitReply();
		return next(accounts, PopupPayIntegralAccountBoundActivity.class);
	}

	/** Taps idName while SENDPHONECODE is a number the gateway has none of (HTTP 404, a JSON body). */
	private void smsCodeNetworkFailsAccounts(Activity screen) {
		// Sets a code the gateway has no handler for, so the SMS request fails at the network
		// level.
		Common.SENDPHONECODE = 9180;
		click(screen, "integral_account_bound_code_time_ll");
		pay.failureShown(TIMEOUT_ACCOUNTS);
		// Put back before the clickable check, so later requests in the same test use the normal
		// code.
		Common.SENDPHONECODE = 180;
		// After a failure the code row takes taps again, so the member can ask for another code.
		assertTrue(view(screen, "integral_account_bound_code_time_ll").isClickable());
	}

	@Test
	public void failedSmsCodeOrBindRequestsCloseTheSpinnerSaySoAndFreeTheCodeRow() throws Exception {
		PopupPayIntegralAccountBoundActivity bind = bindScreenAccounts();
		// Each step fails once: the SMS request by error page, then by network failure, then the
		// bind submit.
		pay.failsWith(bind, "integral_account_bound_code_time_ll", TIMEOUT_ACCOUNTS, 180);
		assertTrue(view(bind, "integral_account_bound_code_time_ll").isClickable());
		smsCodeNetworkFailsAccounts(bind);
		type(bind, "integral_account_bound_code_edt", "123456");
		pay.failsWith(bind, "paymentdetails_popupwindow_surepay_btn", TIMEOUT_ACCOUNTS, 181);
	}

	/** Opens cls from idName of from while the merchant lists answer an error page; its dialog says so. */
	private <T extends Activity> void listFailsAccounts(Activity from, String idName, Class<T> cls) throws Exception {
		// The list request answers an error page, and the new screen opens but shows the failure
		// dialog.
		pay.errorPages(186);
		click(from, idName);
		next(from, cls);
		pay.failureShown(TIMEOUT_ACCOUNTS);
	}

	@Test
	public void failedAllianceRequestsCloseTheSpinnerSaySoAndFreeTheCodeRow() throws Exception {
		BankData.PointsAccount store = data.pointsAccount(member, "30001");
		store.balance = "2000";
		store.bound = true;
		PopupPaySelectIntegralModeActivity mode = mode(choice());
		listFailsAccounts(mode, "integral_account_exchange_ll", PopupPaySelectIntegraExchangeListActivity.class);
		PopupPaySelectIntegraExchangeListActivity alliance = alliance(mode);
		// The accredit list fails the same way. Tapping the add row again then loads it normally,
		// and its SMS and submit failures follow.
		listFailsAccounts(alliance, "integral_account_add_ll", PopupPaySelectIntegraAccreditListActivity.class);

		click(alliance, "integral_account_add_ll");
		PopupPaySelectIntegraAccreditListActivity merchants = next(alliance, PopupPaySelectIntegraAccreditListActivity.class);
		waitReply();
		tapRow((ListView) view(merchants, "activity_popup_pay_select_integral_mode_list_lv"), 0);
		PopupPayIntegralAccreditActivity accredit = next(merchants, PopupPayIntegralAccreditActivity.class);
		pay.failsWith(accredit, "integral_account_bound_code_time_ll", TIMEOUT_ACCOUNTS, 180);
		assertTrue(view(accredit, "integral_account_bound_code_time_ll").isClickable());
		smsCodeNetworkFailsAccounts(accredit);
		type(accredit, "integral_account_bound_code_edt", "123456");
		pay.failsWith(accredit, "paymentdetails_popupwindow_surepay_btn", TIMEOUT_ACCOUNTS, 181);

		tapRow((ListView) view(alliance, "activity_popup_pay_select_integral_mode_list_lv"), 0);
		PopupPaySelectIntegraExchangeActivity exchange = next(alliance, PopupPaySelectIntegraExchangeActivity.class);
		type(exchange, "activity_popup_pay_select_ingeral_mode_edit_et", "1000");
		pay.failsWith(exchange, "paymentdetails_popupwindow_surepay_btn", TIMEOUT_ACCOUNTS, 183);
		// The failed exchange leaves the merchant balance at 2000.
		assertEquals("2000", store.balance);
	}

	/** The screen from's last started, built while the gateway holds its first reply and paused once. */
	private <T extends Activity> org.robolectric.android.controller.ActivityController<T> pausedOpenAccounts(
			Activity from, Class<T> cls) {
		// getNextStartedActivity consumes the intent, and the class check makes a wrong screen
		// fail here and not later.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return pay.openWhileAway(cls, intent);
	}

	@Test
	public void briefPausesKeepTheListsAuthorisationsBindingsAndExchangesUnderWay() {
		BankData.PointsAccount store = data.pointsAccount(member, "30001");
		store.balance = "2000";
		store.bound = true;
		PopupPaySelectIntegralModeActivity mode = mode(choice());
		click(mode, "integral_account_exchange_ll");
		PopupPaySelectIntegraExchangeListActivity alliance = pausedOpenAccounts(mode,
				PopupPaySelectIntegraExchangeListActivity.class).get();
		ListView list = view(alliance, "activity_popup_pay_select_integral_mode_list_lv");
		// Polls until the one bound merchant is listed and the spinner is gone, because
		// openWhileAway lets the reply arrive after the pause.
		assertTrue(PayTestSupport.waitFor(() -> list.getChildCount() == 1 && !PayTestSupport.progressShowing()));

		click(alliance, "integral_account_add_ll");
		PopupPaySelectIntegraAccreditListActivity merchants = pausedOpenAccounts(alliance,
				PopupPaySelectIntegraAccreditListActivity.class).get();
		ListView offered = view(merchants, "activity_popup_pay_select_integral_mode_list_lv");
		// Only one merchant is offered here, because 30001 is already bound.
		assertTrue(PayTestSupport.waitFor(() -> offered.getChildCount() == 1 && !PayTestSupport.progressShowing()));
		tapRow(offered, 0);
		org.robolectric.android.controller.ActivityController<PopupPayIntegralAccreditActivity> accredit = Robolectric
				.buildActivity(PopupPayIntegralAccreditActivity.class, shadowOf(merchants).getNextStartedActivity()).setup();
		pay.clickWhileAway(accredit, "integral_account_bound_code_time_ll");
		// The stored code shows that the SMS request finished despite the pause.
		assertTrue(PayTestSupport.waitFor(() -> data.pointsSmsCodes.containsKey(member.memberNo + "/30002")
				&& !PayTestSupport.progressShowing()));
		type(accredit.get(), "integral_account_bound_code_edt", data.pointsSmsCodes.get(member.memberNo + "/30002"));
		pay.clickWhileAway(accredit, "paymentdetails_popupwindow_surepay_btn");
		assertTrue(PayTestSupport.waitFor(() -> "授权成功！".equals(ShadowToast.getTextOfLatestToast())));

		// The alliance list now holds the bound store 30001 at row 0.
		tapRow(list, 0);
		org.robolectric.android.controller.ActivityController<PopupPaySelectIntegraExchangeActivity> exchange = Robolectric
				.buildActivity(PopupPaySelectIntegraExchangeActivity.class, shadowOf(alliance).getNextStartedActivity()).setup();
		type(exchange.get(), "activity_popup_pay_select_ingeral_mode_edit_et", "1000");
		pay.clickWhileAway(exchange, "paymentdetails_popupwindow_surepay_btn");
		assertTrue(PayTestSupport.waitFor(() -> "兑换成功".equals(ShadowToast.getTextOfLatestToast())));
		// The exchange still completes: 2000 − 1000 = 1000.
		assertEquals("1000", store.balance);
	}

	@Test
	public void aBriefPauseKeepsTheSmsCodeAndBindRequestsUnderWay() {
		PopupPayIntegralAccountBoundActivity screen = bindScreenAccounts();
		org.robolectric.android.controller.ActivityController<PopupPayIntegralAccountBoundActivity> bind = Robolectric
				.buildActivity(PopupPayIntegralAccountBoundActivity.class, screen.getIntent()).setup();
		pay.clickWhileAway(bind, "integral_account_bound_code_time_ll");
		assertTrue(PayTestSupport.waitFor(() -> data.pointsSmsCodes.containsKey(member.memberNo + "/20001")
				&& !PayTestSupport.progressShowing()));
		type(bind.get(), "integral_account_bound_code_edt", data.pointsSmsCodes.get(member.memberNo + "/20001"));
		pay.clickWhileAway(bind, "paymentdetails_popupwindow_surepay_btn");
		assertTrue(PayTestSupport.waitFor(() -> "绑定成功！".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(data.pointsAccount(member, "20001").bound);
	}

	@Test
	public void merchantsLackingABalanceDoNotShowThePreviousMerchantsOne() {
		// Two extra programs with null balances give the lists entries that lack a field.
		data.addPointsProgram("30003", "星光影城", null, "2:1", "10", "1000");
		data.addPointsProgram("30004", "海风书店", null, "2:1", "10", "1000");
		data.pointsAccount(member, "30001").bound = true;
		data.pointsAccount(member, "30001").balance = "2000";
		data.pointsAccount(member, "30002").bound = true;
		// Bound 30002 with a null balance gives the alliance list a row without a balance.
		data.pointsAccount(member, "30002").balance = null;
		data.pointsAccount(member, "30003").balance = "500";
		data.pointsAccount(member, "30004").balance = null;
		PopupPaySelectIntegraExchangeListActivity alliance = alliance(mode(choice()));
		ListView list = view(alliance, "activity_popup_pay_select_integral_mode_list_lv");
		assertEquals("2000分", rowText(list, 0, "integral_mode_list_item_balance_tv"));
		// The null balance is joined into the text as "null", not replaced by the previous row's
		// 2000.
		assertEquals("null分", rowText(list, 1, "integral_mode_list_item_balance_tv"));

		click(alliance, "integral_account_add_ll");
		PopupPaySelectIntegraAccreditListActivity merchants = next(alliance, PopupPaySelectIntegraAccreditListActivity.class);
		waitReply();
		tapRow((ListView) view(merchants, "activity_popup_pay_select_integral_mode_list_lv"), 1);
		Intent accredit = shadowOf(merchants).getNextStartedActivity();
		// Row 1 carries its own null balance in the extra, not the 500 set on the row before it.
		assertEquals("海风书店", ((com.mirolio.pay.entity.TgBusinessEntity) accredit.getSerializableExtra("entityExchange"))
				.getSimpleName());
		assertEquals(null, ((com.mirolio.pay.entity.TgBusinessEntity) accredit.getSerializableExtra("entityExchange"))
				.getBalance());
	}

	// ---- points mode and its accounts list: error pages, a pause, rows ----

	@Test
	public void pointsModeAndItsAccountsErrorPagesCloseTheSpinnerAndSaySo() throws Exception {
		PopupSelectorPayWayActivity choice = choice();
		PopupPaySelectIntegralModeActivity mode = mode(choice);
		// Each failure is set up with errorPages just before the request it is meant to hit: the
		// accounts list load, a row tap, then a fresh mode load.
		pay.errorPages(182);
		click(mode, "integral_account_add_ll");
		next(mode, PopupPaySelectIntegralModeListActivity.class);
		pay.failureShown("连接超时,请检查您的网络。请查看订单详情!");
		PopupPaySelectIntegralModeListActivity accounts = accounts(mode);
		pay.errorPages(189);
		tapRow(view(accounts, "activity_popup_pay_select_integral_mode_list_lv"), 0);
		pay.failureShown("连接超时,请检查您的网络。请查看订单详情!");
		pay.errorPages(182);
		click(choice, "pay_add_bankcard_popup_integral_rl1");
		// Builds a second mode from the choice, so the mode's own load is the request that fails.
		Robolectric.buildActivity(PopupPaySelectIntegralModeActivity.class,
				shadowOf(choice).getNextStartedActivityForResult().intent).setup();
		pay.failureShown("连接超时,请检查您的网络。请查看订单详情!");
	}

	@Test
	public void pointsModeAndItsAccountsOnlyPausedKeepTheirRequests() {
		PopupSelectorPayWayActivity choice = choice();
		click(choice, "pay_add_bankcard_popup_integral_rl1");
		Intent intent = shadowOf(choice).getNextStartedActivityForResult().intent;
		ActivityController<PopupPaySelectIntegralModeActivity> modeController =
				pay.openWhileAway(PopupPaySelectIntegralModeActivity.class, intent);
		PopupPaySelectIntegralModeActivity mode = modeController.get();
		// The mode built while away still shows its own row once its reply lands.
		assertTrue(PayTestSupport.waitFor(() -> view(mode, "paymentdetails_popupwindow_rl2").getVisibility() == View.VISIBLE));
		click(mode, "integral_account_add_ll");
		intent = shadowOf(mode).getNextStartedActivity();
		ActivityController<PopupPaySelectIntegralModeListActivity> accounts =
				pay.openWhileAway(PopupPaySelectIntegralModeListActivity.class, intent);
		ListView list = view(accounts.get(), "activity_popup_pay_select_integral_mode_list_lv");
		// With 20001 bound, the accounts list holds only the other two programs, where the bind
		// test saw three.
		assertTrue(PayTestSupport.waitFor(() -> list.getChildCount() == 2));
		// Holding the bank's monitor keeps code that synchronizes on the same object waiting until
		// both the tap and the pause-resume have happened.
		synchronized (pay.bank) {
			tapRow(list, 0);
			accounts.pause().resume();
		}
		assertTrue(PayTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		// Row 0 here is refused with the same carrier dialog, which still shows after the pause.
		assertEquals("您的手机号不是移动号码，请更换其他商户进行绑定！", latestDialog());
	}

	@Test
	public void pointsAccountsListShowsNoNameAnAccountLacks() {
		// This program has only a rate, so its row has no name.
		data.addPointsProgram("20004", null, "200", null, null, null);
		PopupPaySelectIntegralModeActivity mode = mode(choice());
		PopupPaySelectIntegralModeListActivity accounts = accounts(mode);
		ListView list = view(accounts, "activity_popup_pay_select_integral_mode_list_lv");
		assertEquals(3, list.getChildCount());
		assertEquals("中国电信", rowText(list, 1, "integral_mode_list_item_name_tv"));
		// A missing name shows as an empty string, not "null".
		assertEquals("", rowText(list, 2, "integral_mode_list_item_name_tv"));
	}

	@Test
	public void pointsModeKeepsTheRowLastChosenWhenAnotherIsRefused() {
		for (String custId : new String[] { "20002", "20003" }) {
			BankData.PointsAccount account = data.pointsAccount(member, custId);
			// 20002 gets only 100 points, so 500 typed in its row is refused. 20003 gets 10000.
			account.balance = custId.equals("20002") ? "100" : "10000";
			account.bound = true;
		}
		PopupPaySelectIntegralModeActivity mode = mode(choice());
		ListView others = view(mode, "activity_popup_pay_select_integral_mode_lv");
		assertEquals(3, others.getChildCount());
		// The 500 goes in before row 1 is ticked, so ticking it runs the balance check.
		modeRowEntry(others, 1).setText("500");
		modeTap(modeRowBox(others, 0));
		// Ticking row 2 unticks row 0, so only one other row is chosen at a time.
		modeTap(modeRowBox(others, 2));
		// Clears earlier toasts, so the next assertion sees only the refusal from row 1.
		ShadowToast.reset();
		modeTap(modeRowBox(others, 1));
		assertEquals("积分余额不足！", ShadowToast.getTextOfLatestToast());
		assertFalse(modeRowBox(others, 0).isChecked() || modeRowBox(others, 1).isChecked());
		assertTrue(modeRowBox(others, 2).isChecked());
		click(mode, "paymentdetails_popupwindow_surepay_btn");
		assertEquals(Common.ACTIVITY_FOR_RESULT_INTEGRAL_PAY_RESULT, shadowOf(mode).getResultCode());
		Bundle result = shadowOf(mode).getResultIntent().getExtras();
		assertEquals("中国电信", ((IntegralConvertSelectEntitiy) result.getSerializable("oEntity")).getSimpleName());
		// The refused row changes nothing, and the result comes from row 2 with its filled points.
		assertEquals("3600.0", result.getString("otIntegralNum"));
	}

	@Test
	public void pointsModeOwnPointsStayOffWhenTheChosenRowsEntryIsRefused() {
		PopupPaySelectIntegralModeActivity mode = mode(choice());
		ListView others = view(mode, "activity_popup_pay_select_integral_mode_lv");
		modeTap(modeRowBox(others, 0));
		// 4001 goes into the ticked row, and it isn't a multiple of 2.0.
		modeRowEntry(others, 0).setText("4001");
		CheckBox own = view(mode, "pay_set_pay_pwd_checkBox_cb");
		modeTap(own);
		// Re-ticking the own points checks the chosen row's entry first. Its refusal leaves the
		// own box unticked and its entry at "0".
		modeTap(own);
		assertEquals("已选项输入的积分必须是2.0的倍数", ShadowToast.getTextOfLatestToast());
		assertFalse(own.isChecked());
		assertEquals("0", text(mode, "activity_popup_pay_select_ingeral_mode_edit_et"));
	}

	@Test
	public void pointsModeSwitchedToAnotherRowPaysWithThatRow() {
		for (String custId : new String[] { "20002", "20003" }) {
			BankData.PointsAccount account = data.pointsAccount(member, custId);
			account.balance = "10000";
			account.bound = true;
		}
		PopupPaySelectIntegralModeActivity mode = mode(choice());
		ListView others = view(mode, "activity_popup_pay_select_integral_mode_lv");
		modeTap(modeRowBox(others, 0));
		// Ticking row 1 moves the choice off row 0, so the result names row 1.
		modeTap(modeRowBox(others, 1));
		click(mode, "paymentdetails_popupwindow_surepay_btn");
		assertEquals(Common.ACTIVITY_FOR_RESULT_INTEGRAL_PAY_RESULT, shadowOf(mode).getResultCode());
		Bundle result = shadowOf(mode).getResultIntent().getExtras();
		assertEquals("中国联通", ((IntegralConvertSelectEntitiy) result.getSerializable("oEntity")).getSimpleName());
		assertEquals("3600.0", result.getString("otIntegralNum"));
	}

	private static CheckBox modeRowBox(ListView list, int position) {
		// Finds the row's box by resource name because the ids come from MResource at run time.
		// Like rowText, it needs the row to be laid out.
		return (CheckBox) list.getChildAt(position).findViewById(MResource.getIdByName(list.getContext(), "id",
				"pay_set_pay_pwd_checkBox_cb"));
	}

	private static EditText modeRowEntry(ListView list, int position) {
		return (EditText) list.getChildAt(position).findViewById(MResource.getIdByName(list.getContext(), "id",
				"activity_popup_pay_select_ingeral_mode_edit_et"));
	}

	/** Taps the box and lets the delayed checks and fills run. */
	private static void modeTap(CheckBox box) {
		box.performClick();
		// Two seconds cover the delayed checks and fills the box posts, and one second wasn't
		// assumed to be enough.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}
}
