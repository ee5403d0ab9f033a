/*
 * Part of the bank gateway stand-in (see BankGateway): the form of the UnionPay open-and-pay page
 * (OpenAndConsume), openConsumeReqMsg on the page's own number OpenAndConsume.PAGE_NUMBER, posted
 * by the page's script: msgreq orderId, accNo, memberNo, name, idNo, phone. Its reply is plain
 * JSON that the page reads (BankGateway.PAGE_REPLIES).
 *
 * retcode: 0001 no open-and-pay begun for the order and card; 0002 a field missing or the phone
 * not 11 digits; 0017 name or ID other than the member's; 0311 the order is paid already; else
 * 0000 with result "success" (what the page hands to the app): the member takes the name and ID
 * where it has none, the card is bound to it with the reserved phone, the order is paid.
 */
package standin.bank;

import com.google.gson.JsonObject;

class OpenConsumePage implements BankHandler {

	@Override
	public JsonObject handle(BankRequest request) {
		BankData data = request.data;
		String open = request.get("orderId") + "/" + request.get("accNo");
		BankData.Member member = data.member(data.unionOpens.get(open));
		String name = request.get("name");
		String idNo = request.get("idNo");
		String[] error = null;
		if (member == null) {
			error = new String[] { "0001", "请重新发起开通" };
		} else if (name.isEmpty() || idNo.isEmpty() || !request.get("phone").matches("[0-9]{11}")) {
			error = new String[] { "0002", "请填写完整的持卡人信息" };
		} else if (member.name != null && !member.name.equals(name)
				|| member.idNo != null && !member.idNo.equalsIgnoreCase(idNo)) {
			error = new String[] { "0017", "持卡人信息与会员的实名信息不符" };
		} else if ("1".equals(data.order(request.get("orderId")).status)) {
			error = new String[] { "0311", "订单已支付" };
		}
		if (error != null) {
			return request.reply(BankRequest.msgrsp(error[0], error[1]));
		}
		if (member.name == null) {
			member.name = name;
			member.idNo = idNo;
		}
		String accNo = request.get("accNo");
		if (data.cardOwner(accNo) == null) {
			BankData.Bin bin = data.bin(accNo);
			data.addCard(member, accNo, bin.bankName, bin.cardName, bin.cardtype, bin.acctype, request.get("phone"));
		}
		data.order(request.get("orderId")).status = "1";
		data.unionOpens.remove(open);
		JsonObject msgrsp = BankRequest.msgrsp("0000", "开通并支付成功");
		msgrsp.addProperty("result", "success");
		return request.reply(msgrsp);
	}
}
