package net.dorlevik.cabpassenger.utils;

public class DateUtil {

	/** The time now in milliseconds since 1970. */
	public static long getTimeLong() {
		return System.currentTimeMillis();
	}
}
