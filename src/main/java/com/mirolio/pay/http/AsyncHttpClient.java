package com.mirolio.pay.http;

/**
 * 支付SDK的网络客户端（android-async-http 1.4.8）。实例只由AsyncHttpUtils.getHttpClient()提供。
 */
public class AsyncHttpClient extends com.loopj.android.http.AsyncHttpClient {
}
