package com.mirolio.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.mirolio.pay.activity.MResource;
import com.mirolio.pay.activity.PayCashierDeskActivity;
import com.mirolio.pay.common.Common;
import com.mirolio.pay.http.AsyncHttpUtils;
import com.mirolio.pay.util.CheckMember;
import com.mirolio.pay.util.DownLoadDialog;
import com.mirolio.pay.util.Utils;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.bank.BankGateway;

/**
 * Shared set-up of the pay tests, as a JUnit rule ({@code @Rule public PayTestSupport pay = new
 * PayTestSupport();}): starts the bank gateway stand-in on a free port with a test key and iv,
 * sets cab.pay.url, cab.pay.key and cab.pay.iv, records what PayCashierDeskActivity.mCallback
 * receives, and opens the cashier desk the way the app's entry does.
 */
public class PayTestSupport extends ExternalResource {
	public static final String KEY = "Key0123456789abc";
	public static final String IV = "Iv0123456789abcd";

	public BankGateway bank;
	private HttpServer errorServer;
	/** What the pay SDK reported through mCallback, in order. */
	public final List<String> results = Collections.synchronizedList(new ArrayList<String>());

	@Override
	protected void before() throws Throwable {
		bank = BankGateway.start(0, KEY, IV);
		System.setProperty("cab.pay.url", bank.getPayUrl());
		System.setProperty("cab.pay.key", KEY);
		System.setProperty("cab.pay.iv", IV);
		// Utils.isFastClick keeps the last click time in a static, which outlives the test while
		// the Robolectric clock starts again: forget it, or the first click may be dropped.
		Field lastClick = Utils.class.getDeclaredField("lastClickTime");
		lastClick.setAccessible(true);
		lastClick.setLong(null, Long.MIN_VALUE / 2);
	}

	@Override
	protected void after() {
		// a reply still under way would reach the next test's screens
		AsyncHttpUtils.getHttpClient().cancelAllRequests(true);
		bank.stop();
		if (errorServer != null) {
			errorServer.stop(0);
		}
	}

	/**
	 * Points the SDK at a server that answers the requests of these interface numbers (all, if
	 * none is given) with an HTTP 500 error page (HTML, not JSON), as a failing web server does,
	 * and hands the others on to the gateway; gatewayBack() points the SDK at the gateway again.
	 */
	public void errorPages(Integer... numbers) throws IOException {
		List<Integer> failing = Arrays.asList(numbers);
		if (errorServer != null) {
			errorServer.stop(0);
		}
		errorServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		errorServer.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			int number = Integer.parseInt(path.substring(path.lastIndexOf('/') + 1));
			int status = 500;
			byte[] page = "<html><body>500 Internal Server Error</body></html>".getBytes(StandardCharsets.UTF_8);
			if (!failing.isEmpty() && !failing.contains(number)) {
				HttpURLConnection gateway = (HttpURLConnection) new URL(bank.getPayUrl() + "/" + number).openConnection();
				gateway.setDoOutput(true);
				gateway.getOutputStream().write(exchange.getRequestBody().readAllBytes());
				status = gateway.getResponseCode();
				page = (status < 400 ? gateway.getInputStream() : gateway.getErrorStream()).readAllBytes();
			}
			exchange.sendResponseHeaders(status, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		errorServer.start();
		AsyncHttpUtils.httpUrl = "http://127.0.0.1:" + errorServer.getAddress().getPort() + "/common";
	}

	public void gatewayBack() {
		AsyncHttpUtils.httpUrl = bank.getPayUrl();
	}

	/** Whether DownLoadDialog's shared progress dialog is up. */
	public static boolean progressShowing() {
		try {
			Field field = DownLoadDialog.class.getDeclaredField("dialog");
			field.setAccessible(true);
			Dialog dialog = (Dialog) field.get(null);
			return dialog != null && dialog.isShowing();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** A plain activity standing for the app's screen in front. */
	public Activity host() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Does what the app's entry does: mode "00", no card lists of an earlier payment, key, iv and
	 * pay URL from the settings, a result callback (recording into results); returns the bundle
	 * of UserParam fields for CheckMember.
	 */
	public Bundle entry(String platTransNo, String phoneNo, String memberNo) {
		Common.setUrlState("00");
		Common.list = null;
		Common.oSSList = null;
		Common.SecretKey = System.getProperty("cab.pay.key");
		Common.iv = System.getProperty("cab.pay.iv");
		AsyncHttpUtils.httpUrl = System.getProperty("cab.pay.url");
		PayCashierDeskActivity.mCallback = new PayCashierDeskActivity.PayCallback() {
			public void payResult(String result) {
				results.add(result);
			}
		};
		Bundle bundle = new Bundle();
		bundle.putString("platTransNo", platTransNo);
		bundle.putString("phoneNo", phoneNo);
		bundle.putString("memberNo", memberNo);
		bundle.putString("bindMemberNo", "");
		bundle.putString("uuid", "");
		bundle.putString("loginTag", "11");
		bundle.putString("payTypeCode", "");
		bundle.putString("notifyTag", "");
		bundle.putString("tranchannel", "012");
		bundle.putString("bankName", "兰州银行");
		return bundle;
	}

	/**
	 * Sends the member check from host after entry(...) and waits for its answer. Returns the
	 * cashier desk it opened, or null when it opened none.
	 */
	public PayCashierDeskActivity openDesk(Activity host, String platTransNo, String phoneNo, String memberNo) {
		new CheckMember(host, entry(platTransNo, phoneNo, memberNo));
		waitFor(() -> shadowOf(host).peekNextStartedActivity() != null || !results.isEmpty());
		Intent desk = shadowOf(host).getNextStartedActivity();
		return desk == null ? null
				: Robolectric.buildActivity(PayCashierDeskActivity.class, desk).setup().get();
	}

	/** Idles the main looper until the condition holds, for real HTTP replies (at most 10 s). */
	public static boolean waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		return false;
	}

	/** The view with this id name (the SDK looks its resources up by name). */
	@SuppressWarnings("unchecked")
	public static <T extends View> T view(Activity activity, String idName) {
		return (T) activity.findViewById(MResource.getIdByName(activity, "id", idName));
	}

	/** Clicks the view a second after the last click, so Utils.isFastClick lets it through. */
	public static void click(Activity activity, String idName) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		view(activity, idName).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Clicks the view while these interfaces answer an error page; the message shows in an alert
	 * dialog with no spinner left (the test fails if not), which is then dismissed.
	 */
	public void failsWith(Activity screen, String idName, String message, Integer... numbers) throws Exception {
		errorPages(numbers);
		click(screen, idName);
		failureShown(message);
	}

	/**
	 * The message shows in an alert dialog with no spinner left (the test fails if not); dismisses
	 * it and points the SDK at the gateway again.
	 */
	public void failureShown(String message) {
		assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()));
		assertFalse(progressShowing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		dialog.dismiss();
		gatewayBack();
	}

	/** Clicks the view while the gateway holds its replies, the user leaving the screen and coming back meanwhile. */
	public void clickWhileAway(ActivityController<? extends Activity> screen, String idName) {
		synchronized (bank) {
			click(screen.get(), idName);
			screen.pause().resume();
		}
	}

	/** Opens the screen while the gateway holds its replies, the user leaving it and coming back meanwhile. */
	public <T extends Activity> ActivityController<T> openWhileAway(Class<T> cls, Intent intent) {
		ActivityController<T> screen;
		synchronized (bank) {
			screen = Robolectric.buildActivity(cls, intent).setup();
			screen.pause().resume();
		}
		return screen;
	}
}
