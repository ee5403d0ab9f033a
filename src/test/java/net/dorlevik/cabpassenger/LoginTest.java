/*
 * Robolectric tests of login. A login through TaxiTestSupport saves the mobile with DbManager, and
 * a later launch then logs in with no input. The login screen checks for empty fields before
 * sending any request. A server refusal is shown both on the login screen and when saved
 * credentials are refused at launch. The TaxiServer from setUp records request names, which the
 * tests count to tell whether a request was sent.
 */
package net.dorlevik.cabpassenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import net.dorlevik.cabpassenger.activity.HomepageActivity;
import net.dorlevik.cabpassenger.activity.LoginActivity;
import net.dorlevik.cabpassenger.activity.SplashActivity;
import net.dorlevik.cabpassenger.dao.DbManager;
import net.dorlevik.cabpassenger.dao.bean.PassengerInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.taxi.TaxiServer;

/** The start, the login screen, the saved credentials and the login by itself. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	/**
	 * Records the names of requests received, read back by the assertions.
	 */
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
		// With no tip chosen yet, the tip field shows the homepage_tip_no text.
		assertEquals(home.getString(R.string.homepage_tip_no),
				((EditText) home.findViewById(R.id.car_reward)).getText().toString());

		TaxiTestSupport.startLauncher();
		TaxiTestSupport.next(HomepageActivity.class);
		// Two logins: the one in TaxiTestSupport.login and the automatic one at relaunch; one
		// would mean the relaunch never asked the server.
		assertEquals(2, server.requests().stream().filter("CustomerLogin.do"::equals).count());
	}

	@Test
	public void refusesEmptyFieldsAndShowsTheServersRefusal() throws Exception {
		TaxiTestSupport.startLauncher();
		LoginActivity login = TaxiTestSupport.next(LoginActivity.class);
		View submit = login.findViewById(R.id.login_submit);
		// With both fields empty, the mobile check comes first.
		submit.performClick();
		assertEquals(login.getString(R.string.login_mobile_empty), ShadowToast.getTextOfLatestToast());
		((EditText) login.findViewById(R.id.login_mobile)).setText("1381234");
		submit.performClick();
		assertEquals(login.getString(R.string.login_code_empty), ShadowToast.getTextOfLatestToast());
		// Neither empty-field refusal reached the server.
		assertTrue(server.requests().isEmpty());

		((EditText) login.findViewById(R.id.login_code)).setText(TaxiTestSupport.CODE);
		submit.performClick();
		TaxiTestSupport.waitFor("refusal", () -> "手机号码格式不正确".equals(ShadowToast.getTextOfLatestToast()));
		// A refused login starts no activity and saves no credentials.
		assertNull(TaxiTestSupport.started());
		assertNull(DbManager.getInstance().getPassengerInfo());
	}

	@Test
	public void aRefusedLoginByItselfOpensTheLoginScreen() throws Exception {
		// Credentials the server refuses: launching must open LoginActivity, finish the splash
		// screen and show the server's text.
		PassengerInfo saved = new PassengerInfo();
		saved.mobile = "1381234";
		saved.verifyCode = TaxiTestSupport.CODE;
		DbManager.getInstance().savePassengerInfo(saved);
		SplashActivity splash = (SplashActivity) TaxiTestSupport.startLauncher();
		TaxiTestSupport.next(LoginActivity.class);
		assertTrue(splash.isFinishing());
		assertEquals("手机号码格式不正确", ShadowToast.getTextOfLatestToast());
	}
}
