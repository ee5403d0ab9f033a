package net.dorlevik.cabpassenger.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import net.dorlevik.cabpassenger.R;
import net.dorlevik.cabpassenger.common.ActName;
import net.dorlevik.cabpassenger.service.UiManager;
import net.dorlevik.cabpassenger.utils.H5Util;

/**
 * My trips (from the drawer): the server's page of the customer's orders. An order's link in it
 * (not http, e.g. "xx://ShowOrderDetail?orderId=..") opens the server's page of that order.
 */
public class HistoryOrderActivity extends BaseActivity {
	@ViewInject(R.id.history_web)
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history_order);
		ViewUtils.inject(this);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith("http")) {
					return false;
				}
				view.loadUrl(H5Util.getOrderDetailUrl(url));
				return true;
			}
		});
		webView.loadUrl(H5Util.getOrderListUrl());
	}

	@Override
	protected void onResume() {
		super.onResume();
		UiManager.getInstance().setCurActivityName(ActName.HISTORY);
	}
}
