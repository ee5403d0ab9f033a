/*
 * Part of the bank gateway stand-in (see BankGateway): the card type, cardInfoReqMsg on
 * QUERYCARDTYPE (149) with msgreq accountNo (LzBankPayActivity; the add-card number screen).
 * The card's BIN (BankData.bin) decides: 0000 with cardType "0" own-bank debit, "1" own-bank
 * credit, "2" other-bank debit, "3" other-bank credit (those two only through UnionPay); a number
 * with no known BIN, or not 16 to 19 digits, 1001.
 */
package standin.bank;

import com.google.gson.JsonObject;

class CardType implements BankHandler {

	@Override
	public JsonObject handle(BankRequest request) {
		BankData.Bin bin = request.data.bin(request.get("accountNo"));
		if (bin == null) {
			return request.reply(BankRequest.msgrsp("1001", "无法识别该卡号，请核对后重新输入"));
		}
		JsonObject msgrsp = BankRequest.msgrsp("0000", "成功");
		msgrsp.addProperty("cardType", "0".equals(bin.acctype) ? bin.cardtype : "0".equals(bin.cardtype) ? "2" : "3");
		return request.reply(msgrsp);
	}
}
