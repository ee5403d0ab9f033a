/*
 * Part of the bank gateway stand-in (see BankGateway): paying with a card and its SMS code, the
 * card shape of plugPayReqMsg on PAYNUMBERNO (105; see PlugPay), sent by PayCheckNoteActivity:
 * msgreq platTransNo, payType, seqToken, seqid, msgCode, notifyTag, pointService.
 *
 * The card is the one the SMS code was sent for (SendCode); the order is paid (status "1").
 * retcode 0001 no order; 0311 the order is paid already; 0007 wrong or used SMS code; else 0000.
 */
package standin.bank;

import com.google.gson.JsonObject;

class CardPay implements BankHandler {

	@Override
	public JsonObject handle(BankRequest request) {
		BankData data = request.data;
		BankData.Order order = data.order(request.get("platTransNo"));
		if (order == null) {
			return request.reply(BankRequest.msgrsp("0001", "订单不存在"));
		}
		if ("1".equals(order.status)) {
			return request.reply(BankRequest.msgrsp("0311", "订单已支付"));
		}
		if (data.useSmsCode(request.get("seqid"), request.get("seqToken"), request.get("msgCode")) == null) {
			return request.reply(BankRequest.msgrsp("0007", "短信验证码错误或已失效"));
		}
		order.status = "1";
		return request.reply(BankRequest.msgrsp("0000", "支付成功"));
	}
}
