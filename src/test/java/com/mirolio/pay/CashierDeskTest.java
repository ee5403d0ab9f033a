/*
 * Drives the member check and the cashier desk under Robolectric against the bank data held by the
 * PayTestSupport rule. Each test seeds members, cards and orders, opens the desk through openDesk
 * and reads the desk's views or the intents its rows start. JUnit builds a new instance per test,
 * so each test gets its own rule, bank data and result list. pay.results collects what the pay
 * flow reports back to the host: fail, cancel or success. getNextStartedActivity takes an intent
 * off the queue, so each click's intent is read before the next click.
 */
package com.mirolio.pay;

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
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirolio.pay.activity.LzBankPayActivity;
import com.mirolio.pay.activity.PayCashierDeskActivity;
import com.mirolio.pay.activity.popup.PopupCheckpwdKeyBoardActivity;
import com.mirolio.pay.activity.popup.PopupLoginKeyBoardActivity;
import com.mirolio.pay.activity.popup.PopupPayPwdDetailsActivity;
import com.mirolio.pay.activity.popup.PopupSelectorPayWayActivity;
import com.mirolio.pay.common.Common;
import com.mirolio.pay.util.CheckMember;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import standin.bank.BankData;

/** The member check and the cashier desk. */
@RunWith(RobolectricTestRunner.class)
public class CashierDeskTest {
	/**
	 * Holds the bank data, the host activity and the results that every test here reads.
	 */
	@Rule
	public PayTestSupport pay = new PayTestSupport();

	/**
	 * Seeds the member found by phone 13800138000 with a balance of 88.00 and two cards, the first
	 * made default; the desk lists the cards in this order.
	 */
	private BankData.Member member() {
		BankData.Member member = pay.bank.data().addMember("13800138000", "张三", "620102199001011234", "login1", "pay123");
		member.balance = "88.00";
		member.points = "1200";
		BankData.Card card = pay.bank.data().addCard(member, "6224520000001234", "兰州银行", "借记卡", "0", "0", "13800138000");
		card.isdefault = "1";
		pay.bank.data().addCard(member, "6222020000005678", "工商银行", "信用卡", "1", "1", "13800138000");
		return member;
	}

	@Test
	public void memberCheckOpensDeskWithOrderPayWaysAndBoundCards() {
		member();
		// the merchant takes balance and points, not the own-bank card
		pay.bank.data().addOrder("P900", "23.50", "T20240001", "打车费").payserviceNo = "100000100000001000000";

		// An empty last argument opens the desk without a member number.
		PayCashierDeskActivity desk = pay.openDesk(pay.host(), "P900", "13800138000", "");

		assertEquals("23.50元", ((TextView) view(desk, "pay_desk_amount_tv")).getText().toString());
		assertEquals("T20240001", ((TextView) view(desk, "pay_desk_orderno_tv")).getText().toString());
		assertEquals("打车费", ((TextView) view(desk, "pay_desk_goods_tv")).getText().toString());
		// The card row follows the order's pay-service setting alone, since the member's cards are
		// still listed below it.
		assertEquals(View.GONE, view(desk, "pay_desk_card_lay").getVisibility());
		assertEquals(View.VISIBLE, view(desk, "pay_desk_balance_lay").getVisibility());
		assertEquals(View.VISIBLE, view(desk, "pay_desk_points_lay").getVisibility());
		assertEquals("可用余额88.00元", ((TextView) view(desk, "pay_desk_balance_tv")).getText().toString());
		LinearLayout cards = view(desk, "pay_desk_cards_lay");
		assertEquals(2, cards.getChildCount());
		// Each row reads bank, two spaces, card type and the last four digits; account
		// 6224520000001234 ends its row with 1234.
		assertEquals("兰州银行  借记卡(尾号1234)", ((TextView) cards.getChildAt(0)).getText().toString());
		assertEquals("工商银行  信用卡(尾号5678)", ((TextView) cards.getChildAt(1)).getText().toString());
		// Opening the desk reports nothing to the host.
		assertTrue(pay.results.isEmpty());
	}

	@Test
	public void errorCodeShowsItsDialogAndReportsFail() {
		Activity host = pay.host();

		// An order number the bank does not know makes openDesk return null, because the desk
		// never opens; instead the bank's message shows in a dialog on the host and fail is
		// reported.
		assertNull(pay.openDesk(host, "P-unknown", "13800138000", ""));

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("订单不存在", shadowOf(dialog).getMessage().toString());
		assertEquals(Arrays.asList("fail"), pay.results);
	}

