package net.dorlevik.cabpassenger;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, as the README's "Start" runs it: the taxi stand-in up, the manifest's launcher
 * started, the screens the app opens followed for a moment, then what the screen in front shows
 * is printed. Only the host's part: nothing is typed or clicked.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Before
	public void setUp() throws Exception {
		TaxiTestSupport.setUp();
	}

	@After
	public void tearDown() throws Exception {
		TaxiTestSupport.tearDown();
	}

	@Test
	public void start() throws Exception {
		Activity front = TaxiTestSupport.startLauncher();
		for (int i = 0; i < 50; i++) {
			TaxiTestSupport.idle();
			if (TaxiTestSupport.started() != null) {
				front = TaxiTestSupport.next(Class.forName(TaxiTestSupport.started().getComponent().getClassName())
						.asSubclass(Activity.class));
			}
			Thread.sleep(20);
		}
		System.out.println("== " + front.getClass().getSimpleName() + " ==\n" + TaxiTestSupport.screenText(front));
	}
}
