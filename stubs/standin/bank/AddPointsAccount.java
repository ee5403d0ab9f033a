/*
 * Part of the bank gateway stand-in (see BankGateway): unionPointReqMsg on ADDUNIONPOINTACC (181),
 * with the SMS code that SENDPHONECODE sent (msgCode, used once): bindType "0" binds the member's
 * account in a programme to pay with, "1" authorises the member's account with an alliance
 * merchant for exchange.
 *
 * retcode: 0480 no member (memberNo); 0001 no such programme of that kind (uncustId); 0010 a wrong
 * SMS code; 7001 bound or authorised already; 0000 done.
 */
package standin.bank;

import com.google.gson.JsonObject;

class AddPointsAccount implements BankHandler {

	@Override
	public JsonObject handle(BankRequest request) {
		BankData.Member member = request.data.member(request.get("memberNo"));
		if (member == null) {
			return request.reply(BankRequest.msgrsp("0480", "会员不存在"));
		}
		String custId = request.get("uncustId");
		BankData.PointsProgram program = request.data.pointsProgram(custId);
		boolean authorise = "1".equals(request.get("bindType"));
		if (program == null || BankData.PLATFORM.equals(custId) || (program.scale != null) != authorise) {
			return request.reply(BankRequest.msgrsp("0001", "积分账户不存在"));
		}
		String key = member.memberNo + "/" + custId;
		String code = request.data.pointsSmsCodes.get(key);
		if (code == null || !code.equals(request.get("msgCode"))) {
			return request.reply(BankRequest.msgrsp("0010", "短信验证码错误"));
		}
		request.data.pointsSmsCodes.remove(key);
		BankData.PointsAccount account = request.data.pointsAccount(member, custId);
		if (account.bound) {
			return request.reply(BankRequest.msgrsp("7001", authorise ? "积分账户已授权" : "积分账户已绑定"));
		}
		account.bound = true;
		return request.reply(BankRequest.msgrsp("0000", authorise ? "授权成功" : "绑定成功"));
	}
}
