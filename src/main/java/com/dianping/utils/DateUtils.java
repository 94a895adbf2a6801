/*
 * Formats a time in a named time zone and tests whether two dates fall on the same calendar day.
 */
package com.dianping.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

	/** Formats the time in the given zone, e.g. ("yyyy-MM-dd", "GMT+8"), whatever the device's zone. */
	public static String formatDate2TimeZone(long time, String format, String timeZone) {
		SimpleDateFormat f = new SimpleDateFormat(format, Locale.CHINA);
		// TimeZone.getTimeZone falls back to GMT for an unknown id.
		f.setTimeZone(TimeZone.getTimeZone(timeZone));
		return f.format(new Date(time));
	}

	public static boolean isSameDay(Date a, Date b) {
		// Days are compared in the device's default zone, so two instants on the same day there
		// may differ in another zone.
		Calendar x = Calendar.getInstance(), y = Calendar.getInstance();
		x.setTime(a);
		y.setTime(b);
		return x.get(Calendar.YEAR) == y.get(Calendar.YEAR) && x.get(Calendar.DAY_OF_YEAR) == y.get(Calendar.DAY_OF_YEAR);
	}
}
