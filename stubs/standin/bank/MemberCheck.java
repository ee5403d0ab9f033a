/*
 * Part of the bank gateway stand-in (see BankGateway): the member check, memberBindReqMsg on
 * CHECKMEMBERANDBIND (100), which CheckMember sends first.
 *
 * retcode, decided from the request and BankData:
 * - 0001 "订单不存在": no order under msgreq plateTransNo (CheckMember shows it and reports "fail");
 * - 0397 (member): msgreq memberNo or bindMemberNo is a member's number;
 * - else by msgreq phoneNo: no member with that phone 0000 (tourist); a member with a pay password
 *   9200 (tourist, confirms with the pay password); with a login password only 9100 (confirms with
 *   the login password); with neither 9997 (pays with an own-bank card and sets a pay password).
 * Every other reply carries the order (total_fee, out_trade_no, body), its payserviceNo and
 * pointRate, isGroupPay "0", isExemptPwd "1", an empty license (no licence key is made), and
 * when a member was found: memberNo, memberName, idNo, phoneNo, balanceAvailable, pointAvailable,
 * flag ("0" when the member has a pay password, so a default way can be confirmed, else "1"),
 * isBalance ("1" when a card has isdefault "1", with that card's cardNo, bankName, cardName,
 * cardType and mobilePhone; else "0", the balance) and the bound cards (totalrecs and
 * memberAccList.memberBankInfoList: an object for one card, an array for more).
 */
package standin.bank;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

class MemberCheck implements BankHandler {

	@Override
	public JsonObject handle(BankRequest request) {
		BankData data = request.data;
		BankData.Order order = data.order(request.get("plateTransNo"));
		if (order == null) {
			return request.reply(BankRequest.msgrsp("0001", "订单不存在"));
		}
		String retcode;
		String retshow;
		BankData.Member member = data.member(request.get("memberNo"));
		if (member == null) {
			member = data.member(request.get("bindMemberNo"));
		}
		if (member != null) {
			retcode = "0397";
			retshow = "会员下单";
		} else {
			member = data.memberByPhone(request.get("phoneNo"));
			if (member == null) {
				retcode = "0000";
				retshow = "游客下单";
			} else if (member.payPassword != null) {
				retcode = "9200";
				retshow = "请输入支付密码";
			} else if (member.loginPassword != null) {
				retcode = "9100";
				retshow = "请输入登录密码";
			} else {
				retcode = "9997";
				retshow = "请设置支付密码";
			}
		}
		JsonObject msgrsp = BankRequest.msgrsp(retcode, retshow);
		msgrsp.addProperty("payserviceNo", order.payserviceNo);
		msgrsp.addProperty("pointRate", order.pointRate);
		msgrsp.addProperty("total_fee", order.totalFee);
		msgrsp.addProperty("out_trade_no", order.outTradeNo);
		msgrsp.addProperty("body", order.body);
		msgrsp.addProperty("isGroupPay", "0");
		msgrsp.addProperty("isExemptPwd", "1");
		msgrsp.addProperty("license", "");
		msgrsp.addProperty("retPhoneNo", member != null ? member.phone : request.get("phoneNo"));
		if (member == null) {
			return request.reply(msgrsp);
		}
		addMember(msgrsp, member);
		return request.reply(msgrsp);
	}

	/** The member's part of a memberBindRspMsg (also the member login's reply). */
	static void addMember(JsonObject msgrsp, BankData.Member member) {
		msgrsp.addProperty("memberNo", member.memberNo);
		msgrsp.addProperty("memberName", member.name);
		msgrsp.addProperty("idNo", member.idNo);
		msgrsp.addProperty("phoneNo", member.phone);
		msgrsp.addProperty("balanceAvailable", member.balance);
		msgrsp.addProperty("pointAvailable", member.points);
		msgrsp.addProperty("flag", member.payPassword != null ? "0" : "1");
		msgrsp.addProperty("isBalance", "0");
		JsonArray list = new JsonArray();
		for (BankData.Card card : member.cards) {
			if ("1".equals(card.isdefault)) {
				msgrsp.addProperty("isBalance", "1");
				msgrsp.addProperty("cardNo", card.accountno);
				msgrsp.addProperty("bankName", card.bankName);
				msgrsp.addProperty("cardName", card.cardName);
				msgrsp.addProperty("cardType", card.cardtype);
				msgrsp.addProperty("mobilePhone", card.mobile);
			}
			list.add(bankInfo(member, card));
		}
		msgrsp.addProperty("totalrecs", String.valueOf(list.size()));
		if (list.size() > 0) {
			JsonObject accList = new JsonObject();
			accList.add("memberBankInfoList", list.size() == 1 ? list.get(0) : list);
			msgrsp.add("memberAccList", accList);
		}
	}

	/** One memberBankInfoList item: {bankName, cardName, memberAccRes{...}}. */
	static JsonObject bankInfo(BankData.Member member, BankData.Card card) {
		JsonObject res = new JsonObject();
		res.addProperty("cardtype", card.cardtype);
		res.addProperty("seqid", card.seqid);
		res.addProperty("expired", card.expired);
		res.addProperty("isdefault", card.isdefault);
		res.addProperty("status", card.status);
		res.addProperty("idtype", card.idtype);
		res.addProperty("memberno", member.memberNo);
		res.addProperty("isquickpay", card.isquickpay);
		res.addProperty("openbankno", card.openbankno);
		res.addProperty("accountno", card.accountno);
		res.addProperty("cvn2", card.cvn2);
		res.addProperty("mobile", card.mobile);
		res.addProperty("bankcode", card.bankcode);
		res.addProperty("acctype", card.acctype);
		JsonObject info = new JsonObject();
		info.addProperty("bankName", card.bankName);
		info.addProperty("cardName", card.cardName);
		info.add("memberAccRes", res);
		return info;
	}
}
