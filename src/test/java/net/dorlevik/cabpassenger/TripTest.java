/*
 * Drives the passenger app through whole trips on Robolectric against the TaxiServer that
 * TaxiTestSupport runs. Each test either logs in and orders on screen, or seeds an order with
 * orderedBefore and starts the launcher. Driver events then go out through dispatch, and the test
 * waits on OrderManager's AppStatus. The trip test checks each stage's text, the fare and the
 * evaluation the server keeps. The cancel test checks the stored reason, and the start tests check
 * that an app started mid-order reopens the screen of its stage. setUp has to run first so that
 * the server, the static fields and location are reset.
 */
package net.dorlevik.cabpassenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.google.gson.JsonObject;

import java.util.Locale;

import net.dorlevik.cabpassenger.activity.CancelReasonActivity;
import net.dorlevik.cabpassenger.activity.HomepageActivity;
import net.dorlevik.cabpassenger.activity.OrderActivity;
import net.dorlevik.cabpassenger.enums.AppStatus;
import net.dorlevik.cabpassenger.service.OrderManager;
import net.dorlevik.cabpassenger.utils.FeeUtil;
import net.dorlevik.cabpassenger.utils.FunUtils;
import net.dorlevik.cabpassenger.utils.StringUtil;
import net.dorlevik.cabpassenger.vo.FeeInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.taxi.TaxiServer;

/** The trip's stages, cancelling with a reason, the evaluation, recovery. */
@RunWith(RobolectricTestRunner.class)
public class TripTest {
	/**
	 * The server that setUp returns; its lastOrder is what the assertions compare the screens
	 * against.
	 */
	private TaxiServer server;
	/**
	 * Kept so that returnResult can hand the order screen's result back to it.
	 */
	private HomepageActivity home;

	@Before
	public void setUp() throws Exception {
		server = TaxiTestSupport.setUp();
	}

	@After
	public void tearDown() throws Exception {
		TaxiTestSupport.tearDown();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static boolean shown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static void waitForStatus(AppStatus status) {
		// Idles the main looper until OrderManager reports this status, failing at
		// TaxiTestSupport's timeout.
		TaxiTestSupport.waitFor(status.name(), () -> OrderManager.getInstance().getAppStatus() == status);
	}

	/** From the app's start: a taxi to the first station found, and the drivers send a car. */
	private OrderActivity dispatched() throws Exception {
		home = TaxiTestSupport.login();
		TaxiTestSupport.pickDestination(home, "火车站", 0);
		home.findViewById(R.id.confirm).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).findViewById(R.id.second_sure_sure).performClick();
		// Waits until the app is searching, so the order exists when the drivers' event arrives.
		waitForStatus(AppStatus.COMMON_SEARCHING_FOR_CAR);
		TaxiTestSupport.dispatch("carFound");
		return TaxiTestSupport.next(OrderActivity.class);
	}

	/** The driver and car that the stand-in dispatched are shown; the car comes to the start. */
	private void showsTheCarComing(OrderActivity order) {
		// The order as the server keeps it, which supplies the expected driver and car numbers.
		JsonObject kept = server.lastOrder();
		assertEquals(order.getString(R.string.order_state_dispatched), text(order, R.id.order_state));
		assertEquals(order.getString(R.string.order_driver, kept.get("driverNo").getAsString()), text(order, R.id.order_driver));
		assertEquals(kept.getAsJsonObject("car").get("carNo").getAsString() + " · " + order.getString(R.string.homepage_taxi),
				text(order, R.id.order_car));
		// A distance formatted as "0.0" means the reported car position equals the start; it is
		// polled because tracking replies update it.
		String there = order.getString(R.string.order_distance, "0.0");
		TaxiTestSupport.waitFor("the car at the start", () -> there.equals(text(order, R.id.order_distance)));
	}

