/*
 * Part of the bank gateway stand-in (see BankGateway): consumeReqMsg on CONSUMETOKEN (113), the
 * pay with an other-bank (UnionPay token) card that PasswordKeyBoardBank sends: orderId, accNo,
 * txnAmt, smsCode (the code TokenSms sent), memberNo, payPassword (a PassGuard ciphertext under
 * keyId).
 *
 * retCode: 0001 no order, no member or not an other-bank card of the member; 01102 the order is
 * paid already; 0010 a wrong SMS code (the screen lets the code be fetched again); 1030 a wrong
 * pay password; 0000 paid (the order's status set to "1", the code used up).
 */
package standin.bank;

import com.google.gson.JsonObject;

class TokenConsume implements BankHandler {

	@Override
	public JsonObject handle(BankRequest request) {
		BankData.Card card = TokenSms.tokenCard(request);
		if (card == null) {
			return request.reply(TokenSms.msgrsp("0001", "订单或银行卡不存在"));
		}
		BankData.Order order = request.data.order(request.get("orderId"));
		if ("1".equals(order.status)) {
			return request.reply(TokenSms.msgrsp("01102", "订单已支付"));
		}
		String key = order.platTransNo + "/" + card.accountno;
		if (!request.get("smsCode").equals(request.data.tokenSmsCodes.get(key))) {
			return request.reply(TokenSms.msgrsp("0010", "短信校验码错误"));
		}
		BankData.Member member = request.data.member(request.get("memberNo"));
		if (member.payPassword == null || !member.payPassword
				.equals(request.data.decryptPassword(request.get("keyId"), request.get("payPassword")))) {
			return request.reply(TokenSms.msgrsp("1030", "支付密码错误"));
		}
		request.data.tokenSmsCodes.remove(key);
		order.status = "1";
		return request.reply(TokenSms.msgrsp("0000", "支付成功"));
	}
}
