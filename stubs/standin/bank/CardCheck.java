/*
 * Part of the bank gateway stand-in (see BankGateway): the card check against the member,
 * memberAccReqMsg on VALIDATECARDINFO (109), msgreq memberno ("" or a member's number), name,
 * accountno, idno, mobile, cardtype [, idType, cvn2, expired for a credit card]
 * (LzBankPayActivity; the add-card forms).
 *
 * retcode, in this order: 0002 a field missing; 0012 no known BIN; 0014 a credit card without
 * cvn2 and expired; 0003 memberno is no member; 0017 name or ID other than the member's; 0018 the
 * card is bound to a member; 0016 the ID is certified for another member; else 0000. The texts of
 * 0018 and 0016 are the ones the screens compare.
 */
package standin.bank;

import com.google.gson.JsonObject;

class CardCheck implements BankHandler {

	@Override
	public JsonObject handle(BankRequest request) {
		BankData data = request.data;
		String name = request.get("name");
		String accountno = request.get("accountno");
		String idno = request.get("idno");
		String[] error = null;
		BankData.Bin bin = data.bin(accountno);
		BankData.Member member = data.member(request.get("memberno"));
		BankData.Member idOwner = data.memberByIdNo(idno);
		if (name.isEmpty() || accountno.isEmpty() || idno.isEmpty() || request.get("mobile").isEmpty()) {
			error = new String[] { "0002", "请填写完整的持卡人信息" };
		} else if (bin == null) {
			error = new String[] { "0012", "无法识别该卡号，请核对后重新输入" };
		} else if ("1".equals(bin.cardtype) && (request.get("cvn2").isEmpty() || request.get("expired").isEmpty())) {
			error = new String[] { "0014", "请输入信用卡的有效期和CVN2" };
		} else if (!request.get("memberno").isEmpty() && member == null) {
			error = new String[] { "0003", "会员不存在" };
		} else if (member != null && (member.name != null && !member.name.equals(name)
				|| member.idNo != null && !member.idNo.equalsIgnoreCase(idno))) {
			error = new String[] { "0017", "持卡人信息与会员的实名信息不符" };
		} else if (data.cardOwner(accountno) != null) {
			error = new String[] { "0018", "该卡已经被绑定了,请核对后在发起此操作!" };
		} else if (idOwner != null && idOwner != member) {
			error = new String[] { "0016", "该身份证信息已经被实名认证了,请核对您的身份证信息!" };
		}
		return request.reply(error != null ? BankRequest.msgrsp(error[0], error[1]) : BankRequest.msgrsp("0000", "验证成功"));
	}
}
