/*
 * Part of the bank gateway stand-in (see BankGateway): smsReqMsg on GETSMSTOKEN (114), which
 * PasswordKeyBoardBank sends for a pay with an other-bank (UnionPay token) card: orderId (the
 * platTransNo), accNo, txnTime, txnAmt, memberNo. A new 6-digit code goes to the card's reserved
 * phone: it is kept in BankData.tokenSmsCodes under "orderId/accNo" for consumeReqMsg.
 *
 * These token replies carry retCode and retShow: 0001 no order, no member or not an other-bank
 * card of the member; 0000 sent.
 */
package standin.bank;

import com.google.gson.JsonObject;

import java.security.SecureRandom;

class TokenSms implements BankHandler {
	private static final SecureRandom RANDOM = new SecureRandom();

	@Override
	public JsonObject handle(BankRequest request) {
		BankData.Card card = tokenCard(request);
		if (card == null) {
			return request.reply(msgrsp("0001", "订单或银行卡不存在"));
		}
		String code = String.format("%06d", RANDOM.nextInt(1000000));
		request.data.tokenSmsCodes.put(request.get("orderId") + "/" + card.accountno, code);
		return request.reply(msgrsp("0000", "短信校验码已发送"));
	}

	/**
	 * The other-bank card (acctype "1") accNo of the member memberNo, for the order orderId when
	 * the request names one; null when one of them is unknown.
	 */
	static BankData.Card tokenCard(BankRequest request) {
		if (request.req.has("orderId") && request.data.order(request.get("orderId")) == null) {
			return null;
		}
		BankData.Member member = request.data.member(request.get("memberNo"));
		BankData.Card card = member == null ? null : PasswordPay.card(member, request.get("accNo"));
		return card != null && "1".equals(card.acctype) ? card : null;
	}

	/** A msgrsp with retCode and retShow. */
	static JsonObject msgrsp(String retCode, String retShow) {
		JsonObject msgrsp = new JsonObject();
		msgrsp.addProperty("retCode", retCode);
		msgrsp.addProperty("retShow", retShow);
		return msgrsp;
	}
}
