/*
 * Part of the bank gateway stand-in (see BankGateway): the password check, memberBindReqMsg on
 * CHECKLOGINPWD (108), which PopupCheckpwdKeyBoardActivity sends for the member of the phone
 * (msgreq phoneNo) with loginTag "1" and the login password in loginpass, or another loginTag
 * and the pay password in paypass (PassGuard ciphertexts under keyId).
 *
 * retcode: 0001 no order under plateTransNo or no member with that phone; 0005 a wrong password
 * (retshow "登录密码错误" / "支付密码错误", which the screen shows); 0000 right.
 */
package standin.bank;

import com.google.gson.JsonObject;

class PasswordCheck implements BankHandler {

	@Override
	public JsonObject handle(BankRequest request) {
		if (request.data.order(request.get("plateTransNo")) == null) {
			return request.reply(BankRequest.msgrsp("0001", "订单不存在"));
		}
		BankData.Member member = request.data.memberByPhone(request.get("phoneNo"));
		if (member == null) {
			return request.reply(BankRequest.msgrsp("0001", "会员不存在"));
		}
		boolean login = "1".equals(request.get("loginTag"));
		String password = request.data.decryptPassword(request.get("keyId"),
				request.get(login ? "loginpass" : "paypass"));
		String expected = login ? member.loginPassword : member.payPassword;
		if (expected == null || !expected.equals(password)) {
			return request.reply(BankRequest.msgrsp("0005", login ? "登录密码错误" : "支付密码错误"));
		}
		return request.reply(BankRequest.msgrsp("0000", "验证成功"));
	}
}
