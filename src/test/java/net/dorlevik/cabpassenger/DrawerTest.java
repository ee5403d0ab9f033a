/*
 * Robolectric tests of the home screen's left drawer. Each test logs in through TaxiTestSupport,
 * taps the administrator button to open the drawer, then clicks rows by position and checks the
 * toast, dialog, activity or web page each row leads to. Rows are reached by index (0 is the
 * header, 1 the trips row, 2 to 4 the rest), so reordering the drawer's rows breaks these tests.
 * The trips test first seeds orders on the server over plain HTTP. It then fetches the page the
 * WebView last loaded over a connection of its own.
 */
package net.dorlevik.cabpassenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dorlevik.cabpassenger.activity.AboutActivity;
import net.dorlevik.cabpassenger.activity.HistoryOrderActivity;
import net.dorlevik.cabpassenger.activity.HomepageActivity;
import net.dorlevik.cabpassenger.activity.PersonalInformationActivity;
import net.dorlevik.cabpassenger.common.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The drawer's rows: personal information, my trips (web pages), share, scan, about. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
	/**
	 * Set anew in setUp for every test; the drawer is looked up only after the tap that opens it.
	 */
	private HomepageActivity home;
	private ListView drawer;

	@Before
	public void setUp() throws Exception {
		// Runs before login, which depends on what setUp prepares.
		TaxiTestSupport.setUp();
		home = TaxiTestSupport.login();
		// Opens the drawer; every row click in the tests relies on this tap having happened.
		home.findViewById(R.id.baidumap_administrator).performClick();
		drawer = home.findViewById(R.id.left_drawer);
	}

	@After
	public void tearDown() throws Exception {
		// Undoes what TaxiTestSupport.setUp prepared, so each test starts from the same state.
		TaxiTestSupport.tearDown();
	}

	@Test
	public void rowsShowTheCustomerShareScanAndAbout() {
		// With no trips yet, row 2 answers with the mytrip_no toast instead of opening a screen.
		drawer.getChildAt(2).performClick();
		assertEquals(home.getString(R.string.mytrip_no), ShadowToast.getTextOfLatestToast());

		// Row 3 shows a dialog whose QR image must match the scan_image drawable pixel for pixel
		// (Bitmap.sameAs); the dialog is dismissed before the next row is clicked.
		drawer.getChildAt(3).performClick();
		ImageView qr = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.qr_code_image);
		assertTrue(((BitmapDrawable) qr.getDrawable()).getBitmap()
				.sameAs(BitmapFactory.decodeResource(home.getResources(), R.drawable.scan_image)));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// The about screen must show the app name and about_version formatted with 1.0 on
		// consecutive lines, joined by a newline.
		drawer.getChildAt(4).performClick();
		AboutActivity about = TaxiTestSupport.next(AboutActivity.class);
		assertTrue(TaxiTestSupport.screenText(about).contains(home.getString(R.string.app_name) + "\n"
				+ home.getString(R.string.about_version, "1.0")));
		// Returns to the home screen before the header checks.
		about.onBackPressed();

		// The customer of TaxiTestSupport.MOBILE is 乘客5678, a woman (the stand-in's rule).
		View header = drawer.getChildAt(0);
		assertEquals("乘客5678", ((TextView) header.findViewById(R.id.personal_name)).getText().toString());
		// The phone is expected with its middle four digits replaced by asterisks.
		assertEquals("138****5678", ((TextView) header.findViewById(R.id.personal_phone)).getText().toString());
		header.findViewById(R.id.personal_itemLayout).performClick();
		PersonalInformationActivity personal = TaxiTestSupport.next(PersonalInformationActivity.class);
		String shown = TaxiTestSupport.screenText(personal);
		assertTrue(shown, shown.contains("乘客5678") && shown.contains("138****5678"));
		// The picture is read from the view's background, not from an ImageView drawable.
		BitmapDrawable picture = (BitmapDrawable) personal.findViewById(R.id.personal_info_image).getBackground();
		assertTrue(picture.getBitmap().sameAs(BitmapFactory.decodeResource(home.getResources(), R.drawable.head_women)));
	}

	@Test
	public void myTripsLoadsTheCustomersOrdersAndAnOrdersDetail() throws Exception {
		// Format arguments in order: mobile, start name, destination name; every seeded order uses
		// car type 1.
		String order = "{\"mobile\":\"%s\",\"carType\":1,\"orderAddrName\":\"%s\",\"destAddrName\":\"%s\"}";
		request("CreateOrder.do", String.format(order, TaxiTestSupport.MOBILE, "火车站", "机场"));
		// The first order created gets id 00000001 and is cancelled here, so the second order is
		// 00000002, the id the detail page must show.
		request("CancelOrder.do", "{\"orderId\":\"00000001\"}");
		// The angle brackets in this start name check that the pages escape HTML (they must appear
		// as &lt;1&gt;).
		request("CreateOrder.do", String.format(order, TaxiTestSupport.MOBILE, "家<1>", "公司"));
		// A second mobile logs in before it orders; its order must not show in this customer's
		// list.
		request("CustomerLogin.do", "{\"mobile\":\"13900000001\",\"verifyCode\":\"1\"}");
		request("CreateOrder.do", String.format(order, "13900000001", "别人家", "别处"));

		drawer.getChildAt(1).performClick();
		HistoryOrderActivity trips = TaxiTestSupport.next(HistoryOrderActivity.class);
		WebView web = trips.findViewById(R.id.history_web);
		// The list must hold both of this customer's orders with their status text and escaped
		// names, and none of the other mobile's.
		String list = page(shadowOf(web).getLastLoadedUrl());
		assertTrue(list, list.contains("家&lt;1&gt; → 公司（等待接单）") && list.contains("火车站 → 机场（已取消）"));
		assertFalse(list, list.contains("别人家"));

		// Following the newest order's link, as the WebView asks its client.
		Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(list);
		assertTrue(link.find());
		WebViewClient client = shadowOf(web).getWebViewClient();
		// Returning true means the client handled the link itself, loading it into the WebView;
		// the next line reads that new address back.
		assertTrue(client.shouldOverrideUrlLoading(web, link.group(1)));
		String detail = page(shadowOf(web).getLastLoadedUrl());
		assertTrue(detail, detail.contains("00000002") && detail.contains("家&lt;1&gt;") && detail.contains("出租车"));
	}

	/** A request to the taxi stand-in, as another device of the customer would send it. */
	private static void request(String name, String json) throws Exception {
		// Setting doOutput makes this a POST, with the URL-encoded JSON in a single form field
		// named jsonParam.
		HttpURLConnection connection = (HttpURLConnection) new URL(Constants.SERVICE_URL + name).openConnection();
		connection.setDoOutput(true);
		connection.getOutputStream().write(("jsonParam=" + URLEncoder.encode(json, "UTF-8")).getBytes("UTF-8"));
		try (InputStream in = connection.getInputStream()) {
			// A reply without errCode 0 fails here, so a refused seeding step stops the test at
			// once rather than at a later assertion.
			assertTrue(new String(in.readAllBytes(), "UTF-8").contains("\"errCode\":0"));
		}
	}

	/** The page at this address, fetched as a browser does (quoting what an address may not hold). */
	private static String page(String address) throws Exception {
		URL url = new URL(address);
		// The multi-argument URI constructor percent-quotes characters an address may not hold,
		// such as spaces or angle brackets; user info and the fragment are dropped.
		URL quoted = new URI(url.getProtocol(), null, url.getHost(), url.getPort(), url.getPath(), url.getQuery(), null).toURL();
		HttpURLConnection connection = (HttpURLConnection) quoted.openConnection();
		assertEquals(200, connection.getResponseCode());
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}
}
