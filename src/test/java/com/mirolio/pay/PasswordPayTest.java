/*
 * Drives the cashier desk's pay screens end to end under Robolectric, against the gateway that the
 * PayTestSupport rule starts for each test. Every test opens the desk for order P700 of the test
 * member and walks to the pay details, the pay-way choice or a password keyboard, then checks the
 * result screen, the recorded callback results, and the order and member records the gateway
 * holds. Screens are chained by taking the activity each click started with next, and waitReply
 * sits between steps so real HTTP replies land before the next assertion. Failure tests switch
 * chosen interfaces to HTML error pages through the rule. Pause tests hold the gateway's replies
 * while the screen pauses and resumes.
 */
package com.mirolio.pay;

import static com.mirolio.pay.MemberLoginTest.next;
import static com.mirolio.pay.MemberLoginTest.row;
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
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.mirolio.pay.activity.MResource;
import com.mirolio.pay.activity.PasswordKeyBoard;
import com.mirolio.pay.activity.PasswordKeyBoardBank;
import com.mirolio.pay.activity.PayCashierDeskActivity;
import com.mirolio.pay.activity.PayFinishActivity;
import com.mirolio.pay.activity.UPPayWebDredgeActivity;
import com.mirolio.pay.activity.popup.PopupPayPwdDetailsActivity;
import com.mirolio.pay.activity.popup.PopupSelectorPayWayActivity;
import com.mirolio.pay.activity.popup.PopupSelectorPayWayBaiHeActivity;
import com.mirolio.pay.common.Common;
import com.mirolio.pay.entity.BankCardEntity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import standin.bank.BankData;

/** Pay details, the pay-way choice and paying with the pay password, from the cashier desk. */
@RunWith(RobolectricTestRunner.class)
public class PasswordPayTest {
	/**
	 * Every failure check in this class expects this message in an alert, shown when an interface
	 * answers with an error page instead of a reply.
	 */
	private static final String TIMEOUT = "连接超时,请检查您的网络。请查看订单详情!";

	@Rule
	public PayTestSupport pay = new PayTestSupport();

	/**
	 * These are the gateway's live records. Tests change them, such as the balance or
	 * payserviceNo, before opening a screen, and read them afterwards to see what the pay did.
	 */
	private BankData.Member member;
	private BankData.Order order;

	@Before
	public void setUp() {
		// Each test gets a new member. The tests expect its balance to start at 88.00.
		member = MemberLoginTest.member(pay.bank.data());
		// The order costs 30.00, so a balance pay takes 88.00 down to 58.00.
		order = pay.bank.data().addOrder("P700", "30.00", "T700", "打车费");
	}

	/** The member's pay details, from the desk's balance row. */
	private PopupPayPwdDetailsActivity details() {
		// Goes through the member check like the app's entry, so the desk gets the gateway's real
		// order and member data.
		PayCashierDeskActivity desk = pay.openDesk(pay.host(), "P700", "13800138000", String.valueOf(member.memberNo));
		click(desk, "pay_desk_balance_lay");
		return next(desk, PopupPayPwdDetailsActivity.class);
	}

	/** The pay-way choice, from the pay details. */
	private PopupSelectorPayWayActivity choice() {
		PopupPayPwdDetailsActivity details = details();
		click(details, "paymentdetails_popupwindow_rl3");
		return next(details, PopupSelectorPayWayActivity.class);
	}

