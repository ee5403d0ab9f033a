package net.dorlevik.cabpassenger.utils;

import java.math.BigDecimal;

public class StringUtil {

	/** 5.25 gives "5.3". */
	public static String keepOneDecimalPlaces(double value) {
		return new BigDecimal(value).setScale(1, BigDecimal.ROUND_HALF_UP).toString();
	}

	/** An 11-digit mobile with its middle four digits hidden (138****5678); null stays null. */
	public static String getSecretPhone(String phone) {
		if (phone == null || phone.length() != 11) {
			return phone;
		}
		return phone.substring(0, 3) + "****" + phone.substring(7);
	}
}
