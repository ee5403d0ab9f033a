/*
 * Part of the bank gateway stand-in (see BankGateway): the bank page's own interface
 * (OpenCard.PAGE_NUMBER, 1120), to which the page that openCardReqMsg hands out posts the new
 * reserved phone of an other-bank card: {"phoneChangeReqMsg": {"msgreq": {accNo, memberNo,
 * phone}}}. An 11-digit phone becomes the card's mobile (BankData.phoneChanges "0"), anything
 * else fails the change ("1"). retcode 0000 / 0001; the page does not read the reply.
 */
package standin.bank;

import com.google.gson.JsonObject;

class PhoneChange implements BankHandler {

	@Override
	public JsonObject handle(BankRequest request) {
		BankData.Card card = TokenSms.tokenCard(request);
		if (card == null || !"2".equals(request.data.phoneChanges.get(card.accountno))) {
			return request.reply(BankRequest.msgrsp("0001", "没有进行中的更换"));
		}
		String phone = request.get("phone");
		if (!phone.matches("1\\d{10}")) {
			request.data.phoneChanges.put(card.accountno, "1");
			return request.reply(BankRequest.msgrsp("0001", "手机号格式不正确"));
		}
		card.mobile = phone;
		request.data.phoneChanges.put(card.accountno, "0");
		return request.reply(BankRequest.msgrsp("0000", "更换成功"));
	}
}