	/**
	 * Idling the main looper after the click lets the list's listeners run before the caller
	 * asserts on other boxes or texts.
	 */
	private static void tickCard(Activity choice, int position) {
		cardBox(choice, position).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/**
	 * The position counts the list's child views, as getChildCount does. With the member's cards,
	 * row 0 is the own card ending 1234 and row 2 is the other-bank card ending 5678.
	 */
	private static CheckBox cardBox(Activity choice, int position) {
		ListView cards = view(choice, "select_bankcard_list_popup_title_lv");
		return (CheckBox) cards.getChildAt(position).findViewById(MResource.getIdByName(choice, "id",
				"pay_set_pay_pwd_checkBox_cb"));
	}

	/** Types the pay password on the keyboard that from started, pays and returns the result screen. */
	private static PayFinishActivity payOnKeyboard(Activity from, String password) {
		// The first waitReply lets the keyboard's opening request answer before typing. The second
		// waits for the pay reply that starts the result screen.
		PasswordKeyBoard keyboard = next(from, PasswordKeyBoard.class);
		waitReply();
		type(keyboard, "bankcard_add_set_code_text_et2", password);
		click(keyboard, "bankcard_add_set_code_next_btn");
		waitReply();
		return next(keyboard, PayFinishActivity.class);
	}

	/** The result screen shows success; its button reports it to the app. */
	private void assertSuccess(PayFinishActivity finish) {
		// Success needs all three signs: the callback received exactly one "success", and the
		// gateway marked the order with status "1".
		assertEquals(View.VISIBLE, view(finish, "self_pay_result_suc_linlay").getVisibility());
		click(finish, "self_pay_go_main_btn");
		assertEquals(Arrays.asList("success"), pay.results);
		assertEquals("1", order.status);
	}

	@Test
	public void payDetailsPayTheBalanceWithThePayPasswordAfterAWrongOne() {
		// A wrong password raises an alert but leaves the same keyboard open, so the right
		// password is typed on it again.
		PopupPayPwdDetailsActivity details = details();
		assertEquals("百合易付余额（88.00）", text(details, "paymentdetails_popupwindow_banktype_tv"));
		assertEquals("30.00元", text(details, "business_consumption_tv1"));

		click(details, "paymentdetails_popupwindow_surepay_btn");
		PasswordKeyBoard keyboard = next(details, PasswordKeyBoard.class);
		// Balance pay from the details carries payServiceType "3", while an own card from the
		// choice carries "4".
		assertEquals("3", keyboard.getIntent().getStringExtra("payServiceType"));
		waitReply();
		type(keyboard, "bankcard_add_set_code_text_et2", "pay999");
		click(keyboard, "bankcard_add_set_code_next_btn");
		waitReply();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("支付密码错误", shadowOf(dialog).getMessage().toString());
		dialog.dismiss();
		type(keyboard, "bankcard_add_set_code_text_et2", "pay123");
		click(keyboard, "bankcard_add_set_code_next_btn");
		waitReply();

		assertSuccess(next(keyboard, PayFinishActivity.class));
		// The result is 88.00 minus 30.00.
		assertEquals("58.00", member.balance);
	}

	@Test
	public void payDetailsRefuseABalanceShortOfTheOrder() {
		// 12.00 is less than the order's 30.00, so the details refuse the pay.
		member.balance = "12.00";
		PopupPayPwdDetailsActivity details = details();
		click(details, "paymentdetails_popupwindow_surepay_btn");
		assertEquals("您的余额不足，请选择其他支付方式！", ShadowToast.getTextOfLatestToast());
		// Only a toast appears; no keyboard is started.
		assertEquals(null, shadowOf(details).getNextStartedActivity());
	}

	@Test
	public void payWayChoiceListsBalanceCardsAndTheMixesTheFlagsAllow() {
		// The choice reads the order text, the amount and the balance from the gateway, and its
		// card list has three rows.
		PopupSelectorPayWayActivity choice = choice();
		assertEquals("订单信息：打车费", text(choice, "pay_selector_add_bankcard_popup_ordermsg_tv"));
		assertEquals("￥30.00", text(choice, "pay_selector_add_bankcard_money_tv"));
		assertEquals("88.00元", text(choice, "pay_selector_add_bankcard_popup_balance_tv"));
		ListView cards = view(choice, "select_bankcard_list_popup_title_lv");
		assertEquals(3, cards.getChildCount());
		assertEquals("兰州银行  信用卡 (尾号2222)", row(cards, 1));
		assertEquals("工商银行  借记卡 (尾号5678)", row(cards, 2));
		assertEquals(View.VISIBLE, view(choice, "paymentdetails_popupwindow_rl3").getVisibility());
		assertEquals(View.VISIBLE, view(choice, "pay_add_bankcard_popup_integral_rl1").getVisibility());

		// an other-bank card takes no points; the balance and a card don't mix
		tickCard(choice, 2);
		// Ticking the other-bank card leaves the cb2 box unclickable.
		assertFalse(view(choice, "pay_set_pay_pwd_checkBox_cb2").isClickable());
		// Ticking the balance unticks the card, and the hint then covers the full 30.00.
		click(choice, "pay_set_pay_pwd_checkBox_cb");
		assertFalse(cardBox(choice, 2).isChecked());
		assertEquals("使用账户余额支付：30.00元", text(choice, "integral_hint_tv0"));
		// With the balance ticked, the rl3 row only answers with the no-mixing toast.
		click(choice, "paymentdetails_popupwindow_rl3");
		assertEquals("暂不支持余额加银行卡的混合支付方式！", ShadowToast.getTextOfLatestToast());

		// a merchant that takes neither cards nor points: the balance alone
		order.payserviceNo = "100000000000000000000";
		// A whole new chain from a new desk, so the changed flags are fetched again.
		choice = choice();
		assertEquals(View.GONE, view(choice, "select_bankcard_list_popup_title_lv").getVisibility());
		assertEquals(View.GONE, view(choice, "paymentdetails_popupwindow_rl3").getVisibility());
		assertEquals(View.GONE, view(choice, "pay_add_bankcard_popup_integral_rl1").getVisibility());
		// The rl4 row shows where the others were hidden.
		assertEquals(View.VISIBLE, view(choice, "paymentdetails_popupwindow_rl4").getVisibility());
	}

	@Test
	public void payWayChoicePaysWithAnOwnBankCard() {
		PopupSelectorPayWayActivity choice = choice();
		tickCard(choice, 0);
		click(choice, "paymentdetails_popupwindow_surepay_btn");

		// Peeking leaves the intent queued, so payOnKeyboard's next can still take it.
		Intent keyboard = shadowOf(choice).peekNextStartedActivity();
		assertEquals("4", keyboard.getStringExtra("payServiceType"));
		assertEquals("6224520000001234", keyboard.getStringExtra("cardNo"));
		assertSuccess(payOnKeyboard(choice, "pay123"));
		// The card paid, so the balance stays untouched.
		assertEquals("88.00", member.balance);
	}

	/** Other-bank card from the pay-way choice: its keyboard, after the password key came. */
	private PasswordKeyBoardBank otherBankKeyboard() {
		// The waitReply lets the keyboard's password-key request finish. The full card number then
		// shows in et0.
		PopupSelectorPayWayActivity choice = choice();
		tickCard(choice, 2);
		click(choice, "paymentdetails_popupwindow_surepay_btn");
		PasswordKeyBoardBank bank = next(choice, PasswordKeyBoardBank.class);
		waitReply();
		assertEquals("6222020000005678", text(bank, "bankcard_add_set_code_text_et0"));
		return bank;
	}

	@Test
	public void otherBankCardPaysWithItsSmsCodeAndThePayPassword() {
		PasswordKeyBoardBank bank = otherBankKeyboard();
		// The keyboard shows the card's reserved phone masked.
		assertEquals("138****8001", text(bank, "bankcard_add_set_code_text_et"));

		// Asks the gateway to send the SMS code. The gateway records it under "order/card", where
		// the test reads it.
		click(bank, "pay_self_pay_code");
		waitReply();
		String code = pay.bank.data().tokenSmsCodes.get("P700/6222020000005678");
		// Types a code sure to differ from the real one. If the real code is "000000", "111111" is
		// typed; otherwise "000000" is typed.
		type(bank, "bankcard_add_set_code_text_et2", code.equals("000000") ? "111111" : "000000");
		type(bank, "other_bank_pay_et2", "pay123");
		click(bank, "bankcard_add_set_code_next_btn");
		waitReply();
		assertEquals("短信校验码错误", ShadowToast.getTextOfLatestToast());
		// A refused code also clears the password field, which is why the password is typed again
		// below.
		assertEquals("", text(bank, "other_bank_pay_et2"));

		type(bank, "bankcard_add_set_code_text_et2", code);
		type(bank, "other_bank_pay_et2", "pay123");
		click(bank, "bankcard_add_set_code_next_btn");
		waitReply();
		assertSuccess(next(bank, PayFinishActivity.class));
	}

	@Test
	public void otherBankCardChangesItsPhoneOnTheBanksPageAndComesBack() throws Exception {
		PasswordKeyBoardBank bank = otherBankKeyboard();

		// The send button closes the keyboard and opens the bank's page, whose HTML asks for the
		// new phone.
		click(bank, "bankcard_add_set_code_btn_send");
		waitReply();
		assertTrue(bank.isFinishing());
		UPPayWebDredgeActivity page = next(bank, UPPayWebDredgeActivity.class);
		String html = shadowOf((WebView) view(page, "WebView")).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("新的预留手机号"));
		// what the page's form sends
		HttpURLConnection form = (HttpURLConnection) new URL(pay.bank.getPayUrl() + "/1120").openConnection();
		// setDoOutput makes HttpURLConnection send a POST with this body.
		form.setDoOutput(true);
		try (OutputStream out = form.getOutputStream()) {
			out.write(("{\"phoneChangeReqMsg\":{\"msgreq\":{\"accNo\":\"6222020000005678\",\"memberNo\":\""
					+ member.memberNo + "\",\"phone\":\"13912345678\"}}}").getBytes(StandardCharsets.UTF_8));
		}
		// getResponseCode sends the request and waits for it. The gateway's record of card 2 is
		// checked for the change further down.
		assertEquals(200, form.getResponseCode());
		// Going back from the page starts a new keyboard flagged with UPPayFlag.
		page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		bank = next(page, PasswordKeyBoardBank.class);
		assertTrue(bank.getIntent().getBooleanExtra("UPPayFlag", false));
		waitReply();
		assertEquals("13912345678", text(bank, "bankcard_add_set_code_text_et"));
		assertEquals("13912345678", member.cards.get(2).mobile);
		// Lets the new keyboard's request end within this test.
		waitReply(); // the password key that follows
	}

