/*
 * Robolectric tests of the home screen after login. They check the start address shown for the
 * current location, the car markers placed around it, the drawer opening after a single tap, and
 * the two-press back exit. One test also relaunches in the same process after exiting and checks
 * the drawer again. drawerOpensAtOneTap drives the drawer's animation by hand, frame by frame.
 */
package net.dorlevik.cabpassenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCoder;

import java.time.Duration;

import net.dorlevik.cabpassenger.activity.HomepageActivity;
import net.dorlevik.cabpassenger.service.UsableCarsManager;
import net.dorlevik.cabpassenger.utils.FunUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The home map with its start address, the cars nearby and the drawer; exit and a new start. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@Before
	public void setUp() throws Exception {
		TaxiTestSupport.setUp();
	}

	@After
	public void tearDown() throws Exception {
		TaxiTestSupport.tearDown();
	}

	@Test
	public void showsTheStartAddressTheTaxisNearbyAndTheDrawer() throws Exception {
		HomepageActivity home = TaxiTestSupport.login();
		LatLng here = home.getMap().getCurrentLocation();
		// The title must equal what GeoCoder.addressOf gives for the same point.
		assertEquals(GeoCoder.addressOf(here), ((TextView) home.findViewById(R.id.location_title)).getText().toString());

		// The map view is the first child of the easymap container.
		BaiduMap map = ((MapView) ((ViewGroup) home.findViewById(R.id.easymap)).getChildAt(0)).getMap();
		// Markers arrive asynchronously; without this wait the loop below could pass with no
		// markers at all.
		TaxiTestSupport.waitFor("cars nearby", () -> !map.getMarkers().isEmpty());
		// 510 rather than 500 leaves 10 m of slack for the coordinate conversion.
		for (Marker car : map.getMarkers()) {
			// Within the 500 m asked for (the server's WGS84 points were turned into BD-09).
			assertTrue(FunUtils.getDistance(here, car.getPosition()) < 510);
		}

		assertTrue(drawerOpensAtOneTap(home));
	}

	private static boolean drawerOpensAtOneTap(HomepageActivity home) {
		home.findViewById(R.id.baidumap_administrator).performClick();
		DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
		// At most 100 steps of 16 ms of looper time (1.6 s), each followed by computeScroll to
		// advance the drawer's scroll; the loop stops once the drawer reports open.
		for (int i = 0; i < 100 && !drawer.isDrawerOpen(Gravity.LEFT); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			drawer.computeScroll();
		}
		// False means the drawer was still closed after all 100 steps.
		return drawer.isDrawerOpen(Gravity.LEFT);
	}

	@Test
	public void aNewStartAfterExitingReadyToOrderOpensTheDrawerAtTheFirstTap() throws Exception {
		HomepageActivity home = TaxiTestSupport.login();
		// Choosing a destination puts the home screen into its ready-to-order state before
		// exiting.
		TaxiTestSupport.pickDestination(home, "火车站", 0);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(home.isFinishing());

		// The same process: the start logs in by itself.
		TaxiTestSupport.startLauncher();
		// The relaunched home screen must open its drawer on the first tap, with no retry.
		assertTrue(drawerOpensAtOneTap(TaxiTestSupport.next(HomepageActivity.class)));
	}

	@Test
	public void backTwiceExits() throws Exception {
		HomepageActivity home = TaxiTestSupport.login();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// A single back only shows the exit tip; the activity keeps running.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(home.getString(R.string.exit_second_tip), ShadowToast.getTextOfLatestToast());
		assertFalse(home.isFinishing());
		home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(home.isFinishing());
		// Exiting also stops UsableCarsManager, seen through its static isAlive flag.
		assertFalse(UsableCarsManager.isAlive);
	}
}
