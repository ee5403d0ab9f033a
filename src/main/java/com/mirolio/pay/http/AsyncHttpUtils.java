/*
 * Posts a JSON body to one interface of the payment server through a single shared asynchronous
 * client.
 */
package com.mirolio.pay.http;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mirolio.pay.common.Common;

import org.apache.http.entity.StringEntity;

/**
 * 支付请求：报文(JSON文本)原样POST到支付地址，接口编号加在地址后面：
 * httpUrl + "/" + interfaceNo。所有请求都经过getHttpClient()返回的同一个客户端，
 * 所以在它上面设置的超时、重试和cancelAllRequests对每个请求都有效。
 */
public class AsyncHttpUtils {
	private static final AsyncHttpClient client = new AsyncHttpClient();
	// 支付接口地址（UserParam.httpUrl），由支付入口设置
	public static String httpUrl;

	public static AsyncHttpClient getHttpClient() {
		return client;
	}

	public static void post(Context context, String body,
			JsonHttpResponseHandler handler, int interfaceNo) {
		String url = httpUrl;
		// When no address has been set, Common.IsTestInLan picks the test constant or the
		// production one.
		if (url == null) {
			url = Common.IsTestInLan ? Common.HTTP_URL_TEST : Common.HTTP_URL_EMALLAPP;
		}
		// Example: base "host/pay" with interface 11 becomes "host/pay/11", and "host/pay/" gives
		// the same result, so the slash is not doubled.
		url = (url.endsWith("/") ? url : url + "/") + interfaceNo;
		client.post(context, url, new StringEntity(body, "UTF-8"),
				"application/json; charset=UTF-8", handler);
	}
}