	@Test
	public void passwordFreePayKeepsItsReplyOverAPauseAndErrorPagesSaySo() throws Exception {
		PayCashierDeskActivity desk = pay.openDesk(pay.host(), "P700", "13800138000", String.valueOf(member.memberNo));
		click(desk, "pay_desk_balance_lay");
		// The details are built by hand, with isExemptPwd set to "0", so the test holds a
		// controller that can pause them.
		Intent free = shadowOf(desk).getNextStartedActivity().putExtra("isExemptPwd", "0");
		ActivityController<PopupPayPwdDetailsActivity> controller = Robolectric.buildActivity(
				PopupPayPwdDetailsActivity.class, free).setup();
		PopupPayPwdDetailsActivity details = controller.get();
		// Interface 105 answers an error page, and the alert must show with no spinner left.
		pay.failsWith(details, "paymentdetails_popupwindow_surepay_btn", TIMEOUT, 105);
		// paused while the pay is under way, the screen still shows the gateway's answer
		pay.clickWhileAway(controller, "paymentdetails_popupwindow_surepay_btn");
		waitReply();
		assertEquals(PayFinishActivity.class.getName(),
				shadowOf(details).getNextStartedActivity().getComponent().getClassName());

		// the pay-way choice opened before any card list came
		Common.list = null;
		click(details, "paymentdetails_popupwindow_rl3");
		PopupSelectorPayWayActivity choice = next(details, PopupSelectorPayWayActivity.class);
		assertEquals(View.GONE, view(choice, "select_bankcard_list_popup_title_lv").getVisibility());
		click(choice, "pay_set_pay_pwd_checkBox_cb");
		// The balance pay from the choice reports the same failure of interface 105.
		pay.failsWith(choice, "paymentdetails_popupwindow_surepay_btn", TIMEOUT, 105);
	}

