package cn.alvato.carbox.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Time texts. Message times are stored as getDate() ("yyyy-MM-dd HH:mm:ss"), so they sort as
 * text; rows stored by older versions hold getDateInt() (epoch milliseconds, digits only).
 */
public class TimeRender {
	private static final String FORMAT_DATE = "yyyy-MM-dd HH:mm:ss";

	/**
	 * 当前时间 "yyyy-MM-dd HH:mm:ss"
	 */
	public static String getDate() {
		return getDate(FORMAT_DATE);
	}

	/**
	 * 当前时间, in the given pattern
	 */
	public static String getDate(String pattern) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
	}

	/**
	 * 当前时间 as epoch milliseconds
	 */
	public static String getDateInt() {
		return String.valueOf(System.currentTimeMillis());
	}

	/**
	 * Epoch milliseconds as "MM月dd HH:mm:ss"
	 */
	public static String getDateFromTime(long time) {
		return new SimpleDateFormat("MM月dd HH:mm:ss", Locale.getDefault()).format(new Date(time));
	}

	/**
	 * A stored message time shortened for a list: "HH:mm" today, "MM-dd" before.
	 */
	public static String getShortDate(String msgTime) {
		if (msgTime == null || msgTime.length() == 0) {
			return "";
		}
		Date date;
		if (msgTime.matches("\\d+")) {
			date = new Date(Long.parseLong(msgTime));
		} else {
			try {
				date = new SimpleDateFormat(FORMAT_DATE, Locale.getDefault()).parse(msgTime);
			} catch (ParseException e) {
				return msgTime;
			}
		}
		Calendar now = Calendar.getInstance();
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		if (now.get(Calendar.YEAR) == c.get(Calendar.YEAR)
				&& now.get(Calendar.DAY_OF_YEAR) == c.get(Calendar.DAY_OF_YEAR)) {
			return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
		}
		return new SimpleDateFormat("MM-dd", Locale.getDefault()).format(date);
	}
}
