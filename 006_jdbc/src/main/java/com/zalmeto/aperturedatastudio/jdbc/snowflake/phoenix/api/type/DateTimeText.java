/*
 * Static helpers that convert SQL date, time and timestamp values to and from text and epoch
 * millis. Dates are held as whole seconds at midnight in StringUtils.TIME_ZONE, and the
 * Calendar-based methods carry the year, month and day between that zone and a caller's calendar.
 * Time parsing and the time and timestamp formatters share one static GregorianCalendar and char
 * buffer, always under the lock on that calendar, and hand the text work to ConversionErrors. The
 * append and format helpers write zero-padded fields read from a caller's calendar.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.util.BooleanStrings;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DateTimeText {
	private DateTimeText() {
	}

	/**
	 * Digits are read from positions 0-3, 5-6 and 8-9 with no check of the separators or that the
	 * characters are digits. For '0','3' at 5 and 6 the month is 3, passed to Calendar as 2.
	 * Strings shorter than ten characters throw StringIndexOutOfBoundsException.
	 */
	public static LongSeconds parseDate(String dateVal) {
		// fixed-position parse of a date in the form YYYY-MM-DD
		int y = (dateVal.charAt(0) - 0x30) * 1000 + (dateVal.charAt(1) - 0x30) * 100 +
				(dateVal.charAt(2) - 0x30) * 10 + (dateVal.charAt(3) - 0x30);
		int m = (dateVal.charAt(5) - 0x30) * 10 + (dateVal.charAt(6) - 0x30);
		int d = (dateVal.charAt(8) - 0x30) * 10 + (dateVal.charAt(9) - 0x30);
		Calendar cal = Calendar.getInstance(StringUtils.TIME_ZONE);
		// clear() zeroes the milliseconds and other leftover fields, which the six-argument set()
		// does not touch, so the result falls on a whole second and the division by 1000 is exact.
		cal.clear();
		cal.set(y, m - 1, d, 0, 0, 0); // Calendar months are zero based
		return TypeFactory.timestampOf(cal.getTimeInMillis() / 1000, 0);
	}

	// Used to convert SQL DATE values from Java - using Calendar
	public static LongSeconds dateFromMillis(long millis, Calendar tmpCalendar) {
		tmpCalendar.clear();
		tmpCalendar.setTimeInMillis(millis);
		int year = tmpCalendar.get(Calendar.YEAR);
		int month = tmpCalendar.get(Calendar.MONTH);
		int day = tmpCalendar.get(Calendar.DAY_OF_MONTH);
		Calendar writeCal = Calendar.getInstance(StringUtils.TIME_ZONE);
		writeCal.clear();
		writeCal.set(year, month, day, 0, 0, 0);
		return TypeFactory.timestampOf(writeCal.getTimeInMillis() / 1000, 0);
	}

	/**
	 * Inverse of dateFromMillis: the day is read in StringUtils.TIME_ZONE and returned as midnight
	 * in tmpCal's zone, and tmpCal is left set to that midnight.
	 */
	public static long dateToMillis(LongSeconds dateVal, Calendar tmpCal) {
		Calendar readCal = Calendar.getInstance(StringUtils.TIME_ZONE);
		readCal.clear();
		readCal.setTimeInMillis(dateVal.getSeconds() * 1000L);
		// read the date portions - same as above
		int year = readCal.get(Calendar.YEAR);
		int month = readCal.get(Calendar.MONTH);
		int day = readCal.get(Calendar.DAY_OF_MONTH);
		tmpCal.clear();
		tmpCal.set(year, month, day, 0, 0, 0);
		return tmpCal.getTimeInMillis();
	}

	/** Checked variant given external data ... */
	public static LongSeconds parseDateChecked(String strVal) throws PhoenixException {
		return ConversionErrors.parseDate(strVal);
	}

	/**
	 * Shared by parseTimestamp and both formatters; every use in this class holds the lock on
	 * calendar, since GregorianCalendar and the buffer cannot serve two threads at once.
	 */
	private static GregorianCalendar calendar = new GregorianCalendar(StringUtils.TIME_ZONE);
	private static char[] buffer = new char[30];

	// Parses a time value "HH:mm:ss[.fraction]"
	public static IntSeconds parseTimestamp(String timeVal) {
		int fraction = 0;
		int carryOnToInt = 0;
		String ts;
		if (timeVal.length() > 8) {
			ts = timeVal.substring(0, 8);
			// ok, see what is left
			String fractionText = timeVal.substring(9);
			int len = fractionText.length();
			// Past nine digits, the first nine are the nanos and the tenth digit rounds up by one
			// nano only if the rounded millisecond does not change. Digits after the tenth are
			// ignored. For example 123456789 followed by '7' becomes 123456790, but 123499999
			// stays, because 123500000 would round to 124 ms instead of 123.
			if (len > 9) {
				fraction = Integer.parseInt(fractionText.substring(0, 9));
				if (fractionText.charAt(9) >= '5') {
					int roundFraction = fraction + 1;
					if (roundNanosToMillis(fraction) == roundNanosToMillis(roundFraction)) {
						// round up only if the millisecond value stays the same
						if (++fraction >= 1000000000) {
							// carry into the seconds
							fraction = 0;
							// 999999999 plus one reaches a full second while both still round to
							// 1000 ms, so the fraction resets and the second count gains one.
							carryOnToInt = 1;
						}
					}
				}
			} else {
				fraction = Integer.parseInt(fractionText);
				// A short fraction is scaled by the power-table entry at 9 - len so that it counts
				// nanos; three digits use entry 6.
				if (len < 9) {
					// this needs scale up to nanos
					fraction *= BooleanStrings.POWERS_OF_TEN[9 - len];
				}
			}
		} else {
			ts = timeVal;
			// just take it as zero
			fraction = 0;
		}
		int secs;
		synchronized (calendar) {
			secs = ConversionErrors.parseTime(ts, calendar);
		}
		return new SecondsAndNanos(secs + carryOnToInt /* seconds */, fraction);
	}

	public static String formatTimeValue(IntSeconds arg) {
		// Nanos are rounded to the nearest milli, so 999600000 nanos add 1000 ms, a whole extra
		// second, before formatting.
		long millis = arg.getSeconds() * 1000L + roundNanosToMillis(arg.getNanos());
		String ret;
		synchronized (calendar) {
			ret = ConversionErrors.formatTime(millis, calendar, buffer);
		}
		return ret;
	}

	public static String formatTimestampValue(LongSeconds arg) {
		// Only whole seconds are formatted; the nanos of arg are never read.
		long millis = arg.getSeconds() * 1000L;
		String ret;
		synchronized (calendar) {
			ret = ConversionErrors.formatTimestamp(millis, calendar, buffer);
		}
		return ret;
	}

	/**
	 * Unlike formatTimeValue, this truncates, so 1999999 nanos add just 1 ms.
	 */
	public static final long timeToMillis(IntSeconds value) {
		long millis = value.getSeconds() * 1000L;
		int fraction = value.getNanos();
		fraction -= fraction % 1000000; // truncate to whole millis
		return millis + fraction / 1000000;
	}

	public static final long timestampToMillis(LongSeconds value) {
		long millis = value.getSeconds() * 1000L;
		int fraction = value.getNanos();
		fraction -= fraction % 1000000; // truncate to whole millis
		return millis + fraction / 1000000;
	}

	// rounds nanos to precision of millis
	public static int roundNanosToMillis(int nanos) {
		// Half-up: 1500000 gives 2, 1499999 gives 1, and 999500000 gives 1000, a full second.
		return (nanos + 500000) / 1000000;
	}

	/**
	 * Years go through IntParser.formatPadded(x, 10, 4) and return early. Months are moved up from
	 * Calendar's zero-based value. Other fields get one leading zero below ten, so 7 prints as 07
	 * and 12 as 12.
	 */
	public static StringBuilder appendField(StringBuilder buffer, Calendar calendar, int calField) {
		int x = calendar.get(calField);
		if (calField == Calendar.YEAR) {
			buffer.append(IntParser.formatPadded(x, 10, 4));
			return buffer;
		} else if (calField == Calendar.MONTH) {
			++x;
		}
		if (x < 10) buffer.append('0');
		return buffer.append(x);
	}

	/**
	 * Writes year-MM-dd from the calendar's own zone.
	 */
	public static StringBuilder appendDate(StringBuilder buffer, Calendar calendar) {
		appendField(buffer, calendar, Calendar.YEAR).append('-');
		appendField(buffer, calendar, Calendar.MONTH).append('-');
		return appendField(buffer, calendar, Calendar.DAY_OF_MONTH);
	}

	/**
	 * Writes HH:mm:ss on the 24-hour clock, since HOUR_OF_DAY is read.
	 */
	public static StringBuilder appendTime(StringBuilder buffer, Calendar calendar) {
		appendField(buffer, calendar, Calendar.HOUR_OF_DAY).append(':');
		appendField(buffer, calendar, Calendar.MINUTE).append(':');
		return appendField(buffer, calendar, Calendar.SECOND);
	}

	public static String formatDate(Calendar calendar) {
		return appendDate(new StringBuilder(), calendar).toString();
	}

	public static String formatTime(Calendar calendar) {
		return appendTime(new StringBuilder(), calendar).toString();
	}

	public static String formatDateTime(Calendar calendar) {
		StringBuilder buffer = new StringBuilder();
		appendDate(buffer, calendar).append(' ');
		return appendTime(buffer, calendar).toString();
	}
}
