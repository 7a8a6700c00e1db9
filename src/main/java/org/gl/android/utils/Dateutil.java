package org.gl.android.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date checks on "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd" strings.
 */
public class Dateutil {

	/**
	 * True when today is on or after date moved by days (days &lt; 0: that many days before date).
	 * An empty or unreadable date gives false.
	 */
	public static boolean before(String date, int days) {
		Date d = parse(date);
		if (d == null) {
			return false;
		}
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		c.add(Calendar.DAY_OF_MONTH, days);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return !new Date().before(c.getTime());
	}

	/**
	 * True when time is a date of today.
	 */
	public static boolean IsSameDay(String time) {
		Date d = parse(time);
		if (d == null) {
			return false;
		}
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		return day.format(d).equals(day.format(new Date()));
	}

	private static Date parse(String date) {
		if (date == null || date.trim().length() == 0) {
			return null;
		}
		String[] patterns = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" };
		for (String pattern : patterns) {
			try {
				return new SimpleDateFormat(pattern, Locale.US).parse(date.trim());
			} catch (ParseException e) {
				// try the next pattern
			}
		}
		return null;
	}
}
