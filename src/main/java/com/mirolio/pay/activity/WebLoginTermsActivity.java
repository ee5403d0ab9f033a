/*
 * Shows the binding agreement page. The show method builds the shared page with a title and a
 * WebView, and PopupWebAddBankCardActivity reuses it.
 */
package com.mirolio.pay.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.mirolio.pay.util.Utils;

/**
 * 绑定协议页面，地址为url_11
 */
public class WebLoginTermsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		show(this, "百合易付绑定协议", getIntent().getExtras().getString("url_11"));
	}

	/**
	 * 协议页面：标题和网页
	 */
	public static void show(Activity activity, String title, String url) {
		// The layout is set on the given activity, so show must run in that activity's onCreate
		// before any view lookup; it also registers the activity so Utils.exitActivity can close
		// it.
		activity.setContentView(MResource.getIdByName(activity.getApplicationContext(), "layout",
				"activity_web_add_bankcard"));
		Utils.addActivity(activity);
		((TextView) activity.findViewById(MResource.getIdByName(activity.getApplicationContext(), "id",
				"pay_web_title_tv"))).setText(title);
		WebView webView = (WebView) activity.findViewById(MResource.getIdByName(
				activity.getApplicationContext(), "id", "WebView"));
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url);
	}
}
