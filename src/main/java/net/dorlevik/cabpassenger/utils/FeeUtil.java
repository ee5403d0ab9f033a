/*
 * Estimates a fare from the per-car-type fee strategies held by OrderManager, and pushes a car
 * type's tip limits into OrderManager before asking UiManager to refresh its tip controls. The
 * strategy list is read afresh on every call, so results follow whatever list OrderManager holds
 * at that moment. A null list gives a 0 fare and leaves the tip settings untouched. Night rates
 * are chosen per call by comparing the device clock with the strategy's day window.
 */
package net.dorlevik.cabpassenger.utils;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.List;

import net.dorlevik.cabpassenger.service.OrderManager;
import net.dorlevik.cabpassenger.service.UiManager;
import net.dorlevik.cabpassenger.vo.FeeStrategy;

public class FeeUtil {

	private static FeeUtil instance;

	/**
	 * Creates the instance on the first call and returns that same object afterwards.
	 */
	public static FeeUtil getInstance() {
		if (instance == null) {
			instance = new FeeUtil();
		}
		return instance;
	}

	/**
	 * Returns the estimated fare for carType as a whole number, or 0 if no strategy matches. If
	 * several strategies match, the last one wins because cost is reassigned each time. Before the
	 * strategies arrive (a recovered order) it is 0.
	 */
	public int getEstimatePrice(int carType, double distance) {
		// 按车型计算预估价格（四舍五入取整）
		List<FeeStrategy> feeStrategies = OrderManager.getInstance()
				.getFeeStrategies();
		int cost = 0;
		if (feeStrategies == null) {
			return cost;
		}
		for (FeeStrategy strategy : feeStrategies) {
			if (strategy.getCarType() == carType) {
				double basePrice = strategy.getStartPrice();
				double unitPrice = strategy.getUnitPrice();
				double emptyExCost = strategy.getEmptyExCost();
				// All three rates switch together, so a night estimate never mixes a day start
				// price with night per-unit prices.
				if (isNight(strategy)) {
					basePrice = strategy.getNightStartPrice();
					unitPrice = strategy.getNightUnitPrice();
					emptyExCost = strategy.getNightEmptyExCost();
				}
				// Beyond the empty mile each extra unit costs unitPrice plus emptyExCost; e.g.
				// startMile 3, emptyMile 15, unitPrice 2, basePrice 10, emptyExCost 1 and distance
				// 20 give 12*2 + 10 + 5*3 = 49.
				if (distance > strategy.getEmptyMile()) {
					cost = new BigDecimal(
									(strategy.getEmptyMile() - strategy.getStartMile())
											* unitPrice
											+ basePrice
											+ (unitPrice + emptyExCost)
											* (distance - strategy.getEmptyMile()))
							.setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
				} else {
					if (distance <= strategy.getStartMile()) {
						cost = new BigDecimal(basePrice).setScale(0,
								BigDecimal.ROUND_HALF_UP).intValue();
					} else {
						// Between the start and empty miles only the distance past startMile is
						// charged, so distance 5 with the numbers above gives 2*2 + 10 = 14.
						cost = new BigDecimal(
								(distance - strategy.getStartMile()) * unitPrice
										+ basePrice).setScale(0,
								BigDecimal.ROUND_HALF_UP).intValue();
					}
				}
				// The compound assignment casts back to int, so any fraction of the retainer fee
				// is dropped after it is added to the rounded fare.
				cost += strategy.getRetainerFee();
				cost += OrderManager.getInstance().getReward();
			}
		}
		return cost;
	}

	public void getRetainerFee(int carType) {
		List<FeeStrategy> feeStrategies = OrderManager.getInstance()
				.getFeeStrategies();
		if (feeStrategies != null) {
			for (FeeStrategy candidate : feeStrategies) {
				if (candidate.getCarType() == carType) {

				}
			}
		}

	}

	public void setTipParameters(int carType) {
		List<FeeStrategy> feeStrategies = OrderManager.getInstance()
				.getFeeStrategies();
		if (feeStrategies != null) {
			for (FeeStrategy strategy : feeStrategies) {
				if (strategy.getCarType() == carType) {
					OrderManager.getInstance().setMaxTip(
							strategy.getTipMax());
					OrderManager.getInstance().setDefaultTip(
							strategy.getTipDefault());
					// A step of 0 or less leaves OrderManager's earlier step in place.
					if (strategy.getTipStep() > 0) {
						OrderManager.getInstance().setStepTip(
								strategy.getTipStep());
					}
					// Runs once per matching strategy, after the new values are stored, so the UI
					// reads the updated limits.
					UiManager.getInstance().initTipParamerers();
				}
			}
		}
	}

	private boolean isNight(FeeStrategy feeStrategy) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());
		// 当天已过的分钟数，不在 [timeMin, timeMax] 内即视为夜间
		int nowValue = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
		int min = feeStrategy.getTimeMin();
		int max = feeStrategy.getTimeMax();
		// Both bounds count as day: with timeMin 360 and timeMax 1320, 22:00 (1320) is day and
		// 22:01 (1321) is night.
		return (nowValue >= min && nowValue <= max) ? false : true;

	}

}
