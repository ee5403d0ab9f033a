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
		setContentView(MResource.getIdByName(getApplicationContext(), "layout",
				"activity_web_add_bankcard"));
		Utils.addActivity(this);
		((TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id",
				"pay_web_title_tv"))).setText("百合易付绑定协议");
		WebView webView = (WebView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id", "WebView"));
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getExtras().getString("url_11"));
	}
}
