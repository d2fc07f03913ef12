/*
 * Converts between Date and text with a new SimpleDateFormat in Locale.US on each call, so callers
 * share no formatter and the digits do not follow the device language. Both parsing methods go
 * through parse, which is strict.
 */
package com.fendenia.calendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers: "yyyy-MM-dd" for dates sent to the server, "yyyy-MM-dd HH:mm:ss" for the
 * calendar table's TIMESTAMP column. Text that does not parse gives null.
 */
public class DateUtils {
	private static final String DATE_FORMAT = "yyyy-MM-dd";
	private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public static Calendar getCalendarInstance() {
		return Calendar.getInstance();
	}

	public static String getDateString(Date date) {
		return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
	}

	public static Date getDate(String text) {
		return parse(DATE_FORMAT, text);
	}

	public static boolean sameDate(Calendar first, Calendar second) {
		// Compares only year and day of year, each in its own Calendar's time zone; the time of
		// day is not read.
		return first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
				&& first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
	}

	public static String getTimestamp(Date date) {
		return new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.US).format(date);
	}

	public static Date getTimestamp(String text) {
		return parse(TIMESTAMP_FORMAT, text);
	}

	private static Date parse(String format, String text) {
		// A null text gives null without reaching the parser.
		if (text == null) {
			return null;
		}
		SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
		// Strict parsing rejects out-of-range fields such as day 32 instead of rolling them into
		// the next month.
		parser.setLenient(false);
		try {
			return parser.parse(text);
		} catch (ParseException e) {
			return null;
		}
	}
}
