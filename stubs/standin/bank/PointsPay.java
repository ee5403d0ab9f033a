/*
 * Part of the bank gateway stand-in (see BankGateway, PasswordPay): the points part of a payment
 * (PasswordPay.points). unionInfo "custId=points#custId=points" names the member's accounts and the
 * points taken from each: the platform's own points (Member.points) or a bound programme's; each
 * within its balance, their sum payTotalPoint; each pays points / consumeValue yuan (2 decimals).
 */
package standin.bank;

import java.math.BigDecimal;
import java.math.RoundingMode;

class PointsPay implements PasswordPay.PointsPart {

	@Override
	public BigDecimal money(BankRequest request, BankData.Member member) {
		BigDecimal total = BigDecimal.ZERO;
		BigDecimal money = BigDecimal.ZERO;
		try {
			for (String part : request.get("unionInfo").split("#")) {
				String[] account = part.split("=");
				BankData.PointsProgram program = request.data.pointsProgram(account[0]);
				BigDecimal points = new BigDecimal(account[1]);
				if (program == null || program.scale != null || points.signum() <= 0
						|| points.compareTo(new BigDecimal(balance(request, member, program))) > 0) {
					return null;
				}
				total = total.add(points);
				money = money.add(points.divide(new BigDecimal(program.consumeValue), 2, RoundingMode.HALF_UP));
			}
			return total.compareTo(new BigDecimal(request.get("payTotalPoint"))) == 0 ? money : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	@Override
	public void take(BankRequest request, BankData.Member member) {
		for (String part : request.get("unionInfo").split("#")) {
			String[] account = part.split("=");
			String rest = new BigDecimal(balance(request, member, request.data.pointsProgram(account[0])))
					.subtract(new BigDecimal(account[1])).stripTrailingZeros().toPlainString();
			if (BankData.PLATFORM.equals(account[0])) {
				member.points = rest;
			} else {
				request.data.pointsAccount(member, account[0]).balance = rest;
			}
		}
	}

	/** The member's balance in the programme; "0" in one not bound. */
	private static String balance(BankRequest request, BankData.Member member, BankData.PointsProgram program) {
		if (BankData.PLATFORM.equals(program.custId)) {
			return member.points;
		}
		BankData.PointsAccount account = request.data.pointsAccount(member, program.custId);
		return account.bound ? account.balance : "0";
	}
}
