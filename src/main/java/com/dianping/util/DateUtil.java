package com.dianping.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The server's clock: a response's Date header sets the offset from the device's clock.
 */
public class DateUtil {

	private static long offset;

	public static long currentTimeMillis() {
		return System.currentTimeMillis() + offset;
	}

	/** Takes an HTTP Date header ("EEE, dd MMM yyyy HH:mm:ss zzz"); an unreadable one is ignored. */
	public static void setHttpResponseDate(String date) {
		try {
			offset = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(date).getTime()
					- System.currentTimeMillis();
		} catch (Exception e) {
			Log.w("DateUtil", "bad date " + date);
		}
	}

	public static String format2t(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
	}

	/** Midnight at the start of the next day, by the server's clock. */
	public static long getNextDayTimeMillis() {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(currentTimeMillis());
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.DAY_OF_MONTH, 1);
		return c.getTimeInMillis();
	}
}
