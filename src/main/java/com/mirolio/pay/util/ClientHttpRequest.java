/*
 * Fetches one agreement page address from the server and caches it in preferences. It reports back
 * through the handler on every outcome, whether the fetch worked or failed.
 */
package com.mirolio.pay.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.mirolio.pay.common.Common;
import com.mirolio.pay.dncryp.UXUNMSGEncrypt;
import com.mirolio.pay.http.AsyncHttpUtils;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 客户端配置信息：协议页面地址。key为地址编号（"11"绑定协议，"12"服务协议），也作为接口编号发送，
 * 回应clientUrlRspMsg.msgrsp.url。地址以"url_"+key存入uxUrlPreference，
 * 然后给handler发送what=16的消息，obj为Bundle（取不到地址时Bundle里没有这个键）。
 */
public class ClientHttpRequest {

	public static void getUrlHttp(final Context context, final String key, final Handler handler) {
		// Each call gets its own Bundle, and the url key is added only on retcode "0000", so an
		// empty bundle tells the receiver the fetch failed.
		final Bundle bundle = new Bundle();
		// Example: key "11" gives {"clientUrlReqMsg":{"msgreq":{"code":"11"}}}.
		String body = "{\"clientUrlReqMsg\":{\"msgreq\":{\"code\":\"" + key + "\"}}}";
		// Integer.parseInt(key) runs before the request is sent, so a non-numeric key throws to
		// the caller and neither a request nor a message follows.
		AsyncHttpUtils.post(context, body, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					// A failed decrypt gives "", which JSONObject rejects, so that case lands in
					// the catch just like a missing field.
					JSONObject msgrsp = new JSONObject(UXUNMSGEncrypt.getInstance().decrypt(response))
							.getJSONObject("clientUrlRspMsg").getJSONObject("msgrsp");
					if ("0000".equals(msgrsp.getString("retcode"))) {
						String url = msgrsp.getString("url");
						SharedPreferences sp = context.getSharedPreferences(
								Common.SP_DATA_URLNAME, Activity.MODE_PRIVATE);
						// apply writes in the background, and the bundle carries the same address,
						// so the receiver gets it without reading preferences.
						sp.edit().putString("url_" + key, url).apply();
						bundle.putString("url_" + key, url);
					}
				} catch (Exception e) {
					Log.i("info", "url_" + key + ": " + e);
				}
				// Sent after the try block, so the handler hears back even when parsing failed.
				handler.obtainMessage(16, bundle).sendToTarget();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				// Both failure overloads are overridden because the library calls one or the
				// other, depending on whether the error body parses as JSON.
				handler.obtainMessage(16, bundle).sendToTarget();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString,
					Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				handler.obtainMessage(16, bundle).sendToTarget();
			}
		}, Integer.parseInt(key));
	}
}
