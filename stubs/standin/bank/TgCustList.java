/*
 * Part of the bank gateway stand-in (see BankGateway): unionPointReqMsg on QUERYTGCUSTLIST (186),
 * the alliance merchants (BankData's points programmes with a scale): queryflag "001" those the
 * member has authorised, with the member's balance there; "000" those not authorised yet.
 * tgcustlist: UnionPoints' item fields plus exchangeFalg, scale "a:b", minPoint, maxPoint; an array
 * (an object when there is one).
 *
 * retcode: 0480 no member (memberNo); 0000.
 */
package standin.bank;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

class TgCustList implements BankHandler {

	@Override
	public JsonObject handle(BankRequest request) {
		BankData.Member member = request.data.member(request.get("memberNo"));
		if (member == null) {
			return request.reply(BankRequest.msgrsp("0480", "会员不存在"));
		}
		boolean authorised = "001".equals(request.get("queryflag"));
		JsonArray items = new JsonArray();
		for (BankData.PointsProgram program : request.data.pointsPrograms) {
			if (program.scale == null) {
				continue;
			}
			BankData.PointsAccount account = request.data.pointsAccount(member, program.custId);
			if (account.bound == authorised) {
				JsonObject item = UnionPoints.item(program, account.balance);
				item.addProperty("exchangeFalg", "1");
				item.addProperty("scale", program.scale);
				item.addProperty("minPoint", program.minPoint);
				item.addProperty("maxPoint", program.maxPoint);
				items.add(item);
			}
		}
		JsonObject msgrsp = BankRequest.msgrsp("0000", "查询成功");
		msgrsp.add("tgcustlist", items.size() == 1 ? items.get(0) : items);
		return request.reply(msgrsp);
	}
}