	@Test
	public void otherBankCardRefusesACodeNeverFetchedAndAPausedPayStillEnds() {
		PopupSelectorPayWayActivity choice = choice();
		tickCard(choice, 2);
		click(choice, "paymentdetails_popupwindow_surepay_btn");
		// Built through a controller, so the keyboard can be paused later.
		ActivityController<PasswordKeyBoardBank> controller = Robolectric.buildActivity(PasswordKeyBoardBank.class,
				shadowOf(choice).getNextStartedActivity()).setup();
		PasswordKeyBoardBank bank = controller.get();
		waitReply();
		// No code was fetched yet, so any typed code is refused.
		type(bank, "bankcard_add_set_code_text_et2", "123456");
		type(bank, "other_bank_pay_et2", "pay123");
		click(bank, "bankcard_add_set_code_next_btn");
		waitReply();
		assertEquals("短信校验码错误", ShadowToast.getTextOfLatestToast());

		// the user looks at the SMS while the pay is under way
		click(bank, "pay_self_pay_code");
		waitReply();
		type(bank, "bankcard_add_set_code_text_et2", pay.bank.data().tokenSmsCodes.get("P700/6222020000005678"));
		type(bank, "other_bank_pay_et2", "pay123");
		// The pay still ends on the result screen after a pause while its reply was held.
		pay.clickWhileAway(controller, "bankcard_add_set_code_next_btn");
		waitReply();
		assertSuccess(next(bank, PayFinishActivity.class));
	}

