/*
 * Part of the bank gateway stand-in (see BankGateway, PlugPay): plugPayReqMsg on PAYNUMBERNO
 * (105) in its pay-password shape, which PasswordKeyBoard sends: the member (buyerId) pays the
 * order (platTransNo) with the pay password (password, a PassGuard ciphertext under keyId), from
 * the card cardNo when it is given (pay service types 1 and 4), else from the balance (2, 3, 5);
 * a points part (payTotalPoint, unionInfo: types 1, 2 and 5) first takes its money's worth of the
 * order through points.
 *
 * retcode: 0001 no order; 01102 the order is paid already; 0480 no member; 1030 "支付密码错误"
 * a wrong password (the screens show it and stay); 0002 a card that isn't the member's; 3001
 * "余额不足" the balance is short; 3002 the points part can't be paid; 0000 paid (the balance is
 * debited, the order's status set to "1").
 */
package standin.bank;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;

class PasswordPay implements BankHandler {
	/** The points part of a payment; null: a payment with points is refused. */
	static PointsPart points;

	interface PointsPart {
		/** The money that the request's points (payTotalPoint, unionInfo) pay; null when they can't. */
		BigDecimal money(BankRequest request, BankData.Member member);

		/** Takes those points once the payment is made. */
		void take(BankRequest request, BankData.Member member);
	}

	@Override
	public JsonObject handle(BankRequest request) {
		BankData.Order order = request.data.order(request.get("platTransNo"));
		if (order == null) {
			return request.reply(BankRequest.msgrsp("0001", "订单不存在"));
		}
		if ("1".equals(order.status)) {
			return request.reply(BankRequest.msgrsp("01102", "订单已支付"));
		}
		BankData.Member member = request.data.member(request.get("buyerId"));
		if (member == null) {
			return request.reply(BankRequest.msgrsp("0480", "会员不存在"));
		}
		if (member.payPassword == null
				|| !member.payPassword.equals(request.data.decryptPassword(request.get("keyId"), request.get("password")))) {
			return request.reply(BankRequest.msgrsp("1030", "支付密码错误"));
		}
		BankData.Card card = null;
		if (!request.get("cardNo").isEmpty()) {
			card = card(member, request.get("cardNo"));
			if (card == null) {
				return request.reply(BankRequest.msgrsp("0002", "银行卡不存在"));
			}
		}
		BigDecimal rest = new BigDecimal(order.totalFee);
		boolean withPoints = !request.get("payTotalPoint").isEmpty();
		if (withPoints) {
			BigDecimal money = points == null ? null : points.money(request, member);
			if (money == null) {
				return request.reply(BankRequest.msgrsp("3002", "积分不足"));
			}
			rest = rest.subtract(money).max(BigDecimal.ZERO);
		}
		BigDecimal balance = new BigDecimal(member.balance);
		if (card == null && balance.compareTo(rest) < 0) {
			return request.reply(BankRequest.msgrsp("3001", "余额不足"));
		}
		if (withPoints) {
			points.take(request, member);
		}
		if (card == null) {
			member.balance = balance.subtract(rest).setScale(2, RoundingMode.HALF_UP).toPlainString();
		}
		order.status = "1";
		return request.reply(BankRequest.msgrsp("0000", "支付成功"));
	}

	/** The member's card with this number; null when it has none. */
	static BankData.Card card(BankData.Member member, String accountno) {
		for (BankData.Card card : member.cards) {
			if (card.accountno.equals(accountno)) {
				return card;
			}
		}
		return null;
	}
}
