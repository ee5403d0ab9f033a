/*
 * Part of the bank gateway stand-in (see BankGateway): unionPointReqMsg on POINTCHARGE (183),
 * exchanging pointsAmount of an alliance merchant's points (uncustId) into platform points at the
 * merchant's scale "a:b" (a whole number of a; a gives b): the merchant account's balance goes
 * down, the member's points up.
 *
 * retcode: 0480 no member (memberNo); 0004 the account is not authorised; 0005 not a whole
 * number of a, or below minPoint; 0006 more than the balance; 1201 above maxPoint (not
 * exchanged); 0000 exchanged.
 */
package standin.bank;

import com.google.gson.JsonObject;

import java.math.BigDecimal;

class PointCharge implements BankHandler {

	@Override
	public JsonObject handle(BankRequest request) {
		BankData.Member member = request.data.member(request.get("memberNo"));
		if (member == null) {
			return request.reply(BankRequest.msgrsp("0480", "会员不存在"));
		}
		BankData.PointsProgram program = request.data.pointsProgram(request.get("uncustId"));
		BankData.PointsAccount account = program == null || program.scale == null ? null
				: request.data.pointsAccount(member, program.custId);
		if (account == null || !account.bound) {
			return request.reply(BankRequest.msgrsp("0004", "积分账户未授权"));
		}
		String[] scale = program.scale.split(":");
		BigDecimal a = new BigDecimal(scale[0]);
		BigDecimal amount;
		try {
			amount = new BigDecimal(request.get("pointsAmount"));
		} catch (NumberFormatException e) {
			amount = BigDecimal.ZERO;
		}
		if (amount.signum() <= 0 || amount.remainder(a).signum() != 0
				|| amount.compareTo(new BigDecimal(program.minPoint)) < 0) {
			return request.reply(BankRequest.msgrsp("0005", "兑换积分数不正确"));
		}
		BigDecimal balance = new BigDecimal(account.balance);
		if (amount.compareTo(balance) > 0) {
			return request.reply(BankRequest.msgrsp("0006", "积分余额不足"));
		}
		if (amount.compareTo(new BigDecimal(program.maxPoint)) > 0) {
			return request.reply(BankRequest.msgrsp("1201", "兑换积分超过单次上限"));
		}
		account.balance = balance.subtract(amount).stripTrailingZeros().toPlainString();
		member.points = new BigDecimal(member.points).add(amount.divide(a).multiply(new BigDecimal(scale[1])))
				.stripTrailingZeros().toPlainString();
		return request.reply(BankRequest.msgrsp("0000", "兑换成功"));
	}
}
