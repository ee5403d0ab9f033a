package com.mirolio.pay;

import static com.mirolio.pay.MemberLoginTest.next;
import static com.mirolio.pay.MemberLoginTest.text;
import static com.mirolio.pay.MemberLoginTest.type;
import static com.mirolio.pay.MemberLoginTest.waitReply;
import static com.mirolio.pay.PayTestSupport.click;
import static com.mirolio.pay.PayTestSupport.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.mirolio.pay.activity.MResource;
import com.mirolio.pay.activity.PayCashierDeskActivity;
import com.mirolio.pay.activity.popup.PopupPaySelectIntegralModeActivity;
import com.mirolio.pay.activity.popup.PopupSelectorPayWayActivity;
import com.mirolio.pay.common.Common;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.bank.BankData;

/** Job 18: points pay, points accounts, exchange and accredit. */
@RunWith(RobolectricTestRunner.class)
public class PointsPayTest {
	@Rule
	public PayTestSupport pay = new PayTestSupport();

	private BankData data;
	private BankData.Member member;

	@Before
	public void setUp() {
		data = pay.bank.data();
		member = MemberLoginTest.member(data);
		BankData.PointsAccount mobile = data.pointsAccount(member, "20001");
		mobile.balance = "10000";
		mobile.bound = true;
		data.addOrder("P900", "30.00", "T900", "打车费");
	}

	/** The member's pay-way choice, from the desk's points row. */
	private PopupSelectorPayWayActivity choice() {
		PayCashierDeskActivity desk = pay.openDesk(pay.host(), "P900", "13800138000", String.valueOf(member.memberNo));
		click(desk, "pay_desk_points_lay");
		return next(desk, PopupSelectorPayWayActivity.class);
	}

	/** The points mode from the choice's points row, once its accounts have come. */
	private PopupPaySelectIntegralModeActivity mode(PopupSelectorPayWayActivity choice) {
		click(choice, "pay_add_bankcard_popup_integral_rl1");
		ShadowActivity.IntentForResult started = shadowOf(choice).getNextStartedActivityForResult();
		assertEquals(Common.ACTIVITY_FOR_RESULT_INTEGRAL_PAY, started.requestCode);
		PopupPaySelectIntegralModeActivity mode = Robolectric.buildActivity(PopupPaySelectIntegralModeActivity.class,
				started.intent).setup().get();
		waitReply();
		return mode;
	}

	/** The text of the view idName in row position of a list. */
	static String rowText(ListView list, int position, String idName) {
		return ((TextView) list.getChildAt(position).findViewById(MResource.getIdByName(list.getContext(), "id",
				idName))).getText().toString();
	}

	@Test
	public void pointsModeListsTheMembersAccountsWithTheirRates() {
		PopupPaySelectIntegralModeActivity mode = mode(choice());
		assertEquals(View.VISIBLE, view(mode, "paymentdetails_popupwindow_rl2").getVisibility());
		assertEquals("百合易付积分", text(mode, "activity_popup_pay_select_ingeral_mode_name_tv"));
		assertEquals("1200积分", text(mode, "activity_popup_pay_select_ingeral_mode_num_tv"));
		assertEquals("100积分=1元", text(mode, "conversion_ratio_tv"));
		ListView others = view(mode, "activity_popup_pay_select_integral_mode_lv");
		assertEquals(1, others.getChildCount());
		assertEquals("中国移动积分", rowText(others, 0, "activity_popup_pay_select_ingeral_mode_name_tv"));
		assertEquals("10000积分", rowText(others, 0, "activity_popup_pay_select_ingeral_mode_num_tv"));
		assertEquals("200积分=1元", rowText(others, 0, "conversion_ratio_tv"));
		// the own points fill the order as far as they go
		assertEquals("1200", text(mode, "activity_popup_pay_select_ingeral_mode_edit_et"));
	}

	@Test
	public void pointsOverTheBalanceOrOffTheStepAreRefusedTheOthersGoBackToTheChoice() {
		PopupSelectorPayWayActivity choice = choice();
		PopupPaySelectIntegralModeActivity mode = mode(choice);
		type(mode, "activity_popup_pay_select_ingeral_mode_edit_et", "1500");
		click(mode, "paymentdetails_popupwindow_surepay_btn");
		assertEquals("积分余额不足！", ShadowToast.getTextOfLatestToast());
		type(mode, "activity_popup_pay_select_ingeral_mode_edit_et", "12.5");
		click(mode, "paymentdetails_popupwindow_surepay_btn");
		assertEquals("输入积分必须是1的倍数", ShadowToast.getTextOfLatestToast());

		type(mode, "activity_popup_pay_select_ingeral_mode_edit_et", "1000");
		assertEquals("积分=10.00元", text(mode, "activity_popup_pay_select_ingeral_mode_edit_tv"));
		ListView others = view(mode, "activity_popup_pay_select_integral_mode_lv");
		others.getChildAt(0).findViewById(MResource.getIdByName(mode, "id", "pay_set_pay_pwd_checkBox_cb")).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("4000.0", rowText(others, 0, "activity_popup_pay_select_ingeral_mode_edit_et"));
		assertEquals("积分=20.00元", rowText(others, 0, "activity_popup_pay_select_ingeral_mode_edit_tv"));
		click(mode, "paymentdetails_popupwindow_surepay_btn");

		assertEquals(Common.ACTIVITY_FOR_RESULT_INTEGRAL_PAY_RESULT, shadowOf(mode).getResultCode());
		assertTrue(mode.isFinishing());
		shadowOf(choice).receiveResult(mode.getIntent(), shadowOf(mode).getResultCode(), shadowOf(mode).getResultIntent());
		assertEquals("5000分", text(choice, "pay_selector_add_bankcard_popup_integral_tv"));
		assertEquals("10.00（1000积分）元", text(choice, "pay_add_bankcard_popup_integral_lzbank_tv1"));
		assertEquals("使用中国移动积分积分：", text(choice, "pay_add_bankcard_popup_integral_lzbank_tv1_0"));
		assertEquals("20.00（4000.0积分）元", text(choice, "pay_add_bankcard_popup_integral_lzbank_tv1_1"));
		assertTrue(((CheckBox) view(choice, "pay_set_pay_pwd_checkBox_cb2")).isChecked());
	}
}
