/*
 * Part of the bank gateway stand-in (see BankGateway): one request as the pay SDK sent it, and the
 * helpers that build a reply.
 */
package standin.bank;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class BankRequest {
	/** The interface number from the URL. */
	public final int number;
	/** The envelope's only key, e.g. "memberBindReqMsg". */
	public final String serviceName;
	public final JsonObject head;
	public final JsonObject req;
	/** http://host:port of this gateway as the app reached it, for URLs in replies. */
	public final String baseUrl;
	public final BankData data;

	BankRequest(int number, JsonObject envelope, String baseUrl, BankData data) {
		this.number = number;
		this.serviceName = envelope.keySet().iterator().next();
		JsonObject message = envelope.getAsJsonObject(serviceName);
		this.head = message.has("msghead") ? message.getAsJsonObject("msghead") : new JsonObject();
		this.req = message.has("msgreq") ? message.getAsJsonObject("msgreq") : new JsonObject();
		this.baseUrl = baseUrl;
		this.data = data;
	}

	/** A msgreq field as text; "" when it is absent or null. */
	public String get(String field) {
		JsonElement value = req.get(field);
		return value == null || value.isJsonNull() ? "" : value.getAsString();
	}

	/** A new msgrsp holding retcode and retshow. */
	public static JsonObject msgrsp(String retcode, String retshow) {
		JsonObject msgrsp = new JsonObject();
		msgrsp.addProperty("retcode", retcode);
		msgrsp.addProperty("retshow", retshow);
		return msgrsp;
	}

	/** {"<serviceName with ReqMsg turned into RspMsg>": {"msgrsp": msgrsp}} */
	public JsonObject reply(JsonObject msgrsp) {
		JsonObject body = new JsonObject();
		body.add("msgrsp", msgrsp);
		JsonObject reply = new JsonObject();
		reply.add(serviceName.replace("ReqMsg", "RspMsg"), body);
		return reply;
	}
}