	@Test
	public void theTripGoesThroughItsStagesAndTheEvaluationIsKept() throws Exception {
		OrderActivity order = dispatched();
		showsTheCarComing(order);
		assertTrue(shown(order, R.id.order_cancel));

		TaxiTestSupport.dispatch("onBoard");
		waitForStatus(AppStatus.GET_ON);
		assertEquals(order.getString(R.string.order_state_geton), text(order, R.id.order_state));
		// Cancelling is offered while the car is coming but is hidden once the passenger is on
		// board.
		assertFalse(shown(order, R.id.order_cancel));
		// Polls until the meter has mileage; the running text must then show one-decimal mileage,
		// whole minutes and a two-decimal amount, with Locale.ROOT so the decimal sign is a point.
		TaxiTestSupport.waitFor("the meter", () -> OrderManager.getInstance().getMyFeeInfo().getFeeMile() > 0);
		FeeInfo fee = OrderManager.getInstance().getMyFeeInfo();
		assertEquals(order.getString(R.string.order_fee_running, StringUtil.keepOneDecimalPlaces(fee.getFeeMile()),
				(int) fee.getFeeTime(), String.format(Locale.ROOT, "%.2f", fee.getAmount())), text(order, R.id.order_fee));

		TaxiTestSupport.dispatch("arrived");
		waitForStatus(AppStatus.PAYING);
		// The fare of the metres driven, by the fee strategy of a taxi, as the app estimates it.
		double amount = OrderManager.getInstance().getMyFeeInfo().getAmount();
		// Exact match (delta 0): the fare is FeeUtil's estimate for car type 1 over the metres
		// driven, as kilometres; for example, 5300 m gives 5.3.
		assertEquals(FeeUtil.getInstance().getEstimatePrice(1, server.lastOrder().get("driven").getAsDouble() / 1000), amount, 0);
		assertEquals(order.getString(R.string.order_fee_amount, String.format(Locale.ROOT, "%.2f", amount)),
				text(order, R.id.order_fee));
		assertTrue(shown(order, R.id.order_pay));

		// What the pay SDK's success leads to.
		OrderManager.getInstance().paySuccess(amount, 1);
		waitForStatus(AppStatus.FINISH);
		assertEquals(order.getString(R.string.order_state_finish), text(order, R.id.order_state));
		assertFalse(shown(order, R.id.order_pay));
		((RatingBar) order.findViewById(R.id.order_rating)).setRating(4);
		order.findViewById(R.id.order_evaluate).performClick();
		// Evaluating finishes the order screen, so this waits for that before reading the server's
		// record.
		TaxiTestSupport.waitFor("evaluated", order::isFinishing);
		assertEquals(4, server.lastOrder().get("evaluation").getAsInt());
		assertEquals(TaxiServer.COMPLATED, server.lastOrder().get("orderStatus").getAsInt());
		assertEquals(order.getString(R.string.order_evaluate_succ), ShadowToast.getTextOfLatestToast());
		// Result code 1 is what returnResult passes to home, after which no current order remains.
		assertEquals(1, shadowOf(order).getResultCode());
		TaxiTestSupport.returnResult(order, home);
		assertNull(OrderManager.getInstance().getCurrentOrder());
	}

	@Test
	public void cancellingAfterDispatchWithAReasonEndsTheOrderAndBringsHomeBack() throws Exception {
		OrderActivity order = dispatched();
		order.findViewById(R.id.order_cancel).performClick();
		CancelReasonActivity reasons = TaxiTestSupport.next(CancelReasonActivity.class);
		View submit = reasons.findViewById(R.id.cancel_reason_submit);
		// Submit stays disabled until a reason is picked.
		assertFalse(submit.isEnabled());
		((ListView) reasons.findViewById(R.id.cancel_reason_list)).performItemClick(null, 1, 1);
		submit.performClick();
		TaxiTestSupport.waitFor("cancelled", order::isFinishing);
		// A single submit finishes both the reasons screen and the order screen.
		assertTrue(reasons.isFinishing());
		assertEquals(TaxiServer.CANCEL_CONFIRMED, server.lastOrder().get("orderStatus").getAsInt());
		assertEquals(2, server.lastOrder().get("reason").getAsInt());
		assertEquals(order.getString(R.string.homepage_order_canceled), ShadowToast.getTextOfLatestToast());
		assertEquals(1, shadowOf(order).getResultCode());
		TaxiTestSupport.returnResult(order, home);
		assertNull(OrderManager.getInstance().getCurrentOrder());
		// Home shows its confirm layout again, ready for a new order.
		assertTrue(shown(home, R.id.baidumap_confirm_layout));
	}

