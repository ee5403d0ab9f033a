package net.dorlevik.cabpassenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.dorlevik.cabpassenger.activity.HomepageActivity;
import net.dorlevik.cabpassenger.activity.LoginActivity;
import net.dorlevik.cabpassenger.activity.TerminalActivity;
import net.dorlevik.cabpassenger.dao.DbManager;
import net.dorlevik.cabpassenger.dao.bean.PassengerInfo;
import net.dorlevik.cabpassenger.http.interaction.HttpService;
import net.dorlevik.cabpassenger.service.RefreshOrderStatusThread;
import net.dorlevik.cabpassenger.service.UsableCarsManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.taxi.TaxiServer;

/**
 * Shared set-up of the app's tests, and the host's part of running the app (what a device does):
 * <ul>
 * <li>setUp() (in @Before): starts the taxi stand-in once per Robolectric sandbox on a free port
 * and points the app at it (cab.service.ip), clears the stand-in, puts every static field of the
 * classes in STATICS back as it was before the first test, turns location on.</li>
 * <li>tearDown() (in @After): stops the app's polling threads, closes the database and waits for
 * the app's pending requests, so nothing reaches the next test.</li>
 * <li>startLauncher() starts the manifest's launcher activity; next(type) starts the screen that
 * the app started last (it must be of that type), stopping the one in front unless it finishes;
 * returnResult hands a finished screen's result to the screen that started it, which comes back
 * to the front (restart, resume); waitFor idles the main looper until a condition holds (stand-in
 * replies arrive on it); login() goes from the launcher through the login screen to the home
 * screen with MOBILE; pickDestination picks a destination on the search screen; dispatch(event)
 * plays the drivers through the stand-in's Dispatch.do;
 * orderedBefore(events) makes a trip on the stand-in before the app's start.</li>
 * </ul>
 */
public class TaxiTestSupport {
	public static final String MOBILE = "13812345678";
	public static final String CODE = "2468";
	/** Classes whose static fields are set back before each test; add yours. */
	public static final String[] STATICS = { "common.PassengerConst", "common.Constants", "service.OrderManager",
			"service.UiManager", "http.interaction.HttpService", "utils.FeeUtil", "dao.DbManager",
			"activity.SplashActivity", "activity.LoginActivity", "activity.HomepageActivity",
			"activity.OrderActivity", "activity.CancelReasonActivity", "service.UsableCarsManager",
			"service.RefreshOrderStatusThread", "adapter.DrawAdapter" };
	private static TaxiServer server;
	private static final Map<Field, Object> initial = new LinkedHashMap<Field, Object>();
	private static final Map<Activity, ActivityController<? extends Activity>> screens = new HashMap<Activity, ActivityController<? extends Activity>>();
	private static ActivityController<? extends Activity> front;

