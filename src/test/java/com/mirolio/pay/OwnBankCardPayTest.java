/*
 * Pays an order with a bank debit card typed into the card form that the desk's card row opens,
 * both for a phone with no member and for a member without passwords. Each test seeds the rule's
 * bank data and walks desk, card form, the set-pay-password screen for members, the SMS code
 * screen and the result screen, building each screen itself from the intent the previous one
 * started. Replies arrive after the click returns, so each step waits with waitFor before it reads
 * an intent, toast or dialog. The checks then read back the bank data: order status, SMS codes
 * sent to a phone, and the member's stored password, id and cards.
 */
package com.mirolio.pay;

import static com.mirolio.pay.PayTestSupport.click;
import static com.mirolio.pay.PayTestSupport.view;
import static com.mirolio.pay.PayTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.mirolio.pay.activity.LzBankPayActivity;
import com.mirolio.pay.activity.PayCashierDeskActivity;
import com.mirolio.pay.activity.PayCheckNoteActivity;
import com.mirolio.pay.activity.PayFinishActivity;
import com.mirolio.pay.activity.PaySetPayPwdKeyBoardActivity;
import com.mirolio.pay.activity.WebLoginTermsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import standin.bank.BankData;

/** Pay with an own-bank debit card from the cashier desk. */
@RunWith(RobolectricTestRunner.class)
public class OwnBankCardPayTest {
	/**
	 * A debit card number the bank accepts; the form test also uses two other numbers that the
	 * bank refuses.
	 */
	private static final String CARD = "6224520000001234";
	/**
	 * An 18-character id number, a length the form accepts; the 16-digit one in the form test is
	 * refused.
	 */
	private static final String ID = "620102199001011234";

	@Rule
	public PayTestSupport pay = new PayTestSupport();

	/** The desk of this order and phone; its card row opens the card form. */
	private LzBankPayActivity cardForm(String platTransNo, String phone) {
		// Every order costs 23.50, and its merchant number is T plus the plat number, so P1401
		// gives TP1401.
		pay.bank.data().addOrder(platTransNo, "23.50", "T" + platTransNo, "打车费");
		PayCashierDeskActivity desk = pay.openDesk(pay.host(), platTransNo, phone, "");
		click(desk, "pay_desk_card_lay");
		// Robolectric only records the started intent, so the test builds the card form from it
		// and runs it through setup.
		return Robolectric.buildActivity(LzBankPayActivity.class, shadowOf(desk).getNextStartedActivity()).setup().get();
	}

	/**
	 * Sets all four fields on every call, so each case replaces what the previous one left.
	 */
	private static void fill(Activity form, String card, String name, String id, String phone) {
		((EditText) view(form, "pay_self_bankno_edt")).setText(card);
		((EditText) view(form, "pay_self_name_edt")).setText(name);
		((EditText) view(form, "pay_self_idcard_edt")).setText(id);
		((EditText) view(form, "pay_self_phone_edt")).setText(phone);
	}