	@Test
	public void aCardWithoutAPhoneKeepsNoneOfTheCardBeforeIt() {
		BankData.Member member = member();
		// A third card with a null phone, added after two cards that have one.
		pay.bank.data().addCard(member, "6224520000009999", "兰州银行", "借记卡", "0", "0", null);
		pay.bank.data().addOrder("P902", "23.50", "T20240002", "打车费");

		pay.openDesk(pay.host(), "P902", "13800138000", "");

		// The phone-less card is last in Common.list, and its mobile stays null rather than taking
		// the phone of the card before it.
		assertEquals("6224520000009999", Common.list.get(Common.list.size() - 1).getAccountno());
		assertNull(Common.list.get(Common.list.size() - 1).getMobile());
	}

	@Test
	public void anErrorPageInsteadOfTheMemberCheckClosesTheSpinnerAndSaysSo() throws Exception {
		// Builds the entry bundle without opening a desk; errorPages then makes the gateway answer
		// with error pages, so the member check meets one instead of its reply.
		Bundle bundle = pay.entry("P903", "13800138000", "");
		pay.errorPages();

		// Constructing CheckMember is enough to start the check, and its answer comes later, hence
		// the wait for a dialog.
		new CheckMember(pay.host(), bundle);

		assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// Both must hold: the spinner is closed and the timeout message is shown.
		assertFalse(PayTestSupport.progressShowing());
		assertEquals("连接超时\n请检查您的网络。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void touristDeskStartsTheCardPayOrThePasswordCheckOrTheLogin() {
		member();
		pay.bank.data().addOrder("P901", "12.00", "T20240002", "打车费");
		// The phone matches a member but no member number is passed, which gives the tourist desk.
		PayCashierDeskActivity desk = pay.openDesk(pay.host(), "P901", "13800138000", "");

		click(desk, "pay_desk_card_lay");
		Intent card = shadowOf(desk).getNextStartedActivity();
		assertEquals(LzBankPayActivity.class.getName(), card.getComponent().getClassName());
		// The card form gets the checkMemberAndBind value 9200 and loginFlag true; jfIntent is 0
		// here, while the points row below sends 1.
		assertEquals("9200", card.getStringExtra("checkMemberAndBind"));
		assertTrue(card.getBooleanExtra("loginFlag", false));
		assertEquals("0", card.getStringExtra("jfIntent"));

		click(desk, "pay_desk_points_lay");
		Intent points = shadowOf(desk).getNextStartedActivity();
		assertEquals(PopupCheckpwdKeyBoardActivity.class.getName(), points.getComponent().getClassName());
		assertEquals("1", points.getStringExtra("jfIntent"));

		// A phone with no member makes the balance row ask for a login instead of a password
		// check.
		PayCashierDeskActivity guestDesk = pay.openDesk(pay.host(), "P901", "13900000000", "");
		click(guestDesk, "pay_desk_balance_lay");
		Intent login = shadowOf(guestDesk).getNextStartedActivity();
		assertEquals(PopupLoginKeyBoardActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("0", login.getStringExtra("jfIntent"));
	}

	@Test
	public void memberDeskStartsPayDetailsOrPayWayChoiceAndBackReportsCancel() {
		BankData.Member member = member();
		pay.bank.data().addOrder("P902", "30.00", "T20240003", "打车费");
		// Passing the member's number opens the member desk, whose rows skip the login and
		// password screens.
		PayCashierDeskActivity desk = pay.openDesk(pay.host(), "P902", "13800138000", String.valueOf(member.memberNo));

		click(desk, "pay_desk_balance_lay");
		Intent details = shadowOf(desk).getNextStartedActivity();
		assertEquals(PopupPayPwdDetailsActivity.class.getName(), details.getComponent().getClassName());
		// The details carry the card marked default in member() and the member's number as
		// buyerId.
		assertEquals("6224520000001234", details.getStringExtra("cardNo"));
		assertEquals(member.memberNo, details.getIntExtra("buyerId", 0));

		click(desk, "pay_desk_points_lay");
		Intent choice = shadowOf(desk).getNextStartedActivity();
		assertEquals(PopupSelectorPayWayActivity.class.getName(), choice.getComponent().getClassName());
		assertEquals("1", choice.getStringExtra("jfIntent"));

		// The back row finishes the desk, and cancel is the only result this test reports.
		click(desk, "pay_self_goback_lay");
		assertTrue(desk.isFinishing());
		assertEquals(Arrays.asList("cancel"), pay.results);
	}
}
