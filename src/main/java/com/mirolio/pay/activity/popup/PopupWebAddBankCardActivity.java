package com.mirolio.pay.activity.popup;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.mirolio.pay.activity.MResource;
import com.mirolio.pay.util.Utils;

/**
 * 添加银行卡的服务协议页面，地址为url_12
 */
public class PopupWebAddBankCardActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MResource.getIdByName(getApplicationContext(), "layout",
				"activity_web_add_bankcard"));
		Utils.addActivity(this);
		((TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id",
				"pay_web_title_tv"))).setText("服务协议");
		WebView webView = (WebView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id", "WebView"));
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getExtras().getString("url_12"));
	}
}
