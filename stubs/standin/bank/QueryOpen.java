/*
 * Part of the bank gateway stand-in (see BankGateway): queryOpenReqMsg on QUERYOPENTOKEN (115),
 * which PasswordKeyBoardBank sends when it comes back from the reserved-phone page: accNo,
 * memberNo. retcode 0001 when not an other-bank card of the member; else 0000 with isOpen, the
 * state of the phone change (BankData.phoneChanges; "0" when none was begun) and, for "0", phone
 * (the card's reserved phone).
 */
package standin.bank;

import com.google.gson.JsonObject;

class QueryOpen implements BankHandler {

	@Override
	public JsonObject handle(BankRequest request) {
		BankData.Card card = TokenSms.tokenCard(request);
		if (card == null) {
			return request.reply(BankRequest.msgrsp("0001", "银行卡不存在"));
		}
		String isOpen = request.data.phoneChanges.getOrDefault(card.accountno, "0");
		JsonObject msgrsp = BankRequest.msgrsp("0000", "成功");
		msgrsp.addProperty("isOpen", isOpen);
		if ("0".equals(isOpen)) {
			msgrsp.addProperty("phone", card.mobile);
		}
		return request.reply(msgrsp);
	}
}
