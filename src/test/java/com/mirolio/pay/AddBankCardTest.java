/*
 * Robolectric tests that drive the add-card flow from the pay desk through its popups, against the
 * bank data held by the PayTestSupport rule. Each test opens the desk for order P900, reaches the
 * pay-way choice and goes to the card number screen. By the number typed, that screen leads to a
 * debit form, a credit form or a web page. Helpers type, click, wait for each server reply and
 * take the next started screen. Assertions check the screens (toasts, dialogs, texts, list rows)
 * and the bank data afterwards (member cards, order status, results passed back to the app).
 */
package com.mirolio.pay;

import static com.mirolio.pay.MemberLoginTest.next;
import static com.mirolio.pay.MemberLoginTest.row;
import static com.mirolio.pay.MemberLoginTest.text;
import static com.mirolio.pay.MemberLoginTest.type;
import static com.mirolio.pay.MemberLoginTest.waitReply;
import static com.mirolio.pay.PayTestSupport.click;
import static com.mirolio.pay.PayTestSupport.view;
import static com.mirolio.pay.PayTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.mirolio.pay.activity.MResource;
import com.mirolio.pay.activity.PayCashierDeskActivity;
import com.mirolio.pay.activity.UPPayWebActivity;
import com.mirolio.pay.activity.popup.PopupAddBankCardActivity;
import com.mirolio.pay.activity.popup.PopupAddBankCardNumberActivity;
import com.mirolio.pay.activity.popup.PopupAddBankCardSendCodeActivity;
import com.mirolio.pay.activity.popup.PopupAddCreditCardActivity;
import com.mirolio.pay.activity.popup.PopupPayPwdDetailsActivity;
import com.mirolio.pay.activity.popup.PopupSelectorPayWayActivity;
import com.mirolio.pay.activity.popup.PopupWebAddBankCardActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.bank.BankData;

/** Add a bank card from the pay-way choice. */
@RunWith(RobolectricTestRunner.class)
public class AddBankCardTest {
	/**
	 * View id names of the confirm button, pressed on several screens, and of the choice's card
	 * list.
	 */
	private static final String SURE = "paymentdetails_popupwindow_surepay_btn";
	private static final String CARDS = "select_bankcard_list_popup_title_lv";

	@Rule
	public PayTestSupport pay = new PayTestSupport();

	private BankData.Member member;
	private BankData.Order order;

	@Before
	public void setUp() {
		// Every test starts with the login test's member and a 30.00 order P900, which the desk
		// opens.
		member = MemberLoginTest.member(pay.bank.data());
		order = pay.bank.data().addOrder("P900", "30.00", "T900", "打车费");
	}

	/** The cash pay-way choice of a member (desk, pay details, choice). */
	private PopupSelectorPayWayActivity cashChoice() {
		PayCashierDeskActivity desk = pay.openDesk(pay.host(), "P900", member.phone, String.valueOf(member.memberNo));
		click(desk, "pay_desk_balance_lay");
		PopupPayPwdDetailsActivity details = next(desk, PopupPayPwdDetailsActivity.class);
		click(details, "paymentdetails_popupwindow_rl3");
		return next(details, PopupSelectorPayWayActivity.class);
	}

