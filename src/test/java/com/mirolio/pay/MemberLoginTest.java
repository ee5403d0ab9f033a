package com.mirolio.pay;

import static com.mirolio.pay.PayTestSupport.click;
import static com.mirolio.pay.PayTestSupport.view;
import static com.mirolio.pay.PayTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mirolio.pay.activity.MResource;
import com.mirolio.pay.activity.PasswordKeyBoard;
import com.mirolio.pay.activity.PayCashierDeskActivity;
import com.mirolio.pay.activity.PayFinishActivity;
import com.mirolio.pay.activity.popup.PopupCheckpwdKeyBoardActivity;
import com.mirolio.pay.activity.popup.PopupLoginKeyBoardActivity;
import com.mirolio.pay.activity.popup.PopupPayPwdDetailsActivity;
import com.mirolio.pay.activity.popup.PopupPaySelectIntegralModeBhLifeActivity;
import com.mirolio.pay.activity.popup.PopupSelectorPayWayActivity;
import com.mirolio.pay.common.Common;

import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.bank.BankData;

/** Member login and password check, from the cashier desk. */
@RunWith(RobolectricTestRunner.class)
public class MemberLoginTest {
	@Rule
	public PayTestSupport pay = new PayTestSupport();

	/** A member with a login and a pay password, 88.00 and three cards (none the default). */
	static BankData.Member member(BankData data) {
		BankData.Member member = data.addMember("13800138000", "张三", "620102199001011234", "login1", "pay123");
		member.balance = "88.00";
		member.points = "1200";
		data.addCard(member, "6224520000001234", "兰州银行", "借记卡", "0", "0", "13800138000");
		data.addCard(member, "6224520000002222", "兰州银行", "信用卡", "1", "0", "13800138000");
		data.addCard(member, "6222020000005678", "工商银行", "借记卡", "0", "1", "13800138001");
		return member;
	}

