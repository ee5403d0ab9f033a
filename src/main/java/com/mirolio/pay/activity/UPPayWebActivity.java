/*
 * Shows server-supplied HTML in a WebView and reports a payment result to
 * PayCashierDeskActivity.mCallback in one of two ways. Page script can call backUrl on the
 * injected "UnionTokenPayGoBackUrl" object. Alternatively, pressing back while the WebView has
 * history posts a transaction-status query, and its "0000" reply maps transStatus to a result
 * string. Either path then calls Utils.exitActivity. bundle holds the intent extras and is the
 * input to the status query.
 */
package com.mirolio.pay.activity;

import android.app.Activity;
import android.content.Context;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.mirolio.pay.common.Common;
import com.mirolio.pay.dncryp.UXUNMSGEncrypt;
import com.loopj.android.http.AsyncHttpClient;
import com.mirolio.pay.http.AsyncHttpUtils;
import com.mirolio.pay.http.GetHeadMsg;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mirolio.pay.util.DownLoadDialog;
import com.mirolio.pay.util.Utils;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**银联无跳转*/
public class UPPayWebActivity extends Activity {
	private Bundle bundle;

	private String htmlStr;
	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MResource.getIdByName(getApplicationContext(), "layout",
				"activity_web_add_bankcard"));
		Utils.addActivity(this);
		bundle = getIntent().getExtras();
		// The page content is the "htmlStr" extra, so the intent must carry extras.
		htmlStr = bundle.getString("htmlStr");
		setviews();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(client_queryTransStatus!= null && isFinishing()){
			System.out.println("========================client_queryTransStatus退出成功！");
			client_queryTransStatus.cancelAllRequests(true);
		}
	}

	/**
	 * 设置webView加载内容
	 */
	private void setviews() {
		mWebView = (WebView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id", "WebView"));
		// With a null base URL the page is loaded against about:blank, so relative links in
		// htmlStr have no host to resolve against.
		mWebView.loadDataWithBaseURL(null, htmlStr, "text/html", "utf-8", null);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebChromeClient(new WebChromeClient());
		mWebView.setWebViewClient(new WebViewClient() {//web加载网页的内容
			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {//证书错误时中止加载
				// Any certificate error cancels the load, and the page stops rather than
				// continuing.
				handler.cancel();
			}
		});
		//网页获取的值，传给java给程序用
		mWebView.addJavascriptInterface(
				new QPJSUnionTokenPayInterface(),"UnionTokenPayGoBackUrl");
	}

	/**
	 * 监听手机按键 监听返回键
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			// The query runs only for back presses while the WebView has history. With no history
			// the press falls through to the default handling below, which finishes the activity
			// without any query.
			if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
				
				//返回时进行查询操作
				DownLoadDialog.showMyProgressDialog( UPPayWebActivity.this, "示例钱包");
				GetQueryTransStatus(getApplicationContext(),bundle);
				
				// Returning true consumes the key, so neither the activity nor the WebView
				// navigates back.
				return true;// 已处理
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * 银联无跳转开通并支付-交易状态查询
	 * 
	 * @param context
	 * @param bundle
	 */
	private void GetQueryTransStatus(Context context, Bundle bundle) {
		/* 设置头和消息内容 ， 网络请求 */
		JSONObject reqMsg = null;
		String body = "";
		reqMsg = GetHeadMsg.GetQueryTransStatusReqMsg(
				"queryTransStatusReqMsg", bundle, this);
		body = reqMsg.toString();
		// 网络请求
		try {
			client_queryTransStatus = AsyncHttpUtils.getHttpClient();
			// The settings are a 20000 ms request timeout and one retry with a 10000 ms retry
			// timeout.
			client_queryTransStatus.setTimeout(20000);
			client_queryTransStatus.setMaxRetriesAndTimeout(1, 10000);
			AsyncHttpUtils.post(context, body, QueryTransStatusHandler, Common.QUERYTRANSSTATUS);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Kept in a field so onPause can cancel the query when the activity finishes.
	 */
	private AsyncHttpClient client_queryTransStatus = null;
	/** 银联无跳转交易状态查询解析返回的网络请求 */
	JsonHttpResponseHandler QueryTransStatusHandler = new JsonHttpResponseHandler() {

		public void onStart() {
			super.onStart();
			Log.i("info", "onStart");
		};

		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			Log.i("onfailure====解析银联无跳转查询交易状态返回报文" + errorResponse, throwable.toString());
			Utils.cacelPayDialog(UPPayWebActivity.this, "连接超时,请检查您的网络。请查看订单详情!");
			DownLoadDialog.dismissProgressDialog();
		};

		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
			Log.i("info", "onFailure");
			// Both failure overloads show the same dialog and close the progress dialog.
			Utils.cacelPayDialog(UPPayWebActivity.this, "连接超时,请检查您的网络。请查看订单详情!");
			DownLoadDialog.dismissProgressDialog();
		};

		public void onFinish() {
			super.onFinish();
			System.out.println("========onFinish");
			Log.i("info", "onFinish");
		};

		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			String decryptStr = UXUNMSGEncrypt.getInstance().decrypt(response);
			Log.i("TAG", "银联无跳转查询交易状态返回报文：" + decryptStr);
			try {
				// The dismissal runs first inside the try block, before any parsing that could
				// throw.
				DownLoadDialog.dismissProgressDialog();
				JSONObject json = new JSONObject(decryptStr);
				JSONObject rspMsg = json.getJSONObject("queryTransStatusRspMsg");
				JSONObject msgrspbody = rspMsg.getJSONObject("msgrsp");

				String retcode = msgrspbody.getString("retcode");
				String retshow = msgrspbody.getString("retshow");
				if ("0000".equals(retcode)) {
					String transStatus = "";
					String result = "";
					transStatus = msgrspbody.getString("transStatus");
					// Status "0" or "4" becomes "success", "1" becomes "fail", "2" becomes
					// "cancel" and "3" becomes "bing". Any other value leaves result as "". For
					// example, transStatus "4" reports "success".
					if ("0".equals(transStatus) || "4".equals(transStatus)) {
						result = "success";
					} else if ("1".equals(transStatus)) {
						result = "fail";
					}else if ("2".equals(transStatus)) {
						result = "cancel";
					}else if ("3".equals(transStatus)) {
						result = "bing";
					}
					// The static mCallback must already be set by PayCashierDeskActivity, and the
					// result is delivered before Utils.exitActivity runs.
					PayCashierDeskActivity.mCallback.payResult(result);
					Utils.exitActivity();
				} else if ("0313".equalsIgnoreCase(retcode)) {
					Utils.promptDialog(UPPayWebActivity.this, retshow);
				} else {
					Toast.makeText(getApplicationContext(), retshow, 1000).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		};
	};

	
 /**
	 * js向安卓发送通知
	 */
	class QPJSUnionTokenPayInterface {
		@JavascriptInterface
		public void backUrl(String data) {
			// Repeated calls that Utils.isFastClick() flags are dropped, so a burst of script
			// calls reports only once.
			if (Utils.isFastClick()) {
				return;
			}
			System.out.println("=====获取银联无跳转开通并支付的交易状态获取："+data);
			PayCashierDeskActivity.mCallback.payResult(data);
			Utils.exitActivity();
		}

	}
}