	/** The pay-way choice that the desk opens from this row, kept to be brought back to the front. */
	private ActivityController<PopupSelectorPayWayActivity> choice(BankData.Member who, String deskRow) {
		PayCashierDeskActivity desk = pay.openDesk(pay.host(), "P900", who.phone, String.valueOf(who.memberNo));
		click(desk, deskRow);
		// The choice is built from the started intent rather than through next, so the test keeps
		// its controller and can pause and resume it later.
		Intent intent = shadowOf(desk).getNextStartedActivity();
		assertEquals(PopupSelectorPayWayActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(PopupSelectorPayWayActivity.class, intent).setup();
	}

	/** The choice back in front when the add-card screens have finished. */
	private static PopupSelectorPayWayActivity front(ActivityController<PopupSelectorPayWayActivity> choice) {
		// Pausing and then resuming runs the choice's resume path, as when the closed add-card
		// screens uncover it; idling lets what that posts finish before the list is read.
		choice.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		return choice.get();
	}

	/** The add-card row of a pay-way choice opens the card number screen. */
	private static PopupAddBankCardNumberActivity number(PopupSelectorPayWayActivity choice) {
		click(choice, "paymentdetails_popupwindow_rl3");
		return next(choice, PopupAddBankCardNumberActivity.class);
	}

	/** Types a card number and confirms; waits for the card type unless the screen refused it. */
	private static void enter(PopupAddBankCardNumberActivity number, String cardNo) {
		type(number, "pay_add_bankcard_popup_bankcard_et", cardNo);
		click(number, SURE);
		// An empty number is refused on the screen with a toast and sends no request, so waiting
		// for a reply would wait in vain.
		if (!cardNo.isEmpty()) {
			waitReply();
		}
	}

	/** Confirms a card form: the card check, then the SMS code sent; returns the code screen. */
	private static PopupAddBankCardSendCodeActivity confirmForm(Activity form) {
		click(form, SURE);
		waitReply();
		waitReply();
		return next(form, PopupAddBankCardSendCodeActivity.class);
	}

	private static void bind(PopupAddBankCardSendCodeActivity code, String sms) {
		type(code, "bankcard_add_set_code_text_et", sms);
		click(code, "bankcard_add_set_code_next_btn");
		// As in enter, an empty code is refused locally, so only a typed code waits for a reply.
		if (!sms.isEmpty()) {
			waitReply();
		}
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void cardNumberGoesToTheFormOrPageOfTheCardTypeTheBankGives() {
		PopupAddBankCardNumberActivity number = number(cashChoice());
		enter(number, "");
		assertEquals("银行卡号不能为空！", toast());
		// An unrecognised number shows a dialog and starts no screen. The three numbers after it
		// lead to the debit form, the credit form and the web page.
		enter(number, "6229990000001111");
		assertEquals("无法识别该卡号，请核对后重新输入",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(number).getNextStartedActivity());

		enter(number, "6224520000009999");
		PopupAddBankCardActivity debit = next(number, PopupAddBankCardActivity.class);
		assertEquals("6224520000009999", debit.getIntent().getStringExtra("bankno"));
		enter(number, "6282690000009999");
		next(number, PopupAddCreditCardActivity.class);
		enter(number, "6222020000009999");
		// The number for the web page needs a second reply before the page is started.
		waitReply();
		assertTrue(html(next(number, UPPayWebActivity.class)).contains("工商银行借记卡 尾号9999"));
	}

	@Test
	public void debitCardBindsWithItsSmsCodeAndThePointsChoiceListsIt() {
		ActivityController<PopupSelectorPayWayActivity> controller = choice(member, "pay_desk_points_lay");
		PopupSelectorPayWayActivity choice = controller.get();
		ListView cards = view(choice, CARDS);
		// Before binding, the points choice lists one card.
		assertEquals(1, cards.getAdapter().getCount());
		PopupAddBankCardNumberActivity number = number(choice);
		// From the points row a credit card number is refused with a toast and opens no form.
		enter(number, "6282690000009999");
		assertEquals("暂不支持信用卡绑定！", toast());
		enter(number, "6224520000009999");

		// the member's real name and ID, locked; the reserved phone masked
		PopupAddBankCardActivity form = next(number, PopupAddBankCardActivity.class);
		EditText name = view(form, "pay_add_bankcard_popup_name_et");
		assertEquals("张三", name.getText().toString());
		// A null key listener means the name field cannot be typed into, and its text uses the
		// hint colour.
		assertNull(name.getKeyListener());
		assertEquals(form.getResources().getColor(MResource.getIdByName(form, "color", "pay_set_pwd_hint_text_color")),
				name.getCurrentTextColor());
		assertEquals("138 **** 8000", text(form, "pay_add_bankcard_popup_phone_et"));
		// Unticking the agreement box makes the confirm press stop at a toast; ticking it again
		// lets the form go on.
		click(form, "pay_add_bankcard_popup_checkBox_cb");
		click(form, SURE);
		assertEquals("您还未同意《服务协议》，请先同意《服务协议》", toast());
		click(form, "pay_add_bankcard_popup_checkBox_cb");

		PopupAddBankCardSendCodeActivity code = confirmForm(form);
		assertEquals("请输入手机号138****8000收到的短信校验码", text(code, "bankcard_add_set_code_hint_text_tv1"));
		bind(code, "");
		assertEquals("短信校验码不能为空！", toast());
		String sms = pay.bank.data().lastSmsCode(member.phone);
		// The wrong code is built to differ from the real one: 111111 if the code sent was 000000,
		// else 000000.
		bind(code, sms.equals("000000") ? "111111" : "000000");
		assertEquals("短信验证码错误或已失效", toast());
		bind(code, sms);

		// A right code closes the code screen, the form and the number screen together.
		assertTrue(code.isFinishing() && form.isFinishing() && number.isFinishing());
		// Three cards were there before, so the new card is the fourth, and it is bound to the
		// member's phone.
		assertEquals(4, member.cards.size());
		assertEquals(member.phone, member.cards.get(3).mobile);
		front(controller);
		// the points choice goes on listing own-bank debit cards only
		assertEquals(2, cards.getAdapter().getCount());
		assertEquals("兰州银行  借记卡 (尾号9999)", row(cards, 1));
		// the new card comes selected; ticking the balance drops it
		click(choice, "pay_set_pay_pwd_checkBox_cb");
		// With the balance ticked, the whole 30.00 shows as paid from the balance.
		assertEquals("使用账户余额支付：30.00元", text(choice, "integral_hint_tv0"));
	}

	@Test
	public void creditCardFormRefusesEachEmptyFieldThenBindsAndTheChoiceListsIt() {
		// A member with no name, ID or cards, so the credit form starts empty and the bound card
		// is the first.
		BankData.Member plain = pay.bank.data().addMember("13700137000", null, null, null, null);
		ActivityController<PopupSelectorPayWayActivity> controller = choice(plain, "pay_desk_balance_lay");
		PopupAddBankCardNumberActivity number = number(controller.get());
		enter(number, "6282690000007777");
		PopupAddCreditCardActivity form = next(number, PopupAddCreditCardActivity.class);

		// Each row holds the field's view id, the text to type and the toast shown while that
		// field is still empty; the null row stands for the validity date chosen in a dialog.
		// Order matters, since each press is expected to stop at the first empty field in this
		// order.
		String[][] fields = { { "pay_add_bankcard_popup_name_et", "李四", "持卡人姓名不能为空！" },
				{ "pay_add_bankcard_popup_idcard_et", "620102199202025678", "身份证号不能为空！" },
				{ null, null, "信用卡有效期不能为空！" },
				{ "pay_add_bankcard_popup_numb_et", "123", "卡背面三位数字不能为空！" },
				{ "pay_add_bankcard_popup_phone_et", plain.phone, "手机号不能为空！" } };
		for (String[] field : fields) {
			click(form, SURE);
			assertEquals(field[2], toast());
			if (field[0] != null) {
				type(form, field[0], field[1]);
			} else {
				// the validity dialog, from this month and year: a month and a year on
				click(form, "pay_add_bankcard_popup_validity_tv");
				AlertDialog validity = ShadowAlertDialog.getLatestAlertDialog();
				// The month and year plus buttons move the default one step each, and then OK
				// closes the dialog.
				for (String button : new String[] { "month_add_btn", "year_add_btn", "register_dialog_rbtn_ok" }) {
					validity.findViewById(MResource.getIdByName(form, "id", button)).performClick();
				}
				assertFalse(validity.isShowing());
			}
		}
		Calendar now = Calendar.getInstance();
		// Expected month is the one-based month plus one, with December wrapping to 01, so
		// Calendar.MONTH 2 gives 04. Expected year is this year plus one, as its last two digits.
		assertEquals(String.format("%02d/%02d", now.get(Calendar.MONTH) + 1 == 12 ? 1 : now.get(Calendar.MONTH) + 2,
				(now.get(Calendar.YEAR) + 1) % 100), text(form, "pay_add_bankcard_popup_validity_tv"));

		PopupAddBankCardSendCodeActivity code = confirmForm(form);
		bind(code, pay.bank.data().lastSmsCode(plain.phone));

		// Binding stores the typed holder name on the member and gives the card type 1, the credit
		// card shown in the list.
		assertEquals("李四", plain.name);
		assertEquals("1", plain.cards.get(0).cardtype);
		ListView cards = view(front(controller), CARDS);
		assertEquals(1, cards.getAdapter().getCount());
		assertEquals("兰州银行  信用卡 (尾号7777)", row(cards, 0));
	}

	@Test
	public void agreementLinkShowsTheServiceAgreementPage() throws Exception {
		PopupAddBankCardNumberActivity number = number(cashChoice());
		enter(number, "6224520000009999");
		PopupAddBankCardActivity form = next(number, PopupAddBankCardActivity.class);

		click(form, "pay_add_bankcard_popup_poster_text2");
		// The agreement page starts only after a wait the first time, so the test polls for the
		// start instead of reading it at once.
		assertTrue(waitFor(() -> shadowOf(form).peekNextStartedActivity() != null));
		PopupWebAddBankCardActivity page = next(form, PopupWebAddBankCardActivity.class);
		String url = shadowOf((WebView) view(page, "WebView")).getLastLoadedUrl();
		// The loaded address is fetched over a real connection to check the agreement text it
		// serves.
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("服务协议"));
		}
		// the address is kept: the second time the page opens at once
		click(form, "pay_add_bankcard_popup_poster_text2");
		// No wait here: the page must start within the click, with the same address in the url_12
		// extra.
		assertEquals(url, next(form, PopupWebAddBankCardActivity.class).getIntent().getStringExtra("url_12"));
	}

