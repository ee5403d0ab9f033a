/*
 * Part of the bank gateway stand-in (see BankGateway): unionPointReqMsg on SENDPHONECODE (180), an
 * SMS code to the member's phone (phoneNo) for binding or authorising the points account uncustId;
 * kept in BankData.pointsSmsCodes under "memberNo/uncustId" (a new code replaces the last).
 *
 * retcode: 0480 no member (memberNo); 0001 no such programme; 0000 sent.
 */
package standin.bank;

import com.google.gson.JsonObject;

import java.security.SecureRandom;

class PointsSms implements BankHandler {
	private final SecureRandom random = new SecureRandom();

	@Override
	public JsonObject handle(BankRequest request) {
		BankData.Member member = request.data.member(request.get("memberNo"));
		if (member == null) {
			return request.reply(BankRequest.msgrsp("0480", "会员不存在"));
		}
		if (request.data.pointsProgram(request.get("uncustId")) == null) {
			return request.reply(BankRequest.msgrsp("0001", "积分账户不存在"));
		}
		request.data.pointsSmsCodes.put(member.memberNo + "/" + request.get("uncustId"),
				String.format("%06d", random.nextInt(1000000)));
		return request.reply(BankRequest.msgrsp("0000", "验证码已发送"));
	}
}
