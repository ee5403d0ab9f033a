/*
 * Part of the bank gateway stand-in (see BankGateway): unionPointReqMsg on QUERYUNIONPOINTS (182),
 * a member's points accounts (BankData's points programmes). isBind "001": the platform's own
 * points first (the member's points), then the programmes the member has bound; "000": the
 * programmes (not the alliance merchants) the member has not bound yet, with what the member holds
 * in them. unionpoints: items {custName, balance, feesrate, custId, custNo, logo, custType,
 * consumeValue, pointsType, simpleName}, an array (an object when there is one).
 *
 * retcode: 0480 no member (memberNo); 0000.
 */
package standin.bank;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

class UnionPoints implements BankHandler {

	@Override
	public JsonObject handle(BankRequest request) {
		BankData.Member member = request.data.member(request.get("memberNo"));
		if (member == null) {
			return request.reply(BankRequest.msgrsp("0480", "会员不存在"));
		}
		boolean bound = "001".equals(request.get("isBind"));
		JsonArray items = new JsonArray();
		for (BankData.PointsProgram program : request.data.pointsPrograms) {
			if (BankData.PLATFORM.equals(program.custId)) {
				if (bound) {
					items.add(item(program, member.points));
				}
			} else if (program.scale == null) {
				BankData.PointsAccount account = request.data.pointsAccount(member, program.custId);
				if (account.bound == bound) {
					items.add(item(program, account.balance));
				}
			}
		}
		JsonObject msgrsp = BankRequest.msgrsp("0000", "查询成功");
		msgrsp.add("unionpoints", items.size() == 1 ? items.get(0) : items);
		return request.reply(msgrsp);
	}

	/** A programme as a list item with the member's balance in it. */
	static JsonObject item(BankData.PointsProgram program, String balance) {
		JsonObject item = new JsonObject();
		item.addProperty("custName", program.custName);
		item.addProperty("balance", balance);
		item.addProperty("feesrate", "0");
		item.addProperty("custId", program.custId);
		item.addProperty("custNo", program.custId);
		item.addProperty("logo", "");
		item.addProperty("custType", BankData.PLATFORM.equals(program.custId) ? "0" : program.scale == null ? "1" : "2");
		item.addProperty("consumeValue", program.consumeValue);
		item.addProperty("pointsType", "1");
		item.addProperty("simpleName", program.simpleName);
		return item;
	}
}
