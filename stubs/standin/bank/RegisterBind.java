/*
 * Part of the bank gateway stand-in (see BankGateway): register and bind, memberBindReqMsg on
 * MEMBERREGSANDBIND (101), sent by PayCheckNoteActivity for a member code 9997 (or 9100/9200/9300
 * when not logged in): msgreq phoneNo, plateTransNo, paypass (PassGuard ciphertext under keyId, or
 * empty), msgCode, seqid, seqToken, uuid, payType, pointService, pwdtype.
 *
 * With the SMS code that SendCode sent (seqid, seqToken, msgCode): the member with phoneNo (a new
 * one when none) takes the card holder's name and ID where it has none and the pay password when
 * one is sent; the card is bound to it unless bound already; the order is paid (status "1").
 * retcode 0001 no order; 0311 the order is paid already; 0007 wrong or used SMS code; 0005 the
 * pay password does not decrypt; else 0000.
 */
package standin.bank;

import com.google.gson.JsonObject;

class RegisterBind implements BankHandler {

	@Override
	public JsonObject handle(BankRequest request) {
		BankData data = request.data;
		BankData.Order order = data.order(request.get("plateTransNo"));
		if (order == null) {
			return request.reply(BankRequest.msgrsp("0001", "订单不存在"));
		}
		if ("1".equals(order.status)) {
			return request.reply(BankRequest.msgrsp("0311", "订单已支付"));
		}
		String payPassword = null;
		if (!request.get("paypass").isEmpty()) {
			payPassword = data.decryptPassword(request.get("keyId"), request.get("paypass"));
			if (payPassword == null) {
				return request.reply(BankRequest.msgrsp("0005", "支付密码设置失败，请重新设置"));
			}
		}
		BankData.SmsCode code = data.useSmsCode(request.get("seqid"), request.get("seqToken"), request.get("msgCode"));
		if (code == null) {
			return request.reply(BankRequest.msgrsp("0007", "短信验证码错误或已失效"));
		}
		BankData.Member member = data.memberByPhone(request.get("phoneNo"));
		if (member == null) {
			member = data.addMember(request.get("phoneNo"), code.name, code.idCard, null, payPassword);
		}
		if (member.name == null) {
			member.name = code.name;
			member.idNo = code.idCard;
		}
		if (payPassword != null) {
			member.payPassword = payPassword;
		}
		if (data.cardOwner(code.cardNo) == null) {
			BankData.Bin bin = data.bin(code.cardNo);
			data.addCard(member, code.cardNo, bin.bankName, bin.cardName, bin.cardtype, bin.acctype, code.phone);
		}
		order.status = "1";
		return request.reply(BankRequest.msgrsp("0000", "注册绑卡成功，支付成功"));
	}
}
