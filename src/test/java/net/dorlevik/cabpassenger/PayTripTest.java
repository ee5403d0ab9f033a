package net.dorlevik.cabpassenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;

import android.widget.TextView;

import com.mirolio.pay.PayTestSupport;
import com.mirolio.pay.activity.PayCashierDeskActivity;

import java.net.ServerSocket;
import java.util.Locale;

import net.dorlevik.cabpassenger.activity.HomepageActivity;
import net.dorlevik.cabpassenger.activity.OrderActivity;
import net.dorlevik.cabpassenger.enums.AppStatus;
import net.dorlevik.cabpassenger.service.OrderManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.taxi.TaxiServer;

/** Paying the fare (pre-pay id, the pay SDK, the result reported to the server). */
@RunWith(RobolectricTestRunner.class)
public class PayTripTest {
	@Rule
	public PayTestSupport pay = new PayTestSupport();
	private TaxiServer server;

	@Before
	public void setUp() throws Exception {
		server = TaxiTestSupport.setUp();
	}

	@After
	public void tearDown() throws Exception {
		System.clearProperty("standin.bank.url");
		TaxiTestSupport.tearDown();
	}

	/** A start while the fare is to be paid opens the order screen at paying. */
	private OrderActivity paying() throws Exception {
		TaxiTestSupport.orderedBefore("carFound", "onBoard", "arrived");
		TaxiTestSupport.startLauncher();
		TaxiTestSupport.next(HomepageActivity.class);
		OrderActivity order = TaxiTestSupport.next(OrderActivity.class);
		assertEquals(AppStatus.PAYING, OrderManager.getInstance().getAppStatus());
		assertEquals(order.getString(R.string.order_state_paying), TripTest.text(order, R.id.order_state));
		return order;
	}

	@Test
	public void aRefusedPrePayIdShowsTheServersWordAndEndsTheProgress() throws Exception {
		// A bank gateway that is not there.
		try (ServerSocket gone = new ServerSocket(0)) {
			System.setProperty("standin.bank.url", "http://127.0.0.1:" + gone.getLocalPort());
		}
		OrderActivity order = paying();
		order.findViewById(R.id.order_pay).performClick();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		TaxiTestSupport.waitFor("refusal", () -> !progress.isShowing());
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("支付网关不可用"));
	}

	@Test
	public void thePayButtonOpensTheCashierDeskWithTheFareAndAPaidTripIsFinished() throws Exception {
		System.setProperty("standin.bank.url", "http://127.0.0.1:" + pay.bank.getPort());
		OrderActivity order = paying();
		TaxiTestSupport.waitFor("the fare", () -> OrderManager.getInstance().getMyFeeInfo() != null);
		double fare = OrderManager.getInstance().getMyFeeInfo().getAmount();
		order.findViewById(R.id.order_pay).performClick();
		// The stand-in registered the fare with the bank, whose member check opens the desk.
		PayCashierDeskActivity desk = TaxiTestSupport.next(PayCashierDeskActivity.class);
		assertEquals(String.format(Locale.ROOT, "%.2f元", fare),
				((TextView) PayTestSupport.view(desk, "pay_desk_amount_tv")).getText().toString());
		String orderId = OrderManager.getInstance().getCurrentOrder().getOrderId();
		assertEquals(orderId, ((TextView) PayTestSupport.view(desk, "pay_desk_orderno_tv")).getText().toString());

		// A result may come on any thread (the UnionPay page reports from its JavaScript bridge).
		Thread bridge = new Thread(() -> PayCashierDeskActivity.mCallback.payResult("success"));
		bridge.start();
		bridge.join();
		TaxiTestSupport.waitFor("finished", () -> OrderManager.getInstance().getAppStatus() == AppStatus.FINISH);
		assertEquals(TaxiServer.COMPLATED, server.lastOrder().get("orderStatus").getAsInt());
		assertEquals(fare, server.lastOrder().get("payment").getAsDouble(), 0);
		assertEquals(order.getString(R.string.order_state_finish), TripTest.text(order, R.id.order_state));
		assertTrue(TripTest.shown(order, R.id.order_evaluate));
	}

	@Test
	public void anOrderTheBankDoesNotKnowShowsItsErrorAndPaysNothing() throws Exception {
		// No bank address: the taxi stand-in makes the pre-pay id itself, and the bank's member
		// check answers that it knows no such order.
		OrderActivity order = paying();
		order.findViewById(R.id.order_pay).performClick();
		TaxiTestSupport.waitFor("error dialog", () -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && dialog.isShowing() && "订单不存在".equals(shadowOf(dialog).getMessage().toString());
		});
		// "fail" sends nothing to the taxi server, and the fare is still due.
		for (int i = 0; i < 25; i++) {
			TaxiTestSupport.idle();
			Thread.sleep(20);
		}
		assertFalse(server.requests().contains("PaySuccess.do"));
		assertEquals(AppStatus.PAYING, OrderManager.getInstance().getAppStatus());
	}
}
