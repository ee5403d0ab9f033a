/*
 * Turns each request into a call to one server page and routes the answer back to the action that
 * asked. A public method builds a parameter map or takes a request bean. send turns it into JSON
 * on the caller's thread and queues the network work on a pool thread, where post sends it as a
 * form POST and the action decodes the reply. The outcome is then posted to the main thread.
 */
package net.dorlevik.cabpassenger.http.interaction;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import net.dorlevik.cabpassenger.common.Constants;
import net.dorlevik.cabpassenger.http.action.CancelOrderAction;
import net.dorlevik.cabpassenger.http.action.CreateOrderAction;
import net.dorlevik.cabpassenger.http.action.CustomerLoginAction;
import net.dorlevik.cabpassenger.http.action.EvaluateOrderAction;
import net.dorlevik.cabpassenger.http.action.GetEpayPrePayIdAction;
import net.dorlevik.cabpassenger.http.action.GetFeeStrategiesAction;
import net.dorlevik.cabpassenger.http.action.GetOrderTrackingAction;
import net.dorlevik.cabpassenger.http.action.GetUsableCarsAction;
import net.dorlevik.cabpassenger.http.action.PaySuccessAction;
import net.dorlevik.cabpassenger.http.bean.request.CreateOrderRequest;
import net.dorlevik.cabpassenger.http.bean.response.HttpResponse;

/**
 * Sends each HttpAction to Constants.SERVICE_URL + getUrl(): a POST whose form parameter jsonParam
 * holds the request as JSON (the convention of the server's pages, see H5Util). The reply is
 * decoded with the action's decode off the main thread; onSucc or onFail then runs on the main
 * thread.
 */
public class HttpService {
	/**
	 * Made lazily by getInstance; callers share this one object and its pool.
	 */
	private static HttpService instance;
	/**
	 * Bound to the main looper, so callbacks posted through it run on the UI thread, whichever
	 * thread posts them.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Cached pool: each request waiting on the network holds its own thread, and idle threads are
	 * reused. Being daemon threads, they do not keep the VM alive on their own.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "HttpService");
			thread.setDaemon(true);
			return thread;
		}
	});

	public static HttpService getInstance() {
		if (instance == null) {
			instance = new HttpService();
		}
		return instance;
	}

	public void customerLogin(String mobile, String verifyCode) {
		// LinkedHashMap keeps the order of put, so Gson writes the keys as mobile first, then
		// verifyCode.
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("mobile", mobile);
		params.put("verifyCode", verifyCode);
		send(new CustomerLoginAction(), params);
	}

	public void getFeeStrategies() {
		// An empty map serialises to {}, so the page still receives a jsonParam.
		send(new GetFeeStrategiesAction(), new LinkedHashMap<String, Object>());
	}

	public void createOrder(CreateOrderRequest request) {
		send(new CreateOrderAction(), request);
	}

	public void getOrderTracking(String orderId) {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("orderId", orderId);
		send(new GetOrderTrackingAction(), params);
	}

	public void cancelOrder(String orderId, int reason) {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("orderId", orderId);
		params.put("reason", reason);
		send(new CancelOrderAction(), params);
	}

	public void paySuccess(String orderId, double payment, int payType) {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("orderId", orderId);
		params.put("payment", payment);
		params.put("payType", payType);
		send(new PaySuccessAction(), params);
	}

	public void evaluateOrder(String orderId, String carNo, String driverNo, int evaluation) {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("orderId", orderId);
		params.put("carNo", carNo);
		params.put("driverNo", driverNo);
		params.put("evaluation", evaluation);
		send(new EvaluateOrderAction(), params);
	}

	/** The id under which the pay SDK pays the order's fare. */
	public void getEpayPrePayId(String orderId) {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("orderId", orderId);
		send(new GetEpayPrePayIdAction(), params);
	}

	/** The empty cars within radius metres of a WGS84 point. */
	public void getUsableCars(double lat, double lon, double radius) {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("lat", lat);
		params.put("lon", lon);
		params.put("radius", radius);
		send(new GetUsableCarsAction(), params);
	}

	private <T extends HttpResponse> void send(final HttpAction<T> action, Object request) {
		// Serialised before the task is queued, so later changes to the request object do not
		// reach the server.
		final String json = new Gson().toJson(request);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					final T response = action.decode(post(Constants.SERVICE_URL + action.getUrl(), json));
					// Gson returns null for an empty body. Treating that as an IOException sends
					// it to onFail instead of handing onSucc a null.
					if (response == null) {
						throw new IOException("empty reply from " + action.getUrl());
					}
					// onSucc runs later, outside the try, so an exception it throws on the main
					// thread does not turn into onFail.
					handler.post(new Runnable() {
						@Override
						public void run() {
							action.onSucc(response);
						}
					});
				} catch (final Exception e) {
					// Any failure reaches onFail on the main thread, whether it comes from the
					// connection, the HTTP status or a JSON parse error in decode.
					handler.post(new Runnable() {
						@Override
						public void run() {
							action.onFail(e);
						}
					});
				}
			}
		});
	}

	private static String post(String url, String json) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Waits up to 10 s to connect and 20 s for each read. A timeout throws an IOException,
			// which send hands to onFail.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(20000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// For example, {"orderId":"A1"} becomes jsonParam=%7B%22orderId%22%3A%22A1%22%7D,
			// URL-encoded as the form content type requires.
			byte[] body = ("jsonParam=" + URLEncoder.encode(json, "UTF-8")).getBytes("UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();
			int code = connection.getResponseCode();
			// Only 200 counts as success; any other status, other 2xx codes included, fails the
			// call before the body is read.
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " from " + url);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// read returns -1 at the end of the stream, which ends the loop. Each chunk is
			// appended, so replies longer than 4096 bytes are joined.
			for (int n; (n = in.read(buffer)) > 0;) {
				reply.write(buffer, 0, n);
			}
			in.close();
			return reply.toString("UTF-8");
		} finally {
			// Runs on success and on every exception alike, releasing the connection.
			connection.disconnect();
		}
	}
}
