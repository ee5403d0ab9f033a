package net.dorlevik.cabpassenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;

import java.net.ServerSocket;

import net.dorlevik.cabpassenger.activity.HomepageActivity;
import net.dorlevik.cabpassenger.activity.OrderActivity;
import net.dorlevik.cabpassenger.enums.AppStatus;
import net.dorlevik.cabpassenger.service.OrderManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 9: paying the fare (pre-pay id, the pay SDK, the result reported to the server). */
@RunWith(RobolectricTestRunner.class)
public class PayTripTest {

	@Before
	public void setUp() throws Exception {
		TaxiTestSupport.setUp();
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
}
