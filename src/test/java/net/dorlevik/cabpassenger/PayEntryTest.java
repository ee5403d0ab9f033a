package net.dorlevik.cabpassenger;

import static com.mirolio.pay.PayTestSupport.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirolio.pay.PayTestSupport;
import com.mirolio.pay.activity.PayCashierDeskActivity;

import java.lang.reflect.Field;
import java.util.Map;

import net.dorlevik.cabpassenger.activity.HomepageActivity;
import net.dorlevik.cabpassenger.activity.OrderActivity;
import net.dorlevik.cabpassenger.enums.AppStatus;
import net.dorlevik.cabpassenger.service.OrderManager;
import net.dorlevik.cabpassenger.service.RefreshOrderStatusThread;
import net.dorlevik.cabpassenger.vo.FeeInfo;
import net.dorlevik.cabpassenger.vo.Origin;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.bank.BankData;
import standin.taxi.TaxiServer;

/** Job 9's SDK part: the pay SDK's entry from the order screen, and its result back to the taxi server. */
@RunWith(RobolectricTestRunner.class)
public class PayEntryTest {
	@Rule
	public PayTestSupport pay = new PayTestSupport();
	private TaxiServer server;
	private String orderId;

	/** Logged in, an order at the paying stage with a fare of 23.50, its order screen in front. */
	@Before
	public void setUp() throws Exception {
		server = TaxiTestSupport.setUp();
		HomepageActivity home = TaxiTestSupport.login();
		Origin dest = new Origin();
		dest.setAddress("火车站");
		dest.setPointLat(home.getStartOrigin().getPointLat() + 0.02);
		dest.setPointLon(home.getStartOrigin().getPointLon());
		OrderManager.getInstance().setAppStatus(AppStatus.NORMAL_READY);
		OrderManager.getInstance().createOrder(home.getStartOrigin(), dest, 1, 0);
		TaxiTestSupport.waitFor("order", () -> OrderManager.getInstance().getCurrentOrder().getOrderId() != null);
		orderId = OrderManager.getInstance().getCurrentOrder().getOrderId();
		// The stand-in's drivers don't play the trip yet: the order goes to paying, and the
		// tracking brings the order screen.
		synchronized (server) {
			field("orderStatus").setInt(standinOrder(), TaxiServer.PAYING);
		}
		TaxiTestSupport.next(OrderActivity.class);
		TaxiTestSupport.waitFor("paying", () -> OrderManager.getInstance().getAppStatus() == AppStatus.PAYING);
		// Nor does it send the fee: the tracking stops and the fee comes as a tracking would bring it.
		RefreshOrderStatusThread.quit();
		FeeInfo fee = new FeeInfo();
		fee.setAmount(23.5);
		OrderManager.getInstance().payingDeal(fee);
	}

	@After
	public void tearDown() throws Exception {
		TaxiTestSupport.tearDown();
	}

	private Object standinOrder() throws Exception {
		Field orders = TaxiServer.class.getDeclaredField("orders");
		orders.setAccessible(true);
		return ((Map<?, ?>) orders.get(server)).get(orderId);
	}

	private Field field(String name) throws Exception {
		Field field = standinOrder().getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	private static String text(PayCashierDeskActivity desk, String id) {
		return ((TextView) view(desk, id)).getText().toString();
	}

	@Test
	public void memberCheckOpensTheDeskAndSuccessIsReportedForTheOrder() throws Exception {
		BankData.Member member = pay.bank.data().addMember(TaxiTestSupport.MOBILE, "张三", "620102199001011234", "login1", "pay123");
		pay.bank.data().addCard(member, "6224520000001234", "兰州银行", "借记卡", "0", "0", TaxiTestSupport.MOBILE);
		pay.bank.data().addCard(member, "6222020000005678", "工商银行", "信用卡", "1", "1", TaxiTestSupport.MOBILE);
		// the merchant takes the own-bank card and the balance, not points
		pay.bank.data().addOrder("P700", "23.50", orderId, "打车费").payserviceNo = "110000000000001000000";

		OrderManager.getInstance().requestLanzhouPay("P700");

		PayCashierDeskActivity desk = TaxiTestSupport.next(PayCashierDeskActivity.class);
		assertEquals("23.50元", text(desk, "pay_desk_amount_tv"));
		assertEquals(orderId, text(desk, "pay_desk_orderno_tv"));
		assertEquals(View.VISIBLE, view(desk, "pay_desk_card_lay").getVisibility());
		assertEquals(View.VISIBLE, view(desk, "pay_desk_balance_lay").getVisibility());
		assertEquals(View.GONE, view(desk, "pay_desk_points_lay").getVisibility());
		LinearLayout cards = view(desk, "pay_desk_cards_lay");
		assertEquals(2, cards.getChildCount());
		assertEquals("兰州银行  借记卡(尾号1234)", ((TextView) cards.getChildAt(0)).getText().toString());
		assertEquals("工商银行  信用卡(尾号5678)", ((TextView) cards.getChildAt(1)).getText().toString());

		// A result may come on any thread (the UnionPay page reports from its JavaScript bridge).
		Thread bridge = new Thread(() -> PayCashierDeskActivity.mCallback.payResult("success"));
		bridge.start();
		bridge.join();
		TaxiTestSupport.waitFor("PaySuccess.do", () -> server.requests().contains("PaySuccess.do"));
		synchronized (server) {
			assertEquals(TaxiServer.COMPLATED, field("orderStatus").getInt(standinOrder()));
			assertEquals(23.5, field("payment").getDouble(standinOrder()), 0);
			assertEquals(0, field("payType").getInt(standinOrder()));
		}
	}

	@Test
	public void errorCodeShowsItsDialogAndReportsNoPayment() throws Exception {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		OrderManager.getInstance().requestLanzhouPay("P-unknown");

		TaxiTestSupport.waitFor("error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("订单不存在", shadowOf(dialog).getMessage().toString());
		assertNull(TaxiTestSupport.started());
		// "fail" sends nothing to the taxi server
		for (int i = 0; i < 25; i++) {
			TaxiTestSupport.idle();
			Thread.sleep(20);
		}
		assertFalse(server.requests().contains("PaySuccess.do"));
	}
}
