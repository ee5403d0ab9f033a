/*
 * Part of the bank gateway stand-in (see BankGateway): plugPayReqMsg on PAYNUMBERNO (105), which
 * the SDK sends in two shapes: paying with a card and its SMS code (seqToken, seqid, msgCode; no
 * password), handled by card, and paying with the pay password (password, keyId, buyerId, payType),
 * handled by password. Each pay flow registers its handler in BankGateway.
 */
package standin.bank;

import com.google.gson.JsonObject;

class PlugPay implements BankHandler {
	static BankHandler card;
	static BankHandler password;

	@Override
	public JsonObject handle(BankRequest request) {
		BankHandler handler = request.get("password").isEmpty() ? card : password;
		return handler.handle(request);
	}
}
