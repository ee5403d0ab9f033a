package net.dorlevik.cabpassenger.http.interaction;

import net.dorlevik.cabpassenger.http.bean.response.HttpResponse;

/**
 * One request to the taxi server: its relative URL, how its reply is decoded, and what happens on
 * success or failure. HttpService calls onSucc and onFail on the main thread.
 */
public abstract class HttpAction<T extends HttpResponse> {

	public abstract void onSucc(T response);

	public abstract void onFail(Exception cause);

	public abstract T decode(String json);

	public abstract String getUrl();
}