	public static TaxiServer setUp() throws Exception {
		if (server == null) {
			server = TaxiServer.start(0);
			System.setProperty("cab.service.ip", "127.0.0.1:" + server.getPort());
			for (String name : STATICS) {
				for (Field field : Class.forName("net.dorlevik.cabpassenger." + name).getDeclaredFields()) {
					int modifiers = field.getModifiers();
					if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
						field.setAccessible(true);
						initial.put(field, field.get(null));
					}
				}
			}
		}
		server.reset();
		screens.clear();
		front = null;
		for (Map.Entry<Field, Object> entry : initial.entrySet()) {
			entry.getKey().set(null, entry.getValue());
		}
		LocationManager location = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		return server;
	}

	public static void tearDown() throws Exception {
		UsableCarsManager.quit();
		RefreshOrderStatusThread.quit();
		Field db = DbManager.class.getDeclaredField("instance");
		db.setAccessible(true);
		if (db.get(null) != null) {
			((DbManager) db.get(null)).close();
		}
		Field instance = HttpService.class.getDeclaredField("instance");
		instance.setAccessible(true);
		if (instance.get(null) != null) {
			Field executor = HttpService.class.getDeclaredField("executor");
			executor.setAccessible(true);
			ExecutorService requests = (ExecutorService) executor.get(instance.get(null));
			requests.shutdown();
			requests.awaitTermination(20, TimeUnit.SECONDS);
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, for at most 15 s. */
	public static void waitFor(String what, BooleanSupplier condition) {
		for (int i = 0; i < 750; i++) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out waiting for " + what);
	}

	/** Starts the activity that the manifest names as the launcher. */
	public static Activity startLauncher() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
		assertEquals("launcher activities", 1, found.size());
		Class<? extends Activity> type = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
		return show(type, launcher.setClassName(app, type.getName()));
	}

	/** Stops the screen in front, if it stays, and shows a new one in front. */
	private static <T extends Activity> T show(Class<T> type, Intent intent) {
		if (front != null && !front.get().isFinishing()) {
			front.pause().stop();
		}
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		screens.put(controller.get(), controller);
		front = controller;
		idle();
		return controller.get();
	}

	/** The intent that the app started last, or null; it stays pending. */
	public static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
	}

	/** Starts (as the host would) the screen that the app asked for, which must be of this type. */
	public static <T extends Activity> T next(Class<T> type) {
		waitFor(type.getSimpleName() + " started", () -> started() != null);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return show(type, intent);
	}

	/** Gives the finished child's result to the parent that started it for a result. */
	public static void returnResult(Activity child, Activity parent) {
		assertTrue("result of " + child, child.isFinishing());
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
		screens.remove(child).pause().stop().destroy();
		front = screens.get(parent);
		front.restart().resume();
		idle();
	}

	/** From the launcher through the login screen to the home screen, its start address shown. */
	public static HomepageActivity login() throws Exception {
		startLauncher();
		LoginActivity login = next(LoginActivity.class);
		((EditText) login.findViewById(R.id.login_mobile)).setText(MOBILE);
		((EditText) login.findViewById(R.id.login_code)).setText(CODE);
		login.findViewById(R.id.login_submit).performClick();
		HomepageActivity home = next(HomepageActivity.class);
		TextView title = home.findViewById(R.id.location_title);
		waitFor("start address", () -> title.getText().length() > 0);
		return home;
	}

	/** On the home screen, the destination: the row-th place found for the keyword. */
	public static void pickDestination(HomepageActivity home, String keyword, int row) {
		home.findViewById(R.id.baidumap_edit).performClick();
		TerminalActivity terminal = next(TerminalActivity.class);
		assertEquals(home.getString(R.string.terminal_end), ((TextView) terminal.findViewById(R.id.terminal_title)).getText());
		((EditText) terminal.findViewById(R.id.terminal_keyword)).setText(keyword);
		terminal.findViewById(R.id.terminal_search).performClick();
		ListView places = terminal.findViewById(R.id.terminal_list);
		waitFor("places", () -> places.getCount() > row);
		places.performItemClick(null, row, row);
		returnResult(terminal, home);
	}

	/** Plays the drivers: sends the stand-in's control request Dispatch.do with this event. */
	public static String dispatch(String event) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(
				"http://127.0.0.1:" + server.getPort() + "/AppService/Dispatch.do").openConnection();
		connection.setDoOutput(true);
		connection.getOutputStream().write(("jsonParam=" + URLEncoder.encode("{\"event\":\"" + event + "\"}", "UTF-8"))
				.getBytes("UTF-8"));
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	public static final double START_LAT = 31.3226, START_LON = 121.5178;

	/**
	 * Before the app's start, MOBILE logged in and ordered a taxi from START (WGS84, 五角场) to
	 * 人民广场, and the drivers sent these events; the credentials are saved, so the start logs in
	 * by itself.
	 */
	public static void orderedBefore(String... events) throws Exception {
		request("CustomerLogin.do", "{'mobile':'" + MOBILE + "','verifyCode':'" + CODE + "'}");
		request("CreateOrder.do", "{'mobile':'" + MOBILE + "','carType':1,'tip':0,'orderLat':" + START_LAT + ",'orderLon':"
				+ START_LON + ",'destLat':31.2400,'destLon':121.4800,'orderAddrName':'五角场','destAddrName':'人民广场'}");
		for (String event : events) {
			dispatch(event);
		}
		PassengerInfo saved = new PassengerInfo();
		saved.mobile = MOBILE;
		saved.verifyCode = CODE;
		DbManager.getInstance().savePassengerInfo(saved);
	}

	/** Sends a request (its JSON may quote with ') to the stand-in as the app does; the reply. */
	public static String request(String name, String json) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(
				"http://127.0.0.1:" + server.getPort() + "/AppService/" + name).openConnection();
		connection.setDoOutput(true);
		connection.getOutputStream().write(("jsonParam=" + URLEncoder.encode(json.replace('\'', '"'), "UTF-8"))
				.getBytes("UTF-8"));
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	/** What the screen shows: the text of each view shown, a hint in brackets, one a line. */
	public static String screenText(Activity activity) {
		List<String> lines = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), lines);
		return String.join("\n", lines);
	}

	private static void collect(View view, List<String> lines) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			if (text.getText().length() > 0) {
				lines.add(text.getText().toString());
			} else if (text.getHint() != null) {
				lines.add("[" + text.getHint() + "]");
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), lines);
			}
		}
	}
}
