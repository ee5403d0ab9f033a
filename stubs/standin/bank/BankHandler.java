/*
 * Part of the bank gateway stand-in (see BankGateway): one interface of the gateway.
 */
package standin.bank;

import com.google.gson.JsonObject;

public interface BankHandler {
	/** Builds the reply text (before encryption) from the request, usually request.reply(msgrsp). */
	JsonObject handle(BankRequest request);
}