	/** Clicks the view and returns the screen that the reply to it starts (the test fails if none). */
	private static <T extends Activity> T next(Activity from, String idName, Class<T> screen) {
		click(from, idName);
		// peekNextStartedActivity waits without taking the intent; getNextStartedActivity then
		// takes it.
		assertTrue(waitFor(() -> shadowOf(from).peekNextStartedActivity() != null));
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Types the code the bank sent to the phone, confirms, and goes back to the app from the result. */
	private void confirmCodeAndFinish(PayCheckNoteActivity note, String phone) {
		((EditText) view(note, "pay_input_code_edt")).setText(pay.bank.data().lastSmsCode(phone));
		// The code typed above is the last one the bank data recorded for this phone; a success
		// result must show the success layout before the go-main button is clicked.
		PayFinishActivity finish = next(note, "pay_self_pay_ok", PayFinishActivity.class);
		assertEquals(View.VISIBLE, view(finish, "self_pay_result_suc_linlay").getVisibility());
		click(finish, "self_pay_go_main_btn");
	}

	@Test
	public void touristPaysWithCardAndSmsCode() {
		// The phone belongs to no member, which is the tourist path.
		LzBankPayActivity form = cardForm("P1401", "13900000001");
		assertEquals("23.50元", ((TextView) view(form, "pay_self_pay_ordersum_tv")).getText().toString());
		// The set-pay-password row stays hidden for a tourist and shows for a member without
		// passwords, as the next test checks.
		assertEquals(View.GONE, view(form, "pay_set_pay_pwd_rl1").getVisibility());
		fill(form, CARD, "李四", ID, "13900000001");

		PayCheckNoteActivity note = next(form, "pay_activity_bank_pay_name_btn", PayCheckNoteActivity.class);
		String first = pay.bank.data().lastSmsCode("13900000001");
		TextView resend = view(note, "pay_self_pay_code");
		assertFalse(resend.isClickable());
		// Advancing the main looper by 60 seconds runs out the resend countdown; until then the
		// resend link is not clickable.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals("获取验证码", resend.getText().toString());
		click(note, "pay_self_pay_code");
		// the screen sends the new code's seqid and seqToken once it has the reply
		MemberLoginTest.waitReply();
		// A resend must issue a new code, so the code confirmed below differs from the first one.
		assertNotEquals(first, pay.bank.data().lastSmsCode("13900000001"));
		confirmCodeAndFinish(note, "13900000001");

		assertEquals(Arrays.asList("success"), pay.results);
		assertEquals("1", pay.bank.data().order("P1401").status);
		// A tourist pay creates no member for the phone.
		assertNull(pay.bank.data().memberByPhone("13900000001"));
	}

	@Test
	public void memberWithoutPasswordsSetsPayPasswordAndIsBoundAndPays() {
		BankData.Member member = pay.bank.data().addMember("13800000002", null, null, null, null);
		LzBankPayActivity form = cardForm("P1402", "13800000002");
		assertEquals(View.VISIBLE, view(form, "pay_set_pay_pwd_rl1").getVisibility());
		// The form's phone differs from the member's phone, and the SMS code goes to the form's
		// phone, 13800000003.
		fill(form, CARD, "王五", ID, "13800000003");

		PaySetPayPwdKeyBoardActivity setPwd = next(form, "pay_activity_bank_pay_name_btn",
				PaySetPayPwdKeyBoardActivity.class);
		EditText pwd = view(setPwd, "pay_set_pay_pwd_loginpassword_et");
		EditText again = view(setPwd, "pay_set_pay_pwd_password_again_et");
		assertTrue(waitFor(() -> !PayTestSupport.progressShowing())); // the keyboard has its key
		pwd.setText("abc123");
		// Mismatched entries are refused locally with a toast, and the screen stays for a second
		// try.
		again.setText("abc124");
		click(setPwd, "pay_set_pay_pwd_btn");
		assertEquals("两次输入密码不一致！", ShadowToast.getTextOfLatestToast());
		again.setText("abc123");
		PayCheckNoteActivity note = next(setPwd, "pay_set_pay_pwd_btn", PayCheckNoteActivity.class);
		confirmCodeAndFinish(note, "13800000003");

		assertEquals(Arrays.asList("success"), pay.results);
		assertEquals("1", pay.bank.data().order("P1402").status);
		// Binding stores the pay password, the id number and the card as the member's first card.
		assertEquals("abc123", member.payPassword);
		assertEquals(ID, member.idNo);
		assertEquals(CARD, member.cards.get(0).accountno);
	}

	@Test
	public void formRefusesMissingFieldsBadIdAndCreditCards() {
		LzBankPayActivity form = cardForm("P1403", "13900000004");
		// Each case changes one field, and the last column is the toast expected; in the last case
		// the 15-digit id passes the id check, so the 7-digit phone is what is refused.
		String[][] cases = {
				{ "", "李四", ID, "13900000004", "银行卡号不能为空！" },
				{ CARD, "", ID, "13900000004", "姓名不能为空！" },
				{ CARD, "李四", "", "13900000004", "身份证号不能为空！" },
				{ CARD, "李四", "6201021990010112", "13900000004", "身份证号格式不正确！" },
				{ CARD, "李四", ID, "", "手机号不能为空！" },
				{ CARD, "李四", "620102900101123", "1390000", "手机号格式不正确！" } };
		for (String[] c : cases) {
			fill(form, c[0], c[1], c[2], c[3]);
			click(form, "pay_activity_bank_pay_name_btn");
			assertEquals(c[4], ShadowToast.getTextOfLatestToast());
		}

		// These two numbers pass the local checks; the bank's answer then refuses one with a toast
		// and the other with a dialog, hence the waits.
		fill(form, "6282690000005678", "李四", ID, "13900000004");
		click(form, "pay_activity_bank_pay_name_btn");
		assertTrue(waitFor(() -> "暂不支持本行信用卡！".equals(ShadowToast.getTextOfLatestToast())));
		fill(form, "6299990000005678", "李四", ID, "13900000004");
		click(form, "pay_activity_bank_pay_name_btn");
		assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		assertEquals("无法识别该卡号，请核对后重新输入",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// None of the refusals starts a screen or sends an SMS code.
		assertNull(shadowOf(form).getNextStartedActivity());
		assertNull(pay.bank.data().lastSmsCode("13900000004"));
	}

	@Test
	public void cardBoundToAnotherMemberAsksBeforeGoingOn() {
		// The card is already bound to another member, so the second member's form shows a warning
		// dialog before going on.
		BankData.Member owner = pay.bank.data().addMember("13800000005", "赵六", "620102198001011234", "l1", "p1");
		pay.bank.data().addCard(owner, CARD, "兰州银行", "借记卡", "0", "0", "13800000005");
		pay.bank.data().addMember("13800000006", null, null, null, null);
		LzBankPayActivity form = cardForm("P1404", "13800000006");
		fill(form, CARD, "王五", ID, "13800000006");
		click(form, "pay_activity_bank_pay_name_btn");
		assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));

		AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("该卡相关信息已被使用，继续操作，将不会添加到您的卡列表中！", shadowOf(hint).getMessage().toString());
		hint.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "是"
		waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
		// Going on leads to the set-pay-password screen, as it does for a card not yet bound.
		assertEquals(PaySetPayPwdKeyBoardActivity.class.getName(),
				shadowOf(form).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void errorPagesInsteadOfRepliesCloseTheSpinnerAndSaySo() throws Exception {
		LzBankPayActivity form = cardForm("P1407", "13900000009");
		fill(form, CARD, "李四", ID, "13900000009");
		// The same button, given two different numbers, shows two different messages; the member
		// form below shows the second one.
		pay.failsWith(form, "pay_activity_bank_pay_name_btn", "连接超时,请检查您的网络。请查看订单详情!", 149);
		pay.failsWith(form, "pay_activity_bank_pay_name_btn", "连接超时\n请检查您的网络。", 106);
		pay.bank.data().addMember("13800000010", null, null, null, null);
		LzBankPayActivity memberForm = cardForm("P1408", "13800000010");
		fill(memberForm, CARD, "王五", ID, "13800000010");
		pay.failsWith(memberForm, "pay_activity_bank_pay_name_btn", "连接超时\n请检查您的网络。", 109);
	}

	@Test
	public void errorPagesOnTheCodeAndPasswordScreensCloseTheSpinnerAndSaySo() throws Exception {
		LzBankPayActivity form = cardForm("P1409", "13900000011");
		fill(form, CARD, "李四", ID, "13900000011");
		// Any six digits pass the local format check, so 123456 reaches the request that is made
		// to fail.
		PayCheckNoteActivity note = next(form, "pay_activity_bank_pay_name_btn", PayCheckNoteActivity.class);
		((EditText) view(note, "pay_input_code_edt")).setText("123456");
		pay.failsWith(note, "pay_self_pay_ok", "连接超时,支付产生异常。请查看订单详情!", 105);
		pay.failsWith(note, "pay_self_pay_code", "连接超时\n请检查您的网络。", 106);

		pay.bank.data().addMember("13800000012", null, null, null, null);
		LzBankPayActivity memberForm = cardForm("P1410", "13800000012");
		fill(memberForm, CARD, "王五", ID, "13800000012");
		// The first submit still starts the set-password screen, but its request meets an error
		// page and the failure is shown; the test then submits again for a screen that works.
		pay.errorPages(119);
		next(memberForm, "pay_activity_bank_pay_name_btn", PaySetPayPwdKeyBoardActivity.class);
		pay.failureShown("连接超时,请检查您的网络。请查看订单详情!");
		PaySetPayPwdKeyBoardActivity setPwd = next(memberForm, "pay_activity_bank_pay_name_btn",
				PaySetPayPwdKeyBoardActivity.class);
		assertTrue(waitFor(() -> !PayTestSupport.progressShowing())); // the keyboard has its key
		((EditText) view(setPwd, "pay_set_pay_pwd_loginpassword_et")).setText("abc123");
		((EditText) view(setPwd, "pay_set_pay_pwd_password_again_et")).setText("abc123");
		pay.failsWith(setPwd, "pay_set_pay_pwd_btn", "连接超时\n请检查您的网络。", 106);
		PayCheckNoteActivity memberNote = next(setPwd, "pay_set_pay_pwd_btn", PayCheckNoteActivity.class);
		((EditText) view(memberNote, "pay_input_code_edt")).setText("123456");
		pay.failsWith(memberNote, "pay_self_pay_ok", "连接超时,支付产生异常。请查看订单详情!", 101);
	}

	@Test
	public void aCodeRefusedBeforeSendingCanStillBeResent() {
		LzBankPayActivity form = cardForm("P1411", "13900000013");
		fill(form, CARD, "李四", ID, "13900000013");
		PayCheckNoteActivity note = next(form, "pay_activity_bank_pay_name_btn", PayCheckNoteActivity.class);
		((EditText) view(note, "pay_input_code_edt")).setText("123");
		click(note, "pay_self_pay_ok");
		assertEquals("短信验证码格式不正确！", ShadowToast.getTextOfLatestToast());
		// After that refusal the resend link must be clickable.
		assertTrue(view(note, "pay_self_pay_code").isClickable());
	}

	@Test
	public void leavingTheScreenBrieflyKeepsTheRequestUnderWay() {
		pay.bank.data().addMember("13800000014", null, null, null, null);
		LzBankPayActivity form = cardForm("P1412", "13800000014");
		fill(form, CARD, "王五", ID, "13800000014");
		click(form, "pay_activity_bank_pay_name_btn");
		assertTrue(waitFor(() -> shadowOf(form).peekNextStartedActivity() != null));
		// openWhileAway pauses and resumes the screen while its request is under way, and the
		// reply must still reach it.
		ActivityController<PaySetPayPwdKeyBoardActivity> setPwd = pay.openWhileAway(PaySetPayPwdKeyBoardActivity.class,
				shadowOf(form).getNextStartedActivity());
		assertTrue(waitFor(() -> !PayTestSupport.progressShowing())); // the keyboard has its key
		((EditText) view(setPwd.get(), "pay_set_pay_pwd_loginpassword_et")).setText("abc123");
		((EditText) view(setPwd.get(), "pay_set_pay_pwd_password_again_et")).setText("abc123");
		pay.clickWhileAway(setPwd, "pay_set_pay_pwd_btn");
		assertTrue(waitFor(() -> shadowOf(setPwd.get()).peekNextStartedActivity() != null));
		ActivityController<PayCheckNoteActivity> note = Robolectric.buildActivity(PayCheckNoteActivity.class,
				shadowOf(setPwd.get()).getNextStartedActivity()).setup();
		((EditText) view(note.get(), "pay_input_code_edt")).setText(pay.bank.data().lastSmsCode("13800000014"));
		// The pay click is made while the screen is briefly away too; the reply still arrives, and
		// the result names both registration and payment.
		pay.clickWhileAway(note, "pay_self_pay_ok");
		assertTrue(waitFor(() -> shadowOf(note.get()).peekNextStartedActivity() != null));
		Intent result = shadowOf(note.get()).getNextStartedActivity();
		assertEquals(PayFinishActivity.class.getName(), result.getComponent().getClassName());
		assertEquals("注册绑卡成功，支付成功", result.getStringExtra("paymsg"));
		assertEquals("1", pay.bank.data().order("P1412").status);
	}

	@Test
	public void wrongSmsCodeEndsInFail() {
		LzBankPayActivity form = cardForm("P1405", "13900000007");
		fill(form, CARD, "李四", ID, "13900000007");
		PayCheckNoteActivity note = next(form, "pay_activity_bank_pay_name_btn", PayCheckNoteActivity.class);
		String code = pay.bank.data().lastSmsCode("13900000007");
		((EditText) view(note, "pay_input_code_edt")).setText(code.equals("000000") ? "111111" : "000000");

		PayFinishActivity finish = next(note, "pay_self_pay_ok", PayFinishActivity.class);
		assertEquals(View.VISIBLE, view(finish, "self_pay_result_error_linlay").getVisibility());
		assertEquals("短信验证码错误或已失效", ((TextView) view(finish, "pay_finish_error_msg")).getText().toString());
		click(finish, "self_pay_go_main_btn");
		assertEquals(Arrays.asList("fail"), pay.results);
		// A wrong code leaves the order at status 0 and reports fail.
		assertEquals("0", pay.bank.data().order("P1405").status);
	}

	@Test
	public void termsLinkShowsTheBindingAgreement() {
		pay.bank.data().addMember("13800000008", null, null, null, null);
		LzBankPayActivity form = cardForm("P1406", "13800000008");

		// The terms link sits on the member form, whose set-password row is visible.
		WebLoginTermsActivity terms = next(form, "pay_set_pay_pwd_poster_text2", WebLoginTermsActivity.class);

		String url = shadowOf((WebView) view(terms, "WebView")).getLastLoadedUrl();
		// The agreement address is the pay URL with /common replaced, so a pay URL ending in
		// /common ends in /pages/agreement-11.html instead.
		assertEquals(pay.bank.getPayUrl().replace("/common", "/pages/agreement-11.html"), url);
	}
}
