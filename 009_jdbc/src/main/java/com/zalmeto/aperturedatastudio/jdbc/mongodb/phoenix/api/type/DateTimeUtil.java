/*
 * Converts between date/time text, epoch milliseconds and second-plus-nanosecond values, working
 * in UTC. Dates are held as whole seconds at UTC midnight. fromMillisToDate and toDateMillis carry
 * the calendar day across between a caller's Calendar and UTC. Timestamp parsing and all
 * formatting go through DateTimeCodec with one shared UTC GregorianCalendar and char buffer, so
 * each such call locks sharedCalendar. The append helpers build zero-padded yyyy-MM-dd and
 * HH:mm:ss text from any Calendar.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.TimeValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.BoolUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DateTimeUtil {

	private DateTimeUtil() {
		//utility class
	}

	/**
	 * Mutable state shared by every caller; each use synchronizes on sharedCalendar, and that lock
	 * also covers charBuffer.
	 */
	private static GregorianCalendar sharedCalendar = new GregorianCalendar(StringUtils.UTC);
	private static char[] charBuffer = new char[30];

	/**
	 * Reads digits at fixed positions of a yyyy-MM-dd string, skips the characters at indexes 4
	 * and 7, and returns UTC midnight in seconds; for example "1970-01-02" gives 86400.
	 */
	public static LongValue parseDate(String s) {
		int year = ((s.charAt(0) - '0') * 1000) + ((s.charAt(1) - '0') * 100) + ((s.charAt(2) - '0') * 10) + (s.charAt(3) - '0');
		int month = ((s.charAt(5) - '0') * 10) + (s.charAt(6) - '0');
		int day = ((s.charAt(8) - '0') * 10) + (s.charAt(9) - '0');
		Calendar cal = Calendar.getInstance(StringUtils.UTC);
		cal.clear();
		// Calendar months are zero-based, hence month - 1.
		cal.set(year, month - 1, day, 0, 0, 0);
		long millis = cal.getTimeInMillis();
		return NumericValues.ofSeconds(millis / 1000l, 0);
	}

	/**
	 * Takes the year, month and day of millis in the caller's calendar zone and returns that same
	 * day as UTC-midnight seconds; the caller's calendar is left set to millis.
	 */
	public static LongValue fromMillisToDate(long millis, Calendar calendar) {
		calendar.clear();
		calendar.setTimeInMillis(millis);
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		Calendar cal = Calendar.getInstance(StringUtils.UTC);
		cal.clear();
		cal.set(year, month, day, 0, 0, 0);
		return NumericValues.ofSeconds(cal.getTimeInMillis()/1000l, 0);
	}

	/**
	 * Reverse of fromMillisToDate: reads the day in UTC, rebuilds it as midnight in the caller's
	 * calendar zone, and leaves that calendar set to the result.
	 */
	public static long toDateMillis(LongValue date, Calendar calendar) {
		Calendar cal = Calendar.getInstance(StringUtils.UTC);
		cal.clear();
		cal.setTimeInMillis(date.getSeconds() * 1000L);
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		calendar.clear();
		calendar.set(year, month, day, 0, 0, 0);
		return calendar.getTimeInMillis();
	}

	public static LongValue parseTime(String val) throws PhoenixException {
		return DateTimeCodec.parseTime(val);
	}

	/**
	 * The first 8 characters go to DateTimeCodec.parseSeconds, and everything after index 8 is
	 * read as fractional seconds. A fraction shorter than 9 digits is scaled up to nanoseconds.
	 */
	public static IntValue parseTimestamp(String val) {
		int nanos = 0;
		String date = val;

		int modifier = 0;
		if (val.length() > 8) {
			date = val.substring(0,8);
			String fractional = val.substring(9); //empty subseconds field returns empty string, not null
			int len = fractional.length();
			// Digits past the ninth are dropped. When the tenth digit is 5 or more, n is rounded
			// up only if that keeps the same millisecond value. For example 999999999 with a 5
			// rolls over to 0 nanos, and modifier adds one second.
			if (len > 9) {
				int n = Integer.parseInt(fractional.substring(0, 9));
				if (fractional.charAt(9) >= '5') {
					//at least 0.5 ns, check if n+1 will be same number of millis
					int currentMillis = nanosToMillis(n);
					int nextMillis = nanosToMillis(n + 1);
					if (currentMillis == nextMillis) {
						n++;
						if (n >= 1000000000) {
							n = 0;
							modifier = 1;
						}
					}
				}
				nanos = n;
			} else {
				nanos = len == 0 ? 0 : Integer.parseInt(fractional);
				if (len < 9) {
					nanos *= BoolUtils.POWERS_OF_TEN[9 - len];
				}
			}
		}
		synchronized (sharedCalendar) {
			return new TimeValue(DateTimeCodec.parseSeconds(date, sharedCalendar) + modifier, nanos);
		}
	}

	public static String formatTimestamp(IntValue value) {
		// Nanos are rounded to the nearest millisecond here.
		long millis = (value.getSeconds() * 1000l) + nanosToMillis(value.getNanos());
		synchronized (sharedCalendar) {
			return DateTimeCodec.formatTimestamp(millis, sharedCalendar, charBuffer);
		}
	}

	public static String formatDate(LongValue value) {
		long millis = value.getSeconds() * 1000l;
		synchronized (sharedCalendar) {
			return DateTimeCodec.formatDate(millis, sharedCalendar, charBuffer);
		}
	}

	/**
	 * Truncates nanos to whole milliseconds, unlike formatTimestamp, which rounds; for example 1 s
	 * with 1999999 ns gives 1001.
	 */
	public static final long timestampToMillis(IntValue TimestampValue)
	{
		int miCs = TimestampValue.getNanos ();

		return ((((long) miCs - (miCs % 1000000)) / 1000000L) + (TimestampValue.getSeconds () * 1000L));
	}

	public static final long dateToMillis(LongValue value)
	{
		int miCs = value.getNanos ();

		return ((((long) miCs - (miCs % 1000000)) / 1000000l) + (value.getSeconds () * 1000l));
	}

	/**
	 * Rounds half up: 1500000 gives 2, and 1499999 gives 1.
	 */
	public static int nanosToMillis(int nanos) {
		return (nanos + 500000) / 1000000;
	}

	/**
	 * Appends a calendar field; the year is padded to four digits, other fields to two.
	 */
	public static StringBuilder appendField(StringBuilder sb, Calendar cal, int field) {
		int val = cal.get(field);
		if (field == Calendar.YEAR) {
			sb.append(NumberUtils.toPaddedString(val, 10, 4));
		} else {
			// Calendar.MONTH is zero-based, so 1 is added to print January as 01.
			if (field == Calendar.MONTH) {
				val++;
			}
			if (val < 10) {
				sb.append('0');
			}
			sb.append(val);
		}
		return sb;
	}

    public static StringBuilder appendDate(StringBuilder sb, Calendar cal) {
        appendField(sb, cal, Calendar.YEAR).append('-');
        appendField(sb, cal, Calendar.MONTH).append('-');
        appendField(sb, cal, Calendar.DATE);
        return sb;
    }

    public static StringBuilder appendTime(StringBuilder sb, Calendar cal) {
        appendField(sb, cal, Calendar.HOUR_OF_DAY).append(':');
        appendField(sb, cal, Calendar.MINUTE).append(':');
        appendField(sb, cal, Calendar.SECOND);
        return sb;
    }

    public static String toDateString(Calendar cal)
    {
        return appendDate (new StringBuilder(), cal).toString ();
    }

    public static String toTimeString(Calendar cal) {
        return appendTime (new StringBuilder(), cal).toString ();
    }

    public static String toDateTimeString(Calendar cal)
    {
        StringBuilder sb = new StringBuilder ();
        appendDate (sb, cal).append(' ');
        appendTime (sb ,cal);
        return sb.toString ();
    }

}