	/** The UnionPay page of an other-bank card, from the cash choice. */
	private UPPayWebActivity unionPage() {
		PopupAddBankCardNumberActivity number = number(cashChoice());
		enter(number, "6222020000009999");
		waitReply();
		return next(number, UPPayWebActivity.class);
	}

	private static String html(UPPayWebActivity page) {
		// The page's HTML is loaded as data with a base URL rather than from an address, so its
		// content is read from that call.
		return shadowOf((WebView) view(page, "WebView")).getLastLoadDataWithBaseURL().data;
	}

	/** What the page's form posts, with what the user typed; returns the msgrsp the page reads. */
	private static JSONObject submitPage(String html, String name, String idNo, String phone) throws Exception {
		// The page's own script names the post address in a fetch call and carries orderId, accNo
		// and memberNo in that order; if either pattern is missing, the assertion fails.
		Matcher url = Pattern.compile("fetch\\('([^']+)'").matcher(html);
		Matcher fixed = Pattern.compile("msgreq:\\{(orderId:'[^']*',accNo:'[^']*',memberNo:'[^']*')").matcher(html);
		assertTrue(url.find() && fixed.find());
		// The body is written with single quotes and unquoted keys and then reparsed by
		// JSONObject, whose toString sends it as strict JSON.
		String body = "{openConsumeReqMsg:{msgreq:{" + fixed.group(1) + ",name:'" + name + "',idNo:'" + idNo
				+ "',phone:'" + phone + "'}}}";
		HttpURLConnection form = (HttpURLConnection) new URL(url.group(1)).openConnection();
		form.setDoOutput(true);
		try (OutputStream out = form.getOutputStream()) {
			out.write(new JSONObject(body).toString().getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = form.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
					.getJSONObject("openConsumeRspMsg").getJSONObject("msgrsp");
		}
	}

	@Test
	public void unionPayPageOpensTheCardPaysAndItsResultReachesTheApp() throws Exception {
		UPPayWebActivity page = unionPage();
		String html = html(page);
		assertTrue(html.contains("UnionTokenPayGoBackUrl.backUrl(m.result)"));

		// A holder name other than the member's is answered with retcode 0017. The member's own
		// name gets 0000, pays the order (status 1) and sets the fourth card's acctype to 1.
		assertEquals("0017", submitPage(html, "李四", member.idNo, "13800138000").getString("retcode"));
		JSONObject done = submitPage(html, "张三", member.idNo, "13800138000");
		assertEquals("0000", done.getString("retcode"));
		assertEquals("1", order.status);
		assertEquals("1", member.cards.get(3).acctype);

		// the page hands the result to the bridge the screen registered
		Object bridge = shadowOf((WebView) view(page, "WebView")).getJavascriptInterface("UnionTokenPayGoBackUrl");
		// The bridge object is reached by reflection; setAccessible lets the call through even
		// when its class is not public.
		Method backUrl = bridge.getClass().getMethod("backUrl", String.class);
		backUrl.setAccessible(true);
		// Runs the main looper's work due within the next second before the result comes in.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		backUrl.invoke(bridge, done.getString("result"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("success"), pay.results);
		assertTrue(page.isFinishing());
	}

	@Test
	public void leavingTheUnionPayPageQueriesTheTransactionStatus() {
		UPPayWebActivity page = unionPage();
		// the user went on to the page's form, then back
		shadowOf((WebView) view(page, "WebView")).pushEntryToHistory("about:blank");
		shadowOf((WebView) view(page, "WebView")).pushEntryToHistory("about:blank#form");
		page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitReply();

		// The order is unpaid, so the app gets cancel and the order status stays 0.
		assertEquals(Arrays.asList("cancel"), pay.results);
		assertTrue(page.isFinishing());
		assertEquals("0", order.status);
	}

	@Test
	public void errorPagesInsteadOfRepliesCloseTheSpinnerAndSaySo() throws Exception {
		String timeout = "连接超时\n请检查您的网络。";
		String unknown = "连接超时,请检查您的网络。请查看订单详情!";
		PopupAddBankCardNumberActivity number = number(cashChoice());
		// The number is typed first, so the press reaches the request rather than the empty-number
		// toast.
		type(number, "pay_add_bankcard_popup_bankcard_et", "6224520000009999");
		// failsWith is given the screen, the button and the message expected. The number screen's
		// failures carry the longer message; the later screens carry the short timeout one.
		pay.failsWith(number, SURE, unknown, 149);
		enter(number, "6224520000009999");
		PopupAddBankCardActivity form = next(number, PopupAddBankCardActivity.class);
		pay.failsWith(form, SURE, timeout, 109);
		pay.failsWith(form, SURE, timeout, 106);
		PopupAddBankCardSendCodeActivity code = confirmForm(form);
		pay.failsWith(code, "bankcard_add_set_code_btn_send", timeout, 106);
		type(code, "bankcard_add_set_code_text_et", "123456");
		pay.failsWith(code, "bankcard_add_set_code_next_btn", timeout, 103);

		enter(number, "6282690000009999");
		PopupAddCreditCardActivity credit = next(number, PopupAddCreditCardActivity.class);
		// Before its confirm is made to fail, the credit form gets a validity from the dialog's
		// default and the three back digits.
		click(credit, "pay_add_bankcard_popup_validity_tv");
		ShadowAlertDialog.getLatestAlertDialog().findViewById(MResource.getIdByName(credit, "id", "register_dialog_rbtn_ok"))
				.performClick();
		type(credit, "pay_add_bankcard_popup_numb_et", "123");
		pay.failsWith(credit, SURE, timeout, 109);
		pay.failsWith(credit, SURE, timeout, 106);

		type(number, "pay_add_bankcard_popup_bankcard_et", "6222020000009999");
		pay.failsWith(number, SURE, unknown, 111);
		enter(number, "6222020000009999");
		waitReply();
		UPPayWebActivity page = next(number, UPPayWebActivity.class);
		shadowOf((WebView) view(page, "WebView")).pushEntryToHistory("about:blank");
		shadowOf((WebView) view(page, "WebView")).pushEntryToHistory("about:blank#form");
		// errorPages(116) comes before back, so the query made on leaving the page meets error
		// pages, and failureShown checks the message.
		pay.errorPages(116);
		page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		pay.failureShown(unknown);
	}

	@Test
	public void backLeavesTheUnionPayPageBeforeTheUserWentOnInIt() {
		UPPayWebActivity page = unionPage();
		// Back is pressed down and then up with no history entries pushed, so the page finishes at
		// once.
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(page.isFinishing());
	}

	/** The screen that from started, kept to be paused and resumed. */
	private static <T extends Activity> ActivityController<T> started(Activity from, Class<T> cls) {
		// The next screen may start only after a reply, so the helper waits for it before taking
		// the intent.
		assertTrue(waitFor(() -> shadowOf(from).peekNextStartedActivity() != null));
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// Building from the intent gives a controller, so the test can pause and resume that
		// screen.
		return Robolectric.buildActivity(cls, intent).setup();
	}

	@Test
	public void requestsOutliveAScreenTheUserLeavesOnlyBriefly() {
		PopupSelectorPayWayActivity choice = cashChoice();
		click(choice, "paymentdetails_popupwindow_rl3");
		ActivityController<PopupAddBankCardNumberActivity> number = started(choice, PopupAddBankCardNumberActivity.class);
		type(number.get(), "pay_add_bankcard_popup_bankcard_et", "6282690000009999");
		// clickWhileAway gets the controller, so it can press the button around a pause; the
		// credit form must still start afterwards.
		pay.clickWhileAway(number, SURE);
		ActivityController<PopupAddCreditCardActivity> credit = started(number.get(), PopupAddCreditCardActivity.class);
		click(credit.get(), "pay_add_bankcard_popup_validity_tv");
		ShadowAlertDialog.getLatestAlertDialog().findViewById(MResource.getIdByName(choice, "id", "register_dialog_rbtn_ok"))
				.performClick();
		type(credit.get(), "pay_add_bankcard_popup_numb_et", "123");
		pay.clickWhileAway(credit, SURE);
		started(credit.get(), PopupAddBankCardSendCodeActivity.class);

		enter(number.get(), "6224520000009999");
		ActivityController<PopupAddBankCardActivity> debit = started(number.get(), PopupAddBankCardActivity.class);
		pay.clickWhileAway(debit, SURE);
		ActivityController<PopupAddBankCardSendCodeActivity> code = started(debit.get(), PopupAddBankCardSendCodeActivity.class);
		type(code.get(), "bankcard_add_set_code_text_et", pay.bank.data().lastSmsCode(member.phone));
		pay.clickWhileAway(code, "bankcard_add_set_code_next_btn");
		// The code screen closes only after the bind reply, so the test waits for it.
		assertTrue(waitFor(() -> code.get().isFinishing()));
		assertEquals(4, member.cards.size());

		// The same choice still opens the number screen again after a whole flow has run through
		// it.
		PopupAddBankCardNumberActivity again = number(choice);
		enter(again, "6222020000009999");
		waitReply();
		ActivityController<UPPayWebActivity> page = started(again, UPPayWebActivity.class);
		shadowOf((WebView) view(page.get(), "WebView")).pushEntryToHistory("about:blank");
		shadowOf((WebView) view(page.get(), "WebView")).pushEntryToHistory("about:blank#form");
		// Holding the bank object's monitor keeps any code synchronized on it waiting until back
		// has been pressed and the page paused and resumed, so the status query is handled after
		// that.
		synchronized (pay.bank) {
			page.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			page.pause().resume();
		}
		assertTrue(waitFor(() -> !pay.results.isEmpty()));
		// Exactly one result, cancel, reaches the app even though the page was paused in between.
		assertEquals(Arrays.asList("cancel"), pay.results);
	}
}
