/*
 * Stand-in for the bank's payment gateway, the server of the pay SDK (com.mirolio.pay) at
 * UserParam.httpUrl (setting cab.pay.url). Plain JDK (com.sun.net.httpserver) and Gson, no
 * Android classes, so it also runs alone:
 *   java -cp target/classes:<gson jar> standin.bank.BankGateway [port] [key] [iv]
 *
 * Wire (as AsyncHttpUtils.post sends it):
 * - POST <pay URL>/<interface number>, e.g. http://127.0.0.1:8090/common/100; the body is the
 *   GetHeadMsg envelope {"<servicename>": {"msghead": {...}, "msgreq": {...}}} as JSON text.
 *   The numbers are those that Common.setUrlState("00") sets (the app's mode "00"), e.g.
 *   100 CHECKMEMBERANDBIND, 119 GETPASSWORDKEYSTR; 11 and 12 are ClientHttpRequest's agreement URLs.
 * - Reply: HTTP 200 with {"encryptData": Base64(AES/CBC/PKCS5Padding(reply text))}, key and iv
 *   being the UTF-8 bytes of the key and iv this gateway was started with (the app's cab.pay.key
 *   and cab.pay.iv), which is what UXUNMSGEncrypt decrypts. The reply text is
 *   {"<servicename with Req turned into Rsp>": {"msgrsp": {"retcode": ..., "retshow": ..., ...}}}.
 * - An interface number with no handler: HTTP 404 (the SDK shows its network-failure dialog).
 * - The numbers in PAGE_REPLIES are those a bank page's script posts to (from the page's own
 *   origin): their reply text goes out as it is, with Access-Control-Allow-Origin *.
 * - GET /pages/<name>: the pages the handlers point to (the agreement pages).
 * - POST /merchant/order with {"platTransNo" (optional), "totalFee", "outTradeNo", "body"}: the
 *   merchant's side registers an order to pay; the reply is {"platTransNo": "..."}, the id the
 *   app passes as UserParam.platTransNo.
 *
 * Each interface is a BankHandler in its own file, registered by number in HANDLERS below; it
 * reads the request through BankRequest and keeps its state in BankData (members, cards, orders,
 * password keys), all in memory. Requests are answered one at a time, each holding this gateway's
 * lock, so whoever holds the lock holds the replies back.
 */
package standin.bank;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class BankGateway {
	private static final Map<Integer, BankHandler> HANDLERS = new HashMap<>();
	private static final Map<String, String> PAGES = new HashMap<>();
	private static final Set<Integer> PAGE_REPLIES = new HashSet<>();

	static {
		// member check, agreement URLs, password-control keys
		HANDLERS.put(100, new MemberCheck());
		HANDLERS.put(11, new AgreementUrl());
		HANDLERS.put(12, new AgreementUrl());
		HANDLERS.put(119, new PasswordKey());
		PAGES.putAll(AgreementUrl.PAGES);
		// the own-bank card pay and the pay-password pay set PlugPay.card and PlugPay.password
		HANDLERS.put(105, new PlugPay());

		// own-bank debit card
		HANDLERS.put(149, new CardType());
		HANDLERS.put(109, new CardCheck());
		HANDLERS.put(106, new SendCode());
		HANDLERS.put(101, new RegisterBind());
		PlugPay.card = new CardPay();

		// member login, password check
		HANDLERS.put(117, new MemberLogin());
		HANDLERS.put(108, new PasswordCheck());

		// pay details, pay-way choice, other-bank card (1120: the reserved-phone page's form)
		PlugPay.password = new PasswordPay();
		HANDLERS.put(114, new TokenSms());
		HANDLERS.put(113, new TokenConsume());
		HANDLERS.put(112, new OpenCard());
		HANDLERS.put(OpenCard.PAGE_NUMBER, new PhoneChange());
		HANDLERS.put(115, new QueryOpen());

		// add a bank card (1110: the UnionPay open-and-pay page's form)
		HANDLERS.put(103, new AddCard());
		HANDLERS.put(111, new OpenAndConsume());
		HANDLERS.put(OpenAndConsume.PAGE_NUMBER, new OpenConsumePage());
		PAGE_REPLIES.add(OpenAndConsume.PAGE_NUMBER);
		HANDLERS.put(116, new TransStatus());

		// points accounts, binding and authorising them, exchange; the points part of a pay
		HANDLERS.put(182, new UnionPoints());
		HANDLERS.put(189, new CheckPhone());
		HANDLERS.put(180, new PointsSms());
		HANDLERS.put(181, new AddPointsAccount());
		HANDLERS.put(186, new TgCustList());
		HANDLERS.put(183, new PointCharge());
		PasswordPay.points = new PointsPay();
	}

	private final HttpServer server;
	private final byte[] key;
	private final byte[] iv;
	private final BankData data = new BankData();

	private BankGateway(int port, String key, String iv) throws IOException {
		this.key = key.getBytes(StandardCharsets.UTF_8);
		this.iv = iv.getBytes(StandardCharsets.UTF_8);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts on 127.0.0.1; port 0 takes a free port. */
	public static BankGateway start(int port, String key, String iv) throws IOException {
		return new BankGateway(port, key, iv);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The pay URL for the app (cab.pay.url). */
	public String getPayUrl() {
		return "http://127.0.0.1:" + getPort() + "/common";
	}

	public BankData data() {
		return data;
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/pages/")) {
				String page = PAGES.get(path.substring("/pages/".length()));
				send(exchange, page == null ? 404 : 200, page == null ? "" : page, "text/html; charset=utf-8");
				return;
			}
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if (path.equals("/merchant/order")) {
				JsonObject order = JsonParser.parseString(body).getAsJsonObject();
				String platTransNo = data.addOrder(text(order, "platTransNo"), text(order, "totalFee"),
						text(order, "outTradeNo"), text(order, "body")).platTransNo;
				JsonObject reply = new JsonObject();
				reply.addProperty("platTransNo", platTransNo);
				send(exchange, 200, reply.toString(), "application/json");
				return;
			}
			BankHandler handler = null;
			int number = -1;
			try {
				number = Integer.parseInt(path.substring(path.lastIndexOf('/') + 1));
				handler = HANDLERS.get(number);
			} catch (NumberFormatException e) {
				// not an interface number
			}
			if (handler == null) {
				send(exchange, 404, "{\"error\":\"no interface " + path + "\"}", "application/json");
				return;
			}
			BankRequest request = new BankRequest(number, JsonParser.parseString(body).getAsJsonObject(),
					"http://" + exchange.getRequestHeaders().getFirst("Host"), data);
			if (PAGE_REPLIES.contains(number)) {
				exchange.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
				send(exchange, 200, handler.handle(request).toString(), "application/json");
				return;
			}
			JsonObject wire = new JsonObject();
			wire.addProperty("encryptData", encrypt(handler.handle(request).toString()));
			send(exchange, 200, wire.toString(), "application/json");
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, "{\"error\":\"" + e + "\"}", "application/json");
		}
	}

	private String encrypt(String text) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}

	private static String text(JsonObject object, String field) {
		return object.has(field) && !object.get(field).isJsonNull() ? object.get(field).getAsString() : null;
	}

	private static void send(HttpExchange exchange, int status, String body, String type) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		BankGateway gateway = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090,
				args.length > 1 ? args[1] : "0123456789abcdef", args.length > 2 ? args[2] : "abcdef9876543210");
		System.out.println("bank gateway stand-in: " + gateway.getPayUrl());
	}
}