	@Test
	public void aStartDuringTheSearchShowsTheSearchAtTheOrdersStart() throws Exception {
		// With no events the order is still waiting for cars, and the saved credentials let the
		// launcher log in by itself, so no login screen is driven.
		TaxiTestSupport.orderedBefore();
		TaxiTestSupport.startLauncher();
		home = TaxiTestSupport.next(HomepageActivity.class);
		assertEquals(AppStatus.COMMON_SEARCHING_FOR_CAR, OrderManager.getInstance().getAppStatus());
		assertEquals("五角场", text(home, R.id.baidumap_origin_name_address));
		assertEquals("人民广场", text(home, R.id.baidumap_terminal_name_address));
		// The start restored from the order must equal the WGS84 start converted by
		// getBaiduLatLng, to within 1e-9 degrees.
		LatLng start = FunUtils.getBaiduLatLng(TaxiTestSupport.START_LAT, TaxiTestSupport.START_LON);
		assertEquals(start.latitude, home.getStartOrigin().getPointLat(), 1e-9);
		assertEquals(start.longitude, home.getStartOrigin().getPointLon(), 1e-9);
		String notice = home.getString(R.string.homepage_notice);
		// The title must become the notice followed by a positive count; [1-9]\d* rules out 0 and
		// leading zeros.
		TaxiTestSupport.waitFor("cars found", () -> text(home, R.id.location_title).matches(notice + "[1-9]\\d*.*"));
	}

	@Test
	public void aStartDuringTheTripOpensTheScreenOfItsStage() throws Exception {
		TaxiTestSupport.orderedBefore("carFound");
		TaxiTestSupport.startLauncher();
		home = TaxiTestSupport.next(HomepageActivity.class);
		OrderActivity order = TaxiTestSupport.next(OrderActivity.class);
		// After carFound, a fresh start goes to home and then to the order screen with the status
		// CAR_BIDDED.
		assertEquals(AppStatus.CAR_BIDDED, OrderManager.getInstance().getAppStatus());
		// Car (from the server, WGS84) and start (converted at login) are measured alike.
		showsTheCarComing(order);
	}

	@Test
	public void aStartAtPayingShowsTheFareThatTheTrackingBringsAfterTheScreenOpens() throws Exception {
		TaxiTestSupport.orderedBefore("carFound", "onBoard", "arrived");
		TaxiTestSupport.startLauncher();
		// Waits until login has asked for the next screen before taking the server's lock, so that
		// the login reply is not held back.
		TaxiTestSupport.waitFor("logged in", () -> TaxiTestSupport.started() != null);
		OrderActivity order;
		// The stand-in answers nothing until the order screen is open.
		synchronized (server) {
			home = TaxiTestSupport.next(HomepageActivity.class);
			order = TaxiTestSupport.next(OrderActivity.class);
			// Inside the lock no tracking reply can arrive, so the fee text must still be empty.
			assertEquals("", text(order, R.id.order_fee));
		}
		TaxiTestSupport.waitFor("the fare", () -> OrderManager.getInstance().getMyFeeInfo() != null);
		// Idles once more so that the screen update posted after the fee arrives runs before the
		// text is read.
		TaxiTestSupport.idle();
		String amount = String.format(Locale.ROOT, "%.2f", OrderManager.getInstance().getMyFeeInfo().getAmount());
		assertEquals(order.getString(R.string.order_fee_amount, amount), text(order, R.id.order_fee));
		assertTrue(shown(order, R.id.order_pay));
	}
}