	@Test
	public void otherBankCardErrorPagesInsteadOfRepliesCloseTheSpinnerAndSaySo() throws Exception {
		PasswordKeyBoardBank bank = otherBankKeyboard();
		// Each of the keyboard's buttons has its own request failed in turn: the SMS code with
		// 114, the pay with 113, and the send button with 112.
		pay.failsWith(bank, "pay_self_pay_code", TIMEOUT, 114);
		// After the failure the SMS code button can be clicked again, so the user may retry.
		assertTrue(view(bank, "pay_self_pay_code").isClickable());
		type(bank, "bankcard_add_set_code_text_et2", "123456");
		type(bank, "other_bank_pay_et2", "pay123");
		pay.failsWith(bank, "bankcard_add_set_code_next_btn", TIMEOUT, 113);
		pay.failsWith(bank, "bankcard_add_set_code_btn_send", TIMEOUT, 112);
		// at the start: the password key, and the open status when back from the bank's page
		failsAtStart(bank.getIntent(), 119);
		// A copy keeps the first keyboard's intent without the flag.
		failsAtStart(new Intent(bank.getIntent()).putExtra("UPPayFlag", true), 115);
	}

	private void failsAtStart(Intent intent, Integer number) throws Exception {
		// The error pages are set before the screen is built, because the keyboard sends its
		// request as it opens.
		pay.errorPages(number);
		Robolectric.buildActivity(PasswordKeyBoardBank.class, intent).setup();
		pay.failureShown(TIMEOUT);
	}

	@Test
	public void cashPartOfAPointsPayIsTheBalanceOrAnOwnDebitCard() {
		PayCashierDeskActivity desk = pay.openDesk(pay.host(), "P700", "13800138000", String.valueOf(member.memberNo));
		// The points pay's cash screen is built directly with the desk's extras.
		Intent points = new Intent(desk, PopupSelectorPayWayBaiHeActivity.class).putExtras(desk.getIntent());

		PopupSelectorPayWayBaiHeActivity cash = Robolectric.buildActivity(PopupSelectorPayWayBaiHeActivity.class,
				points).setup().get();
		ListView cards = view(cash, "select_bankcard_list_popup_title_lv");
		// Only one card row shows here, against three in the general choice.
		assertEquals(1, cards.getChildCount());
		tickCard(cash, 0);
		click(cash, "paymentdetails_popupwindow_surepay_btn");
		// The screen returns its choice as a result: a card gives balanFlag "2" with the card
		// entity.
		assertEquals(Common.ACTIVITY_FOR_RESULT_CASH_TO_INTEGRAL_PAY, shadowOf(cash).getResultCode());
		Intent result = shadowOf(cash).getResultIntent();
		assertEquals("2", result.getStringExtra("balanFlag"));
		assertEquals("6224520000001234", ((BankCardEntity) result.getSerializableExtra("cashEntity")).getAccountno());

		// A new screen, so the earlier card tick doesn't carry over.
		cash = Robolectric.buildActivity(PopupSelectorPayWayBaiHeActivity.class, points).setup().get();
		click(cash, "pay_set_pay_pwd_checkBox_cb");
		click(cash, "paymentdetails_popupwindow_surepay_btn");
		result = shadowOf(cash).getResultIntent();
		// Ticking the balance gives balanFlag "1" with the whole balance as selectedBal.
		assertEquals("1", result.getStringExtra("balanFlag"));
		assertEquals("88.00", result.getStringExtra("selectedBal"));
	}
}
