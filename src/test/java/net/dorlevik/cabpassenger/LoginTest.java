package net.dorlevik.cabpassenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import net.dorlevik.cabpassenger.activity.HomepageActivity;
import net.dorlevik.cabpassenger.activity.LoginActivity;
import net.dorlevik.cabpassenger.activity.SplashActivity;
import net.dorlevik.cabpassenger.dao.DbManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.taxi.TaxiServer;

/** Jobs 1 and 2: the start, the login screen, the saved credentials and the login by itself. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private TaxiServer server;

	@Before
	public void setUp() throws Exception {
		server = TaxiTestSupport.setUp();
	}

	@After
	public void tearDown() throws Exception {
		TaxiTestSupport.tearDown();
	}

	@Test
	public void logsInSavesCredentialsAndTheNextStartLogsInByItself() throws Exception {
		HomepageActivity home = TaxiTestSupport.login();
		assertEquals(home.getString(R.string.tip_login_succ), ShadowToast.getTextOfLatestToast());
		assertEquals(TaxiTestSupport.MOBILE, DbManager.getInstance().getPassengerInfo().mobile);
		// The fee strategies came with the login: the tip row is there, with no tip yet.
		TaxiTestSupport.waitFor("tip row", () -> home.findViewById(R.id.car_reward_all).getVisibility() == View.VISIBLE);
		assertEquals(home.getString(R.string.homepage_tip_no),
				((EditText) home.findViewById(R.id.car_reward)).getText().toString());

		TaxiTestSupport.startLauncher();
		TaxiTestSupport.next(HomepageActivity.class);
		assertEquals(2, server.requests().stream().filter("CustomerLogin.do"::equals).count());
	}
}
