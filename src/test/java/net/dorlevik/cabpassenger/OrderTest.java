/*
 * Robolectric tests of ordering from the home screen after login. They cover choosing a start from
 * the address screen, picking a destination, car type and tip, the confirm dialog's estimate, and
 * the search for a car. The search ends either by cancelling or by the server finding no car. Most
 * checks poll OrderManager's shared AppStatus with waitFor, because orders are placed and answered
 * asynchronously. confirm returns only once the status is COMMON_SEARCHING_FOR_CAR, so every test
 * that calls it continues from a live search.
 */
package net.dorlevik.cabpassenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.search.geocode.GeoCoder;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dorlevik.cabpassenger.activity.HomepageActivity;
import net.dorlevik.cabpassenger.activity.TerminalActivity;
import net.dorlevik.cabpassenger.common.PassengerConst;
import net.dorlevik.cabpassenger.enums.AppStatus;
import net.dorlevik.cabpassenger.service.OrderManager;
import net.dorlevik.cabpassenger.utils.FeeUtil;
import net.dorlevik.cabpassenger.view.PickerScrollView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.taxi.TaxiServer;

/** Start and destination, car type and tip, the order, the search for a car. */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {
	/**
	 * Kept so tests can read the last order the server received.
	 */
	private TaxiServer server;
	private HomepageActivity home;

	@Before
	public void setUp() throws Exception {
		server = TaxiTestSupport.setUp();
		home = TaxiTestSupport.login();
	}

	@After
	public void tearDown() throws Exception {
		TaxiTestSupport.tearDown();
	}

	/**
	 * Casts whatever the id names to TextView, so it only fits text views.
	 */
	private String text(int id) {
		return ((TextView) home.findViewById(id)).getText().toString();
	}

	/** Confirms the order in the dialog; returns the dialog's text. */
	private String confirm() {
		home.findViewById(R.id.confirm).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		TextView question = dialog.findViewById(R.id.second_sure_text);
		// The dialog first shows homepage_confirm_loading; any other text means the estimate has
		// arrived.
		TaxiTestSupport.waitFor("estimate", () -> !question.getText().toString().equals(home.getString(R.string.homepage_confirm_loading)));
		String shown = question.getText().toString();
		dialog.findViewById(R.id.second_sure_sure).performClick();
		// Waits until the order is placed and the search has started.
		TaxiTestSupport.waitFor("search", () -> OrderManager.getInstance().getAppStatus() == AppStatus.COMMON_SEARCHING_FOR_CAR);
		return shown;
	}

	/**
	 * All three events share one timestamp; only y changes, from 0 to dy, so a negative dy drags
	 * upward.
	 */
	private void drag(View view, float dy) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, dy, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, dy, 0));
	}

	@Test
	public void homeAsStartFromTheAddressScreen() {
		home.findViewById(R.id.location_balloon).performClick();
		TerminalActivity terminal = TaxiTestSupport.next(TerminalActivity.class);
		terminal.findViewById(R.id.terminal_home).performClick();
		TaxiTestSupport.idle();
		// Kept so the wait below can tell a newly shown question from a dialog that was already
		// there.
		AlertDialog before = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Hands the address screen's result to the home screen, as finishing it would.
		TaxiTestSupport.returnResult(terminal, home);
		String homeAddress = GeoCoder.addressOf(new com.baidu.mapapi.model.LatLng(
				PassengerConst.customerInfo.getHomeLat(), PassengerConst.customerInfo.getHomeLon()));
		assertEquals(homeAddress, text(R.id.location_title));
		// Home is kilometres away: the map asks whether to take it; yes keeps its address.
		TaxiTestSupport.waitFor("far point question", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
		AlertDialog question = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.homepage_far_tip),
				((TextView) question.findViewById(R.id.second_sure_text)).getText());
		question.findViewById(R.id.second_sure_sure).performClick();
		TaxiTestSupport.idle();
		assertEquals(homeAddress, text(R.id.location_title));
		// The chosen home becomes the order's start, compared to within 1e-9 degrees.
		assertEquals(PassengerConst.customerInfo.getHomeLat(), home.getStartOrigin().getPointLat(), 1e-9);
	}

	@Test
	public void destinationCarTypeAndTipGiveTheEstimateAndTheOrder() {
		// Index 1 picks the second suggestion, which the test expects to appear as the query with
		// 2 appended.
		TaxiTestSupport.pickDestination(home, "机场", 1);
		assertEquals("机场2", text(R.id.address_end));
		assertEquals(View.VISIBLE, home.findViewById(R.id.address_get).getVisibility());

		// Luxury, then taxi, then back to the car group: the group still shows luxury chosen.
		home.findViewById(R.id.baidumap_car).performClick();
		home.findViewById(R.id.car_luxury_car).performClick();
		home.findViewById(R.id.baidumap_taxi).performClick();
		home.findViewById(R.id.baidumap_car).performClick();
		// Opens the tip picker dialog.
		home.findViewById(R.id.car_reward).performClick();
		AlertDialog tips = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		PickerScrollView picker = tips.findViewById(R.id.pickerscrlllview);
		// Taking a picker row as 40 dp, this drags up two rows; at density 1.0 that is -80 px,
		// moving the choice two places to a tip of 10.
		drag(picker, -2 * 40 * home.getResources().getDisplayMetrics().density);
		tips.findViewById(R.id.picker_yes).performClick();
		assertEquals("10", text(R.id.car_reward));

		String shown = confirm();
		// Four numbers, each followed by a space: a distance that may hold a decimal point, then
		// three integers, the last two being the fare and the tip; for numbers 12.3, 25, 48 and 10
		// the groups are those four strings.
		Matcher estimate = Pattern.compile("([0-9.]+) .*?(\\d+) .*?(\\d+) .*?(\\d+) ").matcher(shown);
		assertTrue(shown, estimate.find());
		double km = Double.parseDouble(estimate.group(1));
		assertTrue(shown, km > 0 && Integer.parseInt(estimate.group(2)) > 0);
		// The luxury car's fare with the tip (the distance shown is rounded to 0.1 km).
		assertEquals(FeeUtil.getInstance().getEstimatePrice(4, km), Integer.parseInt(estimate.group(3)), 1);
		assertEquals("10", estimate.group(4));

		// The luxury choice survived the switch to taxi and back to the car group.
		assertEquals(4, OrderManager.getInstance().getCurrentOrder().getCarType());
		assertTrue(OrderManager.getInstance().getCurrentOrder().getOrderId().length() > 0);
		// During the search the origin panel repeats the start and destination.
		assertEquals(View.VISIBLE, home.findViewById(R.id.baidumap_origin_layout).getVisibility());
		assertEquals(text(R.id.address_start), text(R.id.baidumap_origin_name_address));
		assertEquals("机场2", text(R.id.baidumap_terminal_name_address));
	}

	@Test
	public void cancellingTheTipPickerKeepsTheTipThatTheFieldShows() {
		TaxiTestSupport.pickDestination(home, "火车站", 0);
		home.findViewById(R.id.car_reward).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).findViewById(R.id.picker_yes).performClick();
		assertEquals(home.getString(R.string.homepage_tip_no), text(R.id.car_reward));
		home.findViewById(R.id.car_reward).performClick();
		AlertDialog tips = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Drags one row but cancels; the field must still show no tip.
		drag(tips.findViewById(R.id.pickerscrlllview), -40 * home.getResources().getDisplayMetrics().density);
		tips.findViewById(R.id.picker_no).performClick();
		assertEquals(home.getString(R.string.homepage_tip_no), text(R.id.car_reward));

		String shown = confirm();
		assertTrue(shown, shown.contains(home.getString(R.string.order_cost_after2)));
		// The server must record a tip of 0, matching what the field showed rather than the
		// picker's dragged choice.
		assertEquals(0, server.lastOrder().get("tip").getAsInt());
	}

	@Test
	public void searchShowsCarsAndRadiusAndCancelBringsTheReadyScreenBack() {
		TaxiTestSupport.pickDestination(home, "火车站", 0);
		confirm();
		String notice = home.getString(R.string.homepage_notice);
		// Both texts must end in a positive number with no leading zero; "[1-9]\d*" rejects 0.
		TaxiTestSupport.waitFor("cars found", () -> text(R.id.location_title).matches(notice + "[1-9]\\d*.*"));
		assertTrue(text(R.id.location_body).matches(home.getString(R.string.homepage_search_radius) + "[1-9]\\d*.*"));

		home.findViewById(R.id.baidumap_cancel).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Confirms the cancel; the ready screen then returns, with the cancel button gone.
		dialog.findViewById(R.id.order_cancel_dialog_positive_button).performClick();
		TaxiTestSupport.waitFor("cancelled", () -> OrderManager.getInstance().getAppStatus() == AppStatus.NORMAL_READY);
		assertEquals(home.getString(R.string.homepage_order_canceled), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, home.findViewById(R.id.address_get).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.baidumap_cancel).getVisibility());
	}

	@Test
	public void cancellingASearchFromAFarStartAsksNothingAndStartsAtTheDevice() {
		home.findViewById(R.id.location_balloon).performClick();
		TerminalActivity terminal = TaxiTestSupport.next(TerminalActivity.class);
		// The company address is far away, so the far point question follows and is answered yes.
		terminal.findViewById(R.id.terminal_company).performClick();
		TaxiTestSupport.idle();
		AlertDialog before = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		TaxiTestSupport.returnResult(terminal, home);
		TaxiTestSupport.waitFor("far point question", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.second_sure_sure).performClick();
		TaxiTestSupport.pickDestination(home, "火车站", 0);
		confirm();

		home.findViewById(R.id.baidumap_cancel).performClick();
		AlertDialog cancel = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		cancel.findViewById(R.id.order_cancel_dialog_positive_button).performClick();
		TaxiTestSupport.waitFor("cancelled", () -> OrderManager.getInstance().getAppStatus() == AppStatus.NORMAL_READY);
		TaxiTestSupport.idle();
		// No new dialog after cancelling: the far point question is not asked again.
		assertSame(cancel, ShadowAlertDialog.getLatestAlertDialog());
		// After cancelling, the start moves back to the device's current location.
		assertEquals(home.getMap().getCurrentLocation().latitude, home.getStartOrigin().getPointLat(), 1e-9);
	}

	@Test
	public void noCarFoundBringsTheReadyScreenBack() throws Exception {
		TaxiTestSupport.pickDestination(home, "火车站", 0);
		confirm();
		// Has the server report that no car was found for the live search.
		TaxiTestSupport.dispatch("noCar");
		TaxiTestSupport.waitFor("no car found", () -> OrderManager.getInstance().getAppStatus() == AppStatus.NORMAL_READY);
		assertEquals(home.getString(R.string.homepage_orderno), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, home.findViewById(R.id.address_get).getVisibility());
		// The current order is cleared once no car is found.
		assertEquals(null, OrderManager.getInstance().getCurrentOrder());
	}
}
