/*
 * Stand-in for the taxi AppService, the server at Constants.SERVICE_URL (http://HOST/AppService/).
 * It keeps customers and orders in memory and answers each request of the app from the request:
 * a POST (or GET) whose form parameter jsonParam holds the request as JSON; the reply is JSON with
 * errCode (0 = ok) and errMsg. Points are WGS84. The empty cars are spread over the map, one in
 * each cell of 0.002 x 0.002 degrees at a place and of a type made from the cell, so a place
 * always has the same cars around it.
 * It also plays the drivers: Dispatch.do {"orderId": "...", "event": "..."} moves an order on
 * with one of the events in EVENTS (without orderId: the last order). While a car comes, each
 * tracking brings it 200 m nearer; with the passenger it drives 500 m a tracking towards the
 * destination, and the fee is that of the metres driven.
 * GetEpayPrePayId.do registers the fare with the bank gateway at the setting standin.bank.url
 * (e.g. http://127.0.0.1:8090; none by default: the id is then made here and no bank knows it).
 * The stand-in runs alone with: java -cp ... standin.taxi.TaxiServer [port] (port 48080 when
 * none is given).
 */
package standin.taxi;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class TaxiServer {
	// The order status codes, as the app's enums.OrderStatus has them.
	public static final int WAITINGCARS = 2, NOCAR_FOUND = 4, DISPATCHED = 8, CANCELLING = 12,
			CANCEL_CONFIRMED = 14, FREEED = 16, CUSTOMER_GOTON = 20, PAYING = 24, COMPLATED = 28;
	private static final double CELL = 0.002;

	/** A request that cannot be answered: errCode and errMsg of the reply. */
	static class Reject extends Exception {
		final int code;

		Reject(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	interface Action {
		JsonObject answer(JsonObject request, String host) throws Reject;
	}

	/** The drivers' side: how an event moves an order on. */
	interface Event {
		void apply(Order order) throws Reject;
	}

	static class Customer {
		String mobile;
		String nickName;
		int gender;
		double homeLat, homeLon, compLat, compLon;
	}

	static class Car {
		String carNo;
		int carType;
		double lat, lon;
	}

	static class Order {
		String orderId;
		String mobile;
		int orderStatus;
		int carType;
		int tip;
		long orderTime;
		double orderLat, orderLon, destLat, destLon;
		String pickupPlace, destPlace;
		int polls;
		int searchRadius;
		int reason;
		Car car;
		String driverNo;
		double payment;
		int payType;
		int evaluation;
		double driven;
	}

	private final HttpServer server;
	private final Map<String, Action> actions = new HashMap<String, Action>();
	private final Map<String, Event> events = new LinkedHashMap<String, Event>();
	private final Map<String, Customer> customers = new HashMap<String, Customer>();
	private final Map<String, Order> orders = new LinkedHashMap<String, Order>();
	private final List<String> requests = new ArrayList<String>();
	private int nextOrderId = 1;

	private TaxiServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/AppService/", this::exchange);
		server.createContext("/AppService/Show", this::page);
		actions.put("CustomerLogin.do", this::customerLogin);
		actions.put("GetFeeStrategies.do", this::getFeeStrategies);
		actions.put("GetUsableCars.do", this::getUsableCars);
		actions.put("CreateOrder.do", this::createOrder);
		actions.put("GetOrderTracking.do", this::getOrderTracking);
		actions.put("CancelOrder.do", this::cancelOrder);
		actions.put("PaySuccess.do", this::paySuccess);
		actions.put("GetEpayPrePayId.do", this::getEpayPrePayId);
		actions.put("EvaluateOrder.do", this::evaluateOrder);
		actions.put("Dispatch.do", this::dispatch);
		events.put("carFound", this::carFound);
		events.put("noCar", order -> moveFrom(order, WAITINGCARS, NOCAR_FOUND));
		events.put("onBoard", order -> {
			moveFrom(order, DISPATCHED, CUSTOMER_GOTON);
			drive(order.car, order.orderLat, order.orderLon, Double.MAX_VALUE);
		});
		events.put("arrived", order -> {
			moveFrom(order, CUSTOMER_GOTON, PAYING);
			order.driven += drive(order.car, order.destLat, order.destLon, Double.MAX_VALUE);
		});
	}

	/** Starts a server on 127.0.0.1; port 0 takes a free port. */
	public static TaxiServer start(int port) throws IOException {
		TaxiServer taxiServer = new TaxiServer(port);
		taxiServer.server.start();
		return taxiServer;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Forgets every customer, order and request. */
	public synchronized void reset() {
		customers.clear();
		orders.clear();
		requests.clear();
		nextOrderId = 1;
	}

	/** What the stand-in keeps of the last order (status, reason, payment, evaluation, ...). */
	public synchronized JsonObject lastOrder() {
		return new Gson().toJsonTree(new ArrayList<Order>(orders.values()).get(orders.size() - 1)).getAsJsonObject();
	}

	/** The names of the requests received (e.g. "CustomerLogin.do"), oldest first. */
	public synchronized List<String> requests() {
		return new ArrayList<String>(requests);
	}

	public static void main(String[] args) throws IOException {
		TaxiServer taxiServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 48080);
		System.out.println("Taxi stand-in: http://127.0.0.1:" + taxiServer.getPort() + "/AppService/");
	}

	// ---- the web pages of my trips (GET NAME.do?jsonParam=<json>, as H5Util makes them) ----

	private static final String[] CAR_TYPES = { "", "出租车", "舒适型", "商务型", "豪华型" };

	/**
	 * ShowCustomerOrders.do {"mobile"}: the customer's orders, newest first, each a link
	 * "cabpassenger://ShowOrderDetail?orderId=..." that the app turns into the address of
	 * ShowOrderDetail.do {"orderId"}: the order's details.
	 */
	private void page(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/AppService/".length());
		JsonObject request = jsonParam(exchange.getRequestURI().getRawQuery());
		StringBuilder html = new StringBuilder();
		int status = 200;
		synchronized (this) {
			requests.add(name);
			Order detail = orders.get(text(request, "orderId"));
			if (name.equals("ShowCustomerOrders.do")) {
				List<Order> mine = new ArrayList<Order>();
				for (Order order : orders.values()) {
					if (order.mobile.equals(text(request, "mobile"))) {
						mine.add(0, order);
					}
				}
				html.append(mine.isEmpty() ? "<p>暂无行程</p>" : "<ul>");
				for (Order order : mine) {
					html.append("<li><a href=\"cabpassenger://ShowOrderDetail?orderId=").append(order.orderId)
							.append("\">").append(String.format("%tF %<tR ", order.orderTime))
							.append(escape(order.pickupPlace + " → " + order.destPlace)).append("（")
							.append(statusName(order)).append("）</a></li>");
				}
				html.append(mine.isEmpty() ? "" : "</ul>");
			} else if (name.equals("ShowOrderDetail.do") && detail != null) {
				String[] rows = { "订单号", detail.orderId, "下单时间", String.format("%tF %<tR", detail.orderTime),
						"状态", statusName(detail), "车型", CAR_TYPES[detail.carType], "上车地点", detail.pickupPlace,
						"目的地", detail.destPlace, "车牌", detail.car == null ? "" : detail.car.carNo, "司机",
						detail.driverNo, "小费", detail.tip + " 元", "支付", detail.payment + " 元", "评价",
						detail.evaluation == 0 ? "" : detail.evaluation + " 星" };
				html.append("<table>");
				for (int i = 0; i < rows.length; i += 2) {
					html.append("<tr><th>").append(rows[i]).append("</th><td>").append(escape(rows[i + 1]))
							.append("</td></tr>");
				}
				html.append("</table>");
			} else {
				status = 404;
				html.append("<p>订单不存在</p>");
			}
		}
		byte[] bytes = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>我的行程</title></head><body>"
				+ html + "</body></html>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static String statusName(Order order) {
		switch (order.orderStatus) {
		case WAITINGCARS: return "等待接单";
		case NOCAR_FOUND: return "无车接单";
		case DISPATCHED: return "司机已接单";
		case CANCELLING: return "取消中";
		case CANCEL_CONFIRMED: case FREEED: return "已取消";
		case CUSTOMER_GOTON: return "行程中";
		case PAYING: return "待支付";
		case COMPLATED: return "已完成";
		default: return String.valueOf(order.orderStatus);
		}
	}

	private static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private void exchange(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/AppService/".length());
		String form = exchange.getRequestURI().getRawQuery();
		String body = read(exchange.getRequestBody());
		if (body.length() > 0) {
			form = body;
		}
		JsonObject reply;
		int status = 200;
		synchronized (this) {
			requests.add(name);
			Action action = actions.get(name);
			if (action == null) {
				status = 404;
				reply = error(404, "no such request: " + name);
			} else {
				try {
					reply = action.answer(jsonParam(form), exchange.getRequestHeaders().getFirst("Host"));
					reply.addProperty("errCode", 0);
				} catch (Reject reject) {
					reply = error(reject.code, reject.getMessage());
				} catch (RuntimeException e) {
					reply = error(99, "bad request: " + e);
				}
			}
		}
		byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toString("UTF-8");
	}

	private static JsonObject jsonParam(String form) {
		if (form != null) {
			for (String pair : form.split("&")) {
				if (pair.startsWith("jsonParam=")) {
					String json = URLDecoder.decode(pair.substring("jsonParam=".length()), StandardCharsets.UTF_8);
					return JsonParser.parseString(json).getAsJsonObject();
				}
			}
		}
		return new JsonObject();
	}

	private static JsonObject error(int code, String message) {
		JsonObject reply = new JsonObject();
		reply.addProperty("errCode", code);
		reply.addProperty("errMsg", message);
		return reply;
	}

	private static String text(JsonObject request, String key) {
		JsonElement value = request.get(key);
		return value == null || value.isJsonNull() ? "" : value.getAsString().trim();
	}

	private static double number(JsonObject request, String key) {
		JsonElement value = request.get(key);
		return value == null || value.isJsonNull() ? 0 : value.getAsDouble();
	}

	// ---- requests of the app ----

	private JsonObject customerLogin(JsonObject request, String host) throws Reject {
		String mobile = text(request, "mobile");
		if (!mobile.matches("1\\d{10}")) {
			throw new Reject(1, "手机号码格式不正确");
		}
		if (text(request, "verifyCode").isEmpty()) {
			throw new Reject(2, "验证码不能为空");
		}
		Customer customer = customers.get(mobile);
		if (customer == null) {
			customer = newCustomer(mobile);
			customers.put(mobile, customer);
		}
		JsonObject reply = new JsonObject();
		Gson gson = new Gson();
		JsonObject info = gson.toJsonTree(customer).getAsJsonObject();
		info.remove("mobile");
		reply.add("customerInfo", info);
		Order live = liveOrder(mobile);
		if (live != null) {
			JsonObject order = new JsonObject();
			order.addProperty("orderId", live.orderId);
			order.addProperty("orderStatus", live.orderStatus);
			order.addProperty("carType", live.carType);
			order.addProperty("orderLat", live.orderLat);
			order.addProperty("orderLon", live.orderLon);
			order.addProperty("destLat", live.destLat);
			order.addProperty("destLon", live.destLon);
			order.addProperty("pickupPlace", live.pickupPlace);
			order.addProperty("destPlace", live.destPlace);
			order.addProperty("serviceCost", live.tip);
			reply.add("currentOrder", order);
			addCarAndDriver(reply, live);
		}
		reply.addProperty("alpNotifyUrl", "http://" + host + "/AppService/AliPayResult.do");
		return reply;
	}

	/**
	 * A new customer: name and gender from the mobile number, home and company 2 to 4 km from
	 * the centre (setting standin.centre, "lat,lon" WGS84) in directions made from the number.
	 */
	private static Customer newCustomer(String mobile) {
		String[] centre = System.getProperty("standin.centre", "31.3226,121.5178").split(",");
		double lat = Double.parseDouble(centre[0].trim());
		double lon = Double.parseDouble(centre[1].trim());
		Random random = new Random(Long.parseLong(mobile));
		Customer customer = new Customer();
		customer.mobile = mobile;
		customer.nickName = "乘客" + mobile.substring(7);
		customer.gender = (mobile.charAt(10) - '0') % 2 == 1 ? 1 : 2;
		double[] home = offset(lat, lon, 2000 + random.nextInt(2000), random.nextInt(360));
		double[] company = offset(lat, lon, 2000 + random.nextInt(2000), random.nextInt(360));
		customer.homeLat = home[0];
		customer.homeLon = home[1];
		customer.compLat = company[0];
		customer.compLon = company[1];
		return customer;
	}

	private JsonObject getFeeStrategies(JsonObject request, String host) {
		JsonArray strategies = new JsonArray();
		// carType, start price (day/night), price per km (day/night), retainer fee
		double[][] tariffs = { { 1, 14, 18, 2.5, 3.1, 0 }, { 2, 15, 19, 2.8, 3.4, 2 }, { 3, 20, 24, 3.5, 4.2, 3 },
				{ 4, 30, 36, 5, 6, 5 } };
		for (double[] tariff : tariffs) {
			JsonObject strategy = new JsonObject();
			strategy.addProperty("carType", (int) tariff[0]);
			strategy.addProperty("startPrice", tariff[1]);
			strategy.addProperty("nightStartPrice", tariff[2]);
			strategy.addProperty("startMile", 3);
			strategy.addProperty("unitPrice", tariff[3]);
			strategy.addProperty("nightUnitPrice", tariff[4]);
			strategy.addProperty("timePrice", 0.5);
			strategy.addProperty("lowSpeed", 12);
			strategy.addProperty("freeWait", 5);
			strategy.addProperty("startWait", 0);
			strategy.addProperty("feeMile", 0);
			strategy.addProperty("emptyMile", 10);
			strategy.addProperty("emptyExCost", 1.2);
			strategy.addProperty("nightEmptyExCost", 1.5);
			strategy.addProperty("timeMin", 360);
			strategy.addProperty("timeMax", 1380);
			strategy.addProperty("timeExtraCost", 0);
			strategy.addProperty("retainerFee", tariff[5]);
			strategy.addProperty("tipMax", 20);
			strategy.addProperty("tipDefault", 0);
			strategy.addProperty("tipStep", 5);
			strategies.add(strategy);
		}
		JsonObject reply = new JsonObject();
		reply.add("feeStrategies", strategies);
		return reply;
	}

	private JsonObject getUsableCars(JsonObject request, String host) {
		double radius = number(request, "radius");
		JsonArray cars = new JsonArray();
		for (Car car : freeCars(number(request, "lat"), number(request, "lon"), radius > 0 ? radius : 500, 0)) {
			cars.add(new Gson().toJsonTree(car));
		}
		JsonObject reply = new JsonObject();
		reply.add("cars", cars);
		return reply;
	}

	private JsonObject createOrder(JsonObject request, String host) throws Reject {
		String mobile = text(request, "mobile");
		if (!customers.containsKey(mobile)) {
			throw new Reject(3, "请先登录");
		}
		if (liveOrder(mobile) != null) {
			throw new Reject(4, "您有进行中的订单");
		}
		int carType = (int) number(request, "carType");
		if (carType < 1 || carType > 4) {
			throw new Reject(5, "车型不正确");
		}
		Order order = new Order();
		order.orderId = String.format("%08d", nextOrderId++);
		order.mobile = mobile;
		order.orderStatus = WAITINGCARS;
		order.carType = carType;
		order.tip = (int) number(request, "tip");
		order.orderTime = (long) number(request, "orderTime");
		order.orderLat = number(request, "orderLat");
		order.orderLon = number(request, "orderLon");
		order.destLat = number(request, "destLat");
		order.destLon = number(request, "destLon");
		order.pickupPlace = text(request, "orderAddrName");
		order.destPlace = text(request, "destAddrName");
		orders.put(order.orderId, order);
		JsonObject reply = new JsonObject();
		reply.addProperty("orderId", order.orderId);
		reply.addProperty("orderStatus", order.orderStatus);
		return reply;
	}

	/** While searching, each tracking widens the search by 500 m, up to 3000 m. */
	private JsonObject getOrderTracking(JsonObject request, String host) throws Reject {
		Order order = order(text(request, "orderId"));
		JsonObject reply = new JsonObject();
		JsonObject status = new JsonObject();
		status.addProperty("orderStatus", order.orderStatus);
		reply.add("orderStatus", status);
		if (order.orderStatus == WAITINGCARS) {
			order.polls++;
			order.searchRadius = Math.min(3000, 500 * order.polls);
			JsonObject dispatch = new JsonObject();
			dispatch.addProperty("carsFound",
					freeCars(order.orderLat, order.orderLon, order.searchRadius, order.carType).size());
			dispatch.addProperty("searchRadius", order.searchRadius);
			reply.add("dispatchInfo", dispatch);
		} else if (order.orderStatus == DISPATCHED) {
			drive(order.car, order.orderLat, order.orderLon, 200);
		} else if (order.orderStatus == CUSTOMER_GOTON) {
			order.driven += drive(order.car, order.destLat, order.destLon, 500);
		}
		if (order.orderStatus == CUSTOMER_GOTON || order.orderStatus == PAYING || order.orderStatus == COMPLATED) {
			reply.add("feeInfo", feeInfo(order));
		}
		addCarAndDriver(reply, order);
		return reply;
	}

	/**
	 * The fee of the metres driven with the passenger by the strategy of the order's car type (as
	 * GetFeeStrategies.do sends it; day or night by the time now), rounded to the yuan as the
	 * app's estimate is, plus the retainer fee and the tip. feeStatus: 0 running, 1 to pay, 2 paid.
	 */
	private JsonObject feeInfo(Order order) {
		JsonObject strategy = null;
		for (JsonElement each : getFeeStrategies(null, null).getAsJsonArray("feeStrategies")) {
			if (each.getAsJsonObject().get("carType").getAsInt() == order.carType) {
				strategy = each.getAsJsonObject();
			}
		}
		Calendar now = Calendar.getInstance();
		int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		boolean night = minute < number(strategy, "timeMin") || minute > number(strategy, "timeMax");
		double startPrice = number(strategy, night ? "nightStartPrice" : "startPrice");
		double unitPrice = number(strategy, night ? "nightUnitPrice" : "unitPrice");
		double km = order.driven / 1000;
		double fare = startPrice + Math.max(0, km - number(strategy, "startMile")) * unitPrice
				+ Math.max(0, km - number(strategy, "emptyMile")) * number(strategy, night ? "nightEmptyExCost" : "emptyExCost");
		JsonObject fee = new JsonObject();
		fee.addProperty("amount", Math.round(fare) + number(strategy, "retainerFee") + order.tip);
		fee.addProperty("feeStatus", order.orderStatus == CUSTOMER_GOTON ? 0 : order.orderStatus == PAYING ? 1 : 2);
		fee.addProperty("startPrice", startPrice);
		fee.addProperty("feeMile", Math.round(km * 10) / 10.0);
		// minutes, at 30 km/h
		fee.addProperty("feeTime", Math.round(order.driven / 500));
		fee.addProperty("unitPrice", unitPrice);
		fee.addProperty("startWait", number(strategy, "startWait"));
		fee.addProperty("freeWait", number(strategy, "freeWait"));
		fee.addProperty("lowSpeed", (int) number(strategy, "lowSpeed"));
		fee.addProperty("night", night ? 1 : 0);
		fee.addProperty("dirverAccount", order.driverNo);
		return fee;
	}

	private JsonObject cancelOrder(JsonObject request, String host) throws Reject {
		Order order = order(text(request, "orderId"));
		if (order.orderStatus != WAITINGCARS && order.orderStatus != DISPATCHED) {
			throw new Reject(6, "当前状态不能取消订单");
		}
		order.orderStatus = CANCEL_CONFIRMED;
		order.reason = (int) number(request, "reason");
		return new JsonObject();
	}

	private JsonObject paySuccess(JsonObject request, String host) throws Reject {
		Order order = order(text(request, "orderId"));
		moveFrom(order, PAYING, COMPLATED);
		order.payment = number(request, "payment");
		order.payType = (int) number(request, "payType");
		return new JsonObject();
	}

	/**
	 * The id the pay SDK pays under: with standin.bank.url set, the fare is registered with the
	 * bank gateway (POST /merchant/order) and its platTransNo is the id.
	 */
	private JsonObject getEpayPrePayId(JsonObject request, String host) throws Reject {
		Order order = order(text(request, "orderId"));
		if (order.orderStatus != PAYING) {
			throw new Reject(12, "订单不是待支付状态");
		}
		String prePayId = "E" + order.orderId;
		String bank = System.getProperty("standin.bank.url", "");
		if (!bank.isEmpty()) {
			JsonObject payOrder = new JsonObject();
			payOrder.addProperty("totalFee", String.format(Locale.ROOT, "%.2f", feeInfo(order).get("amount").getAsDouble()));
			payOrder.addProperty("outTradeNo", order.orderId);
			payOrder.addProperty("body", "车费 " + order.pickupPlace + " - " + order.destPlace);
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(bank + "/merchant/order").openConnection();
				connection.setDoOutput(true);
				connection.getOutputStream().write(payOrder.toString().getBytes(StandardCharsets.UTF_8));
				prePayId = JsonParser.parseString(read(connection.getInputStream())).getAsJsonObject()
						.get("platTransNo").getAsString();
			} catch (IOException e) {
				throw new Reject(13, "支付网关不可用: " + e.getMessage());
			}
		}
		JsonObject reply = new JsonObject();
		reply.addProperty("prePayId", prePayId);
		return reply;
	}

	private JsonObject evaluateOrder(JsonObject request, String host) throws Reject {
		Order order = order(text(request, "orderId"));
		if (order.orderStatus != COMPLATED) {
			throw new Reject(7, "订单未完成");
		}
		order.evaluation = (int) number(request, "evaluation");
		return new JsonObject();
	}

	// ---- the drivers' side ----

	private JsonObject dispatch(JsonObject request, String host) throws Reject {
		String orderId = text(request, "orderId");
		if (orderId.isEmpty() && !orders.isEmpty()) {
			orderId = new ArrayList<String>(orders.keySet()).get(orders.size() - 1);
		}
		Order order = order(orderId);
		Event event = events.get(text(request, "event"));
		if (event == null) {
			throw new Reject(8, "events: " + events.keySet());
		}
		event.apply(order);
		JsonObject reply = new JsonObject();
		reply.addProperty("orderId", order.orderId);
		reply.addProperty("orderStatus", order.orderStatus);
		return reply;
	}

	/** The nearest free car of the order's type within 5 km takes the order. */
	private void carFound(Order order) throws Reject {
		if (order.orderStatus != WAITINGCARS) {
			throw new Reject(9, "order " + order.orderId + " is not searching");
		}
		Car nearest = null;
		for (Car car : freeCars(order.orderLat, order.orderLon, 5000, order.carType)) {
			if (nearest == null || distance(car.lat, car.lon, order.orderLat, order.orderLon)
					< distance(nearest.lat, nearest.lon, order.orderLat, order.orderLon)) {
				nearest = car;
			}
		}
		if (nearest == null) {
			throw new Reject(10, "no free car near order " + order.orderId);
		}
		order.car = nearest;
		order.driverNo = "D" + nearest.carNo.substring(2);
		order.orderStatus = DISPATCHED;
	}

	private static void moveFrom(Order order, int from, int to) throws Reject {
		if (order.orderStatus != from) {
			throw new Reject(9, "order " + order.orderId + " has status " + order.orderStatus + ", not " + from);
		}
		order.orderStatus = to;
	}

	// ---- helpers ----

	/** Drives the car at most metres straight towards a point; returns the metres driven. */
	private static double drive(Car car, double lat, double lon, double metres) {
		double left = distance(car.lat, car.lon, lat, lon);
		double part = left <= metres ? 1 : metres / left;
		car.lat += (lat - car.lat) * part;
		car.lon += (lon - car.lon) * part;
		return Math.min(left, metres);
	}

	private Order order(String orderId) throws Reject {
		Order order = orders.get(orderId);
		if (order == null) {
			throw new Reject(11, "订单不存在");
		}
		return order;
	}

	private static boolean live(Order order) {
		return order.orderStatus == WAITINGCARS || order.orderStatus == DISPATCHED
				|| order.orderStatus == CUSTOMER_GOTON || order.orderStatus == PAYING;
	}

	private Order liveOrder(String mobile) {
		Order found = null;
		for (Order order : orders.values()) {
			if (order.mobile.equals(mobile) && live(order)) {
				found = order;
			}
		}
		return found;
	}

	private static void addCarAndDriver(JsonObject reply, Order order) {
		if (order.car != null) {
			reply.add("carInfo", new Gson().toJsonTree(order.car));
			JsonObject driver = new JsonObject();
			driver.addProperty("driverNo", order.driverNo);
			reply.add("driverInfo", driver);
		}
	}

	/** The cars within radius metres of a point that no live order holds; carType 0 for any. */
	private List<Car> freeCars(double lat, double lon, double radius, int carType) {
		List<Car> cars = new ArrayList<Car>();
		double dLat = radius / 111320 + CELL;
		double dLon = radius / (111320 * Math.cos(Math.toRadians(lat))) + CELL;
		for (long i = (long) Math.floor((lat - dLat) / CELL); i <= (long) Math.floor((lat + dLat) / CELL); i++) {
			for (long j = (long) Math.floor((lon - dLon) / CELL); j <= (long) Math.floor((lon + dLon) / CELL); j++) {
				Car car = carOfCell(i, j);
				if ((carType == 0 || car.carType == carType) && distance(lat, lon, car.lat, car.lon) <= radius
						&& !busy(car)) {
					cars.add(car);
				}
			}
		}
		return cars;
	}

	private boolean busy(Car car) {
		for (Order order : orders.values()) {
			if (order.car != null && order.car.carNo.equals(car.carNo) && live(order)) {
				return true;
			}
		}
		return false;
	}

	/** Half of the cars are taxis (type 1), the others of the types 2 to 4. */
	private static Car carOfCell(long i, long j) {
		Random random = new Random(i * 73856093L ^ j * 19349663L);
		Car car = new Car();
		car.lat = (i + random.nextDouble()) * CELL;
		car.lon = (j + random.nextDouble()) * CELL;
		car.carType = random.nextBoolean() ? 1 : 2 + random.nextInt(3);
		car.carNo = "沪" + (char) ('A' + random.nextInt(26)) + String.format("%05d", random.nextInt(100000));
		return car;
	}

	private static double[] offset(double lat, double lon, double metres, double bearingDegrees) {
		double bearing = Math.toRadians(bearingDegrees);
		return new double[] { lat + metres * Math.cos(bearing) / 111320,
				lon + metres * Math.sin(bearing) / (111320 * Math.cos(Math.toRadians(lat))) };
	}

	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * 6378137 * Math.asin(Math.min(1, Math.sqrt(h)));
	}
}
