/*
 * Part of the bank gateway stand-in (see BankGateway): the SMS code, quickPaySendCodeReqMsg on
 * SENDCODENO (106), in all its shapes (LzBankPayActivity, PaySetPayPwdKeyBoardActivity, the
 * resend of PayCheckNoteActivity and of the add-card screens): msgreq platTransNo, token,
 * memberNo ("", 0 or a member's number), cardtype, reqWay, idCard, phone, debitCardNo, name
 * [, operate] [, idType, cvn2, expired].
 *
 * A code is "sent" to phone: BankData keeps it with the card holder and card under a new seqid
 * and seqToken (reply 0000 with both), for the request that then pays or binds with msgCode.
 * retcode 0002 a field missing; 0012 no known BIN; 0003 memberNo is no member.
 */
package standin.bank;

import com.google.gson.JsonObject;

class SendCode implements BankHandler {

	@Override
	public JsonObject handle(BankRequest request) {
		BankData data = request.data;
		String memberNo = request.get("memberNo");
		BankData.SmsCode code = new BankData.SmsCode();
		code.name = request.get("name");
		code.idCard = request.get("idCard");
		code.phone = request.get("phone");
		code.cardNo = request.get("debitCardNo");
		if (code.name.isEmpty() || code.idCard.isEmpty() || code.phone.isEmpty() || code.cardNo.isEmpty()) {
			return request.reply(BankRequest.msgrsp("0002", "请填写完整的持卡人信息"));
		}
		if (data.bin(code.cardNo) == null) {
			return request.reply(BankRequest.msgrsp("0012", "无法识别该卡号，请核对后重新输入"));
		}
		if (!memberNo.isEmpty() && !"0".equals(memberNo) && data.member(memberNo) == null) {
			return request.reply(BankRequest.msgrsp("0003", "会员不存在"));
		}
		data.sendSmsCode(code);
		JsonObject msgrsp = BankRequest.msgrsp("0000", "短信验证码已发送");
		msgrsp.addProperty("seqid", code.seqid);
		msgrsp.addProperty("seqToken", code.seqToken);
		return request.reply(msgrsp);
	}
}
