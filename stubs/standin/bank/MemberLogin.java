/*
 * Part of the bank gateway stand-in (see BankGateway): the member login, memberBindReqMsg on
 * CROSSMEMBERCHECK (117), which PopupLoginKeyBoardActivity sends with the user name (msgreq
 * phoneNo, a member's phone) and the login password (loginpass, a PassGuard ciphertext under
 * keyId).
 *
 * retcode: 0001 no order under plateTransNo; 0480 no member with that phone; 0481 the member has
 * no login password; 0002 "登录密码错误" a wrong password (the screen shows retshow and stays);
 * 0000 with the order (total_fee, out_trade_no, body, isExemptPwd "1") and the member's part of
 * the member check (MemberCheck.addMember: memberNo, balance, points, flag, isBalance, cards).
 */
package standin.bank;

import com.google.gson.JsonObject;

class MemberLogin implements BankHandler {

	@Override
	public JsonObject handle(BankRequest request) {
		BankData.Order order = request.data.order(request.get("plateTransNo"));
		if (order == null) {
			return request.reply(BankRequest.msgrsp("0001", "订单不存在"));
		}
		BankData.Member member = request.data.memberByPhone(request.get("phoneNo"));
		if (member == null) {
			return request.reply(BankRequest.msgrsp("0480", "会员不存在"));
		}
		if (member.loginPassword == null) {
			return request.reply(BankRequest.msgrsp("0481", "会员暂无登录密码"));
		}
		if (!member.loginPassword.equals(request.data.decryptPassword(request.get("keyId"), request.get("loginpass")))) {
			return request.reply(BankRequest.msgrsp("0002", "登录密码错误"));
		}
		JsonObject msgrsp = BankRequest.msgrsp("0000", "登录成功");
		msgrsp.addProperty("total_fee", order.totalFee);
		msgrsp.addProperty("out_trade_no", order.outTradeNo);
		msgrsp.addProperty("body", order.body);
		msgrsp.addProperty("isExemptPwd", "1");
		MemberCheck.addMember(msgrsp, member);
		return request.reply(msgrsp);
	}
}
