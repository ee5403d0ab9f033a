/*
 * Checks, outside any pay flow, the screens the flows end in. The tests cover the agreement URL
 * fetched, cached and loaded in its page, the result screen reporting to the callback and closing
 * the desk, and the single progress dialog that DownLoadDialog shares.
 */
package com.mirolio.pay;

import static com.mirolio.pay.PayTestSupport.click;
import static com.mirolio.pay.PayTestSupport.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.mirolio.pay.activity.PayCashierDeskActivity;
import com.mirolio.pay.activity.PayFinishActivity;
import com.mirolio.pay.activity.popup.PopupWebAddBankCardActivity;
import com.mirolio.pay.common.Common;
import com.mirolio.pay.util.ClientHttpRequest;
import com.mirolio.pay.util.DownLoadDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The agreement page and the result screen, which the pay flows end in. */
@RunWith(RobolectricTestRunner.class)
public class PayScreensTest {
	@Rule
	public PayTestSupport pay = new PayTestSupport();

	@Test
	public void agreementUrlIsFetchedCachedAndShownOnItsPage() {
		// entry sets the key, the iv and the pay URL, so the request can go out without a desk.
		pay.entry("P1", "13800138000", "");
		Activity host = pay.host();
		final List<Message> messages = new ArrayList<Message>();
		// The message is copied with Message.obtain because the looper recycles the original once
		// handleMessage returns.
		ClientHttpRequest.getUrlHttp(host, "12", new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				messages.add(Message.obtain(msg));
			}
		});
		// waitFor idles the looper so the handler runs. It fails after about 10 s.
		assertTrue(PayTestSupport.waitFor(() -> !messages.isEmpty()));

		// Asking for "12" gives a bundle keyed "url_12".
		assertEquals(16, messages.get(0).what);
		String url = ((Bundle) messages.get(0).obj).getString("url_12");
		// Example: a pay URL ending in /common becomes the same URL ending in
		// /pages/agreement-12.html.
		assertEquals(pay.bank.getPayUrl().replace("/common", "/pages/agreement-12.html"), url);
		assertEquals(url, host.getSharedPreferences(Common.SP_DATA_URLNAME, Activity.MODE_PRIVATE)
				.getString("url_12", null));
		// The page is given the same bundle and loads the URL from it.
		PopupWebAddBankCardActivity page = Robolectric.buildActivity(PopupWebAddBankCardActivity.class,
				new Intent().putExtras((Bundle) messages.get(0).obj)).setup().get();
		assertEquals(url, shadowOf((WebView) view(page, "WebView")).getLastLoadedUrl());
	}

	@Test
	public void resultScreenReportsTheResultAndClosesThePayScreens() {
		pay.bank.data().addOrder("P2", "23.50", "T20240009", "打车费");
		// The desk is opened only so that there is a pay screen to close.
		PayCashierDeskActivity desk = pay.openDesk(pay.host(), "P2", "13900000000", "");
		// isSuc "1" makes the result screen show its success layout.
		Intent result = new Intent().putExtra("isSuc", "1").putExtra("totalFee", "23.50")
				.putExtra("outTradeNo", "T20240009").putExtra("paymsg", "支付成功");
		PayFinishActivity finish = Robolectric.buildActivity(PayFinishActivity.class, result).setup().get();
		assertEquals(View.VISIBLE, view(finish, "self_pay_result_suc_linlay").getVisibility());
		assertEquals("23.50元", ((TextView) view(finish, "pay_finish_price")).getText().toString());

		click(finish, "self_pay_go_main_btn");

		assertEquals(Arrays.asList("success"), pay.results);
		assertTrue(finish.isFinishing());
		// The go-main button finishes both the result screen and the earlier desk.
		assertTrue(desk.isFinishing());
	}

	@Test
	public void aSecondProgressDialogReplacesTheFirstSoOneDismissClosesThem() {
		Activity host = pay.host();
		DownLoadDialog.showMyProgressDialog(host, "百合易付");
		DownLoadDialog.showMyProgressDialog(host, "百合易付");
		// ShadowDialog lists every dialog shown, and none of them may still be showing after one
		// dismiss.
		DownLoadDialog.dismissProgressDialog();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog.isShowing());
		}
	}
}
