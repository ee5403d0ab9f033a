/*
 * Does money arithmetic by passing each double through its decimal string form, so values add up
 * as they are written.
 */
package com.mirolio.pay.util;

import java.math.BigDecimal;

/**
 * 精确的加减乘除运算（金额、积分），用BigDecimal计算，舍入为四舍五入。
 */
public class Arith {
	// 默认除法运算精度
	private static final int DEF_DIV_SCALE = 10;

	public static double add(double v1, double v2) {
		// Example: add(0.1, 0.2) gives 0.3, where plain double addition gives 0.30000000000000004.
		return decimal(v1).add(decimal(v2)).doubleValue();
	}

	public static double sub(double v1, double v2) {
		return decimal(v1).subtract(decimal(v2)).doubleValue();
	}

	public static double mul(double v1, double v2) {
		return decimal(v1).multiply(decimal(v2)).doubleValue();
	}

	public static double div(double v1, double v2) {
		return div(v1, v2, DEF_DIV_SCALE);
	}

	/** scale为小数点后保留的位数 */
	public static double div(double v1, double v2, int scale) {
		// A zero divisor makes BigDecimal throw ArithmeticException.
		return decimal(v1).divide(decimal(v2), scale, BigDecimal.ROUND_HALF_UP)
				.doubleValue();
	}

	public static double round(double v, int scale) {
		// Example: rounding 2.345 to 2 places gives 2.35, because the digits come from the string
		// "2.345" rather than from the binary value.
		return decimal(v).setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	private static BigDecimal decimal(double v) {
		return new BigDecimal(Double.toString(v));
	}
}
