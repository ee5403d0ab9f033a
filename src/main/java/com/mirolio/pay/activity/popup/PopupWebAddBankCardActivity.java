/*
 * Reuses WebLoginTermsActivity.show to build the page with a title and a WebView, titled 服务协议.
 */
package com.mirolio.pay.activity.popup;

import android.app.Activity;
import android.os.Bundle;

import com.mirolio.pay.activity.WebLoginTermsActivity;

/**
 * 添加银行卡的服务协议页面，地址为url_12
 */
public class PopupWebAddBankCardActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebLoginTermsActivity.show(this, "服务协议", getIntent().getExtras().getString("url_12"));
	}
}