	/** The screen that from started last, checked to be a cls, started itself. */
	static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Waits for the progress dialog shown last (of a request) to go; the reply may have come already. */
	static void waitReply() {
		Dialog progress = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (!(dialog instanceof AlertDialog)) {
				progress = dialog;
			}
		}
		Dialog last = progress;
		assertTrue(waitFor(() -> !last.isShowing()));
	}

	/**
	 * Opens the screen that from started, a cls, pausing and resuming it while the gateway holds
	 * the reply to its key request; waits for the reply.
	 */
	private <T extends Activity> ActivityController<T> pausedOnKey(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		ActivityController<T> screen = pay.openWhileAway(cls, intent);
		waitReply();
		return screen;
	}

	/**
	 * Clicks id on from while the key request meets an error page and sees the failure shown;
	 * clicks again and opens the screen as pausedOnKey does.
	 */
	private <T extends Activity> ActivityController<T> pausedAfterKeyErrorPage(Activity from, String id,
			Class<T> cls) throws IOException {
		pay.errorPages(119);
		click(from, id);
		next(from, cls);
		waitReply();
		pay.failureShown("连接超时,请检查您的网络。请查看订单详情!");
		click(from, id);
		return pausedOnKey(from, cls);
	}

	static void type(Activity activity, String id, String text) {
		((EditText) view(activity, id)).setText(text);
	}

	static String text(Activity activity, String id) {
		return ((TextView) view(activity, id)).getText().toString();
	}

	/** The text of a card row of a pay-way choice. */
	static String row(ListView cards, int position) {
		return ((TextView) cards.getChildAt(position).findViewById(MResource.getIdByName(cards.getContext(),
				"id", "selector_bankcard_list_item_tv"))).getText().toString();
	}

	/** Types into the login screen, confirms and waits for the reply. */
	private void login(PopupLoginKeyBoardActivity login, String user, String password) {
		type(login, "bankcard_add_set_code_text_et2", user);
		type(login, "bankcard_add_set_code_text_et3", password);
		click(login, "paymentdetails_popupwindow_surepay_btn");
		waitReply();
	}

	private PopupLoginKeyBoardActivity openLogin(String platTransNo, String deskRow) {
		pay.bank.data().addOrder(platTransNo, "23.50", "T" + platTransNo, "打车费");
		PayCashierDeskActivity desk = pay.openDesk(pay.host(), platTransNo, "13900000000", "");
		click(desk, deskRow);
		PopupLoginKeyBoardActivity login = next(desk, PopupLoginKeyBoardActivity.class);
		waitReply();
		return login;
	}

	@Test
	public void touristLogsInWithUserNameAndLoginPasswordAndGetsThePayDetails() {
		BankData.Member member = member(pay.bank.data());
		PopupLoginKeyBoardActivity login = openLogin("P801", "pay_desk_balance_lay");
		assertEquals("请输入登录密码", text(login, "paymentdetails_popupwindow_title_tv"));

		login(login, "13800138000", "login1");

		assertTrue(login.isFinishing());
		PopupPayPwdDetailsActivity details = next(login, PopupPayPwdDetailsActivity.class);
		assertEquals(member.memberNo, details.getIntent().getIntExtra("buyerId", 0));
		assertEquals("138****8000", text(details, "business_consumption_tv"));
		assertEquals("百合易付余额（88.00）", text(details, "paymentdetails_popupwindow_banktype_tv"));
		assertEquals("23.50元", text(details, "business_consumption_tv1"));
		assertEquals(3, Common.list.size());
	}

	@Test
	public void loginRefusesEmptyFieldsAWrongPasswordAndAnUnknownMember() {
		member(pay.bank.data());
		PopupLoginKeyBoardActivity login = openLogin("P802", "pay_desk_balance_lay");

		login(login, "", "login1");
		assertEquals("用户名不能为空！", ShadowToast.getTextOfLatestToast());
		login(login, "13800138000", "");
		assertEquals("登录密码不能为空！", ShadowToast.getTextOfLatestToast());
		login(login, "13800138000", "login9");
		assertTrue(waitFor(() -> "登录密码错误".equals(ShadowToast.getTextOfLatestToast())));
		login(login, "13811112222", "login1");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(waitFor(dialog::isShowing));
		assertEquals("会员不存在,请去PC端注册或者更换其他会员登录", shadowOf(dialog).getMessage().toString());

		assertNull(shadowOf(login).getNextStartedActivity());
		assertTrue(!login.isFinishing());
	}

	@Test
	public void loginForPointsGivesThePayWayChoiceTheMembersOwnDebitCards() {
		member(pay.bank.data());
		PopupLoginKeyBoardActivity login = openLogin("P803", "pay_desk_points_lay");

		login(login, "13800138000", "login1");

		PopupSelectorPayWayActivity choice = next(login, PopupSelectorPayWayActivity.class);
		ListView cards = view(choice, "select_bankcard_list_popup_title_lv");
		assertEquals(1, cards.getAdapter().getCount());
		assertEquals("兰州银行  借记卡 (尾号1234)", row(cards, 0));
	}

	@Test
	public void passwordCheckTakesThePayOrTheLoginPasswordAsTheMemberCodeSays() {
		member(pay.bank.data());
		pay.bank.data().addMember("13700137000", "李四", "620102199001015678", "login2", null);
		pay.bank.data().addOrder("P804", "23.50", "T804", "打车费");

		// 9200: a member with a pay password confirms with it, then the pay details
		PopupCheckpwdKeyBoardActivity check = openCheck("13800138000", "支付密码");
		type(check, "bankcard_add_set_code_text_et2", "login1");
		click(check, "paymentdetails_popupwindow_surepay_btn");
		waitReply();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("支付密码错误", shadowOf(dialog).getMessage().toString());
		dialog.dismiss();
		type(check, "bankcard_add_set_code_text_et2", "pay123");
		click(check, "paymentdetails_popupwindow_surepay_btn");
		waitReply();
		assertEquals(PopupPayPwdDetailsActivity.class.getName(),
				shadowOf(check).getNextStartedActivity().getComponent().getClassName());

		// 9100: a member with a login password only confirms with it, then the points screen
		check = openCheck("13700137000", "登录密码");
		type(check, "bankcard_add_set_code_text_et2", "login2");
		click(check, "paymentdetails_popupwindow_surepay_btn");
		waitReply();
		assertEquals(PopupPaySelectIntegralModeBhLifeActivity.class.getName(),
				shadowOf(check).getNextStartedActivity().getComponent().getClassName());
	}

	private PopupCheckpwdKeyBoardActivity openCheck(String phone, String title) {
		PayCashierDeskActivity desk = pay.openDesk(pay.host(), "P804", phone, "");
		click(desk, "pay_desk_balance_lay");
		PopupCheckpwdKeyBoardActivity check = next(desk, PopupCheckpwdKeyBoardActivity.class);
		waitReply();
		assertEquals("请输入" + title, text(check, "paymentdetails_popupwindow_title_tv"));
		return check;
	}

	@Test
	public void loginScreenOutlivesErrorPagesAnUnreadableReplyAndAPause() throws Exception {
		BankData.Member member = member(pay.bank.data());
		pay.bank.data().addCard(member, "6222020000009999", "工商银行", "借记卡", "0", "1", null);
		pay.bank.data().addOrder("P805", "23.50", "T805", "打车费");
		PayCashierDeskActivity desk = pay.openDesk(pay.host(), "P805", "13900000000", "");
		// an error page instead of the key: the spinner goes and the screen says so; then a pause
		PopupLoginKeyBoardActivity login =
				pausedAfterKeyErrorPage(desk, "pay_desk_balance_lay", PopupLoginKeyBoardActivity.class).get();
		// an error page instead of the login reply closes the spinner
		pay.errorPages(117);
		login(login, "13800138000", "login1");
		pay.gatewayBack();
		// a reply that does not decrypt (as if sent under another key): the spinner goes all the same
		Common.SecretKey = "Other0123456789a";
		login(login, "13800138000", "login1");
		Common.SecretKey = PayTestSupport.KEY;
		assertNull(shadowOf(login).getNextStartedActivity());

		// a card with no phone of its own keeps none, not the card's before it
		login(login, "13800138000", "login1");
		next(login, PopupPayPwdDetailsActivity.class);
		assertEquals("13800138001", Common.list.get(2).getMobile());
		assertEquals("", Common.list.get(3).getMobile());
	}

	@Test
	public void passwordCheckOutlivesErrorPagesAnUnreadableReplyAndAPause() throws Exception {
		member(pay.bank.data());
		pay.bank.data().addOrder("P806", "23.50", "T806", "打车费");
		PayCashierDeskActivity desk = pay.openDesk(pay.host(), "P806", "13800138000", "");
		// an error page instead of the key: the spinner goes and the screen says so; then a pause
		PopupCheckpwdKeyBoardActivity check =
				pausedAfterKeyErrorPage(desk, "pay_desk_balance_lay", PopupCheckpwdKeyBoardActivity.class).get();
		type(check, "bankcard_add_set_code_text_et2", "pay123");
		// an error page instead of the check closes the spinner
		pay.errorPages(108);
		click(check, "paymentdetails_popupwindow_surepay_btn");
		waitReply();
		pay.gatewayBack();
		// a reply that does not decrypt (as if sent under another key): the spinner goes all the same
		Common.SecretKey = "Other0123456789a";
		click(check, "paymentdetails_popupwindow_surepay_btn");
		waitReply();
		Common.SecretKey = PayTestSupport.KEY;
		assertNull(shadowOf(check).getNextStartedActivity());

		click(check, "paymentdetails_popupwindow_surepay_btn");
		waitReply();
		next(check, PopupPayPwdDetailsActivity.class);
	}

	@Test
	public void payKeyboardAfterLoginOutlivesErrorPagesAndPauses() throws Exception {
		BankData.Member member = member(pay.bank.data());
		PopupLoginKeyBoardActivity login = openLogin("P807", "pay_desk_balance_lay");
		login(login, "13800138000", "login1");
		PopupPayPwdDetailsActivity details = next(login, PopupPayPwdDetailsActivity.class);
		// an error page instead of the key: the spinner goes and the screen says so; then a pause
		ActivityController<PasswordKeyBoard> screen =
				pausedAfterKeyErrorPage(details, "paymentdetails_popupwindow_surepay_btn", PasswordKeyBoard.class);
		PasswordKeyBoard keyboard = screen.get();
		type(keyboard, "bankcard_add_set_code_text_et2", "pay123");
		// an error page instead of the pay reply says so
		pay.failsWith(keyboard, "bankcard_add_set_code_next_btn", "连接超时,请检查您的网络。请查看订单详情!", 105);
		assertEquals("88.00", member.balance);

		// the pay reply comes while the user is briefly away
		pay.clickWhileAway(screen, "bankcard_add_set_code_next_btn");
		waitReply();
		PayFinishActivity finish = next(keyboard, PayFinishActivity.class);
		assertEquals("1", finish.getIntent().getStringExtra("isSuc"));
		assertEquals("64.50", member.balance);
	}
}
