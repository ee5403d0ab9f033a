/*
 * Part of the bank gateway stand-in (see BankGateway): binding a card to a member,
 * memberAccReqMsg on ADDMEMBERACCCARD (103), sent by the add-card SMS screen
 * (PopupAddBankCardSendCodeActivity): msgreq memberno, name, accountno, idno, mobile, msgCode,
 * seqid and seqToken (of the code SendCode sent for the card), acctype, status, cardtype,
 * isquickpay, idtype.
 *
 * retcode: 0003 memberno is no member; 0007 a wrong or used SMS code, or one sent for another
 * card; 0018 the card is bound to a member; else 0000: the card (bank, kind and own or other bank
 * from its BIN, the reserved phone the code was sent to) is bound to the member, who takes the
 * holder's name and ID where it has none; the reply carries it as
 * memberAccList.memberBankInfoList {bankName, cardName, memberAccRes{...}}.
 */
package standin.bank;

import com.google.gson.JsonObject;

class AddCard implements BankHandler {

	@Override
	public JsonObject handle(BankRequest request) {
		BankData data = request.data;
		BankData.Member member = data.member(request.get("memberno"));
		if (member == null) {
			return request.reply(BankRequest.msgrsp("0003", "会员不存在"));
		}
		String accountno = request.get("accountno");
		BankData.SmsCode code = data.useSmsCode(request.get("seqid"), request.get("seqToken"), request.get("msgCode"));
		if (code == null || !code.cardNo.equals(accountno)) {
			return request.reply(BankRequest.msgrsp("0007", "短信验证码错误或已失效"));
		}
		if (data.cardOwner(accountno) != null) {
			return request.reply(BankRequest.msgrsp("0018", "该卡已经被绑定了,请核对后在发起此操作!"));
		}
		if (member.name == null) {
			member.name = code.name;
			member.idNo = code.idCard;
		}
		BankData.Bin bin = data.bin(accountno);
		BankData.Card card = data.addCard(member, accountno, bin.bankName, bin.cardName, bin.cardtype, bin.acctype,
				code.phone);
		JsonObject accList = new JsonObject();
		accList.add("memberBankInfoList", MemberCheck.bankInfo(member, card));
		JsonObject msgrsp = BankRequest.msgrsp("0000", "绑卡成功");
		msgrsp.add("memberAccList", accList);
		return request.reply(msgrsp);
	}
}
