/*
 * Shows the UnionPay opening page from server-supplied HTML. On Back it returns to
 * PasswordKeyBoardBank with the bundle it received, plus UPPayFlag set to true.
 */
package com.mirolio.pay.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.mirolio.pay.util.Utils;

/**
 * 银联开通页面（更换预留手机号、重新开通）：显示openCardRspMsg返回的html（htmlStr）。
 * 返回时带着同一个bundle和UPPayFlag回到PasswordKeyBoardBank，由它查询开通结果。
 */
public class UPPayWebDredgeActivity extends Activity {
	private Bundle bundle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MResource.getIdByName(getApplicationContext(), "layout",
				"activity_web_add_bankcard"));
		Utils.addActivity(this);
		bundle = getIntent().getExtras();
		((TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id",
				"pay_web_title_tv"))).setText("银联开通");
		WebView webView = (WebView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id", "WebView"));
		// JavaScript is enabled here, unlike in the agreement pages built by
		// WebLoginTermsActivity.show.
		webView.getSettings().setJavaScriptEnabled(true);
		// A WebChromeClient lets the page's JavaScript dialogs be shown.
		webView.setWebChromeClient(new WebChromeClient());
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// an outside browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadDataWithBaseURL(null, bundle.getString("htmlStr"), "text/html", "utf-8", null);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(this, PasswordKeyBoardBank.class);
			intent.putExtras(bundle);
			// The flag is added to the intent only; the stored bundle is not changed.
			intent.putExtra("UPPayFlag", true);
			startActivity(intent);
			// Finishing after starting the next screen takes this page off the back stack, so Back
			// there does not come back here.
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
