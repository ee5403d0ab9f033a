package com.mirolio.pay.http;

/**
 * JSON回应处理（android-async-http 1.4.8），回调在创建它的线程（主线程）上执行。
 */
public class JsonHttpResponseHandler extends com.loopj.android.http.JsonHttpResponseHandler {
}
