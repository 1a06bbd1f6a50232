/*
 * Converts date column values between source text, day-truncated numeric values, query literals
 * and native timestamp text. parseDate picks a SimpleDateFormat pattern from the field's
 * formatting, parses it under the shared format-cache lock, and truncates the result to midnight
 * with the session calendar. quote renders either yyyy-MM-dd or date'yyyy-MM-dd', and formatValue
 * renders timestamp text using the session's calendar and char buffer. The overridden entry points
 * cast their arguments and delegate to these methods, and callers share one instance.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.NativeMetaField;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.BaseColumnType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.DateFormatter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.DateTimeUtil;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.LongValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.NumericValues;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.ValueFormatter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlSession;

import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class DateType extends AbstractTypeConverter {

	public static final DateType instance = new DateType();
	/**
	 * Shared across threads, so formatIsoDate locks on it for every use, because SimpleDateFormat
	 * is not thread-safe.
	 */
	private static final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");

	public LongValue parseDate (Object value, NativeMetaField metaField,
			RestSession session) throws PhoenixException {

		long timeMillis;

		String zephyrFormat = metaField.getFormatting();
		// Formats are compared by reference, so only the shared constant objects match, not equal
		// strings built elsewhere. Millisecond text is used exactly as given with no truncation to
		// the day, so "86400000" yields that exact millis value.
		if (zephyrFormat == BaseColumnType.MILLIS_FORMAT) {
			String fieldString = (String)value;
			timeMillis = Long.valueOf(fieldString).longValue();
		} else {
			// Date-format text with a "date" prefix parses as date'yyyy-MM-dd'; otherwise null,
			// empty, default, date and time formats all parse as yyyy-MM-dd.
			if (zephyrFormat == BaseColumnType.DATE_FORMAT && value != null && ((String)value).startsWith("date")) {
				// In SimpleDateFormat syntax, 'date' is literal text and each '' is one literal
				// quote, which produces the date'...' wrapper around yyyy-MM-dd.
				zephyrFormat = "'date'''yyyy-MM-dd''";
			} else if (zephyrFormat == null
					|| zephyrFormat.isEmpty()
					|| zephyrFormat == BaseColumnType.DEFAULT_FORMAT
					|| zephyrFormat == BaseColumnType.DATE_FORMAT
					|| zephyrFormat == BaseColumnType.TIME_FORMAT) {
				zephyrFormat = "yyyy-MM-dd";
			}
			String fieldValue = (String)value;

			// Cached formats are shared SimpleDateFormat objects, so both the lookup and the parse
			// stay inside the cache lock.
			synchronized(TimestampType.formatCache) {
				SimpleDateFormat dateFormat = TimestampType.getFormat(zephyrFormat);
				try {
					java.util.Date date = dateFormat.parse(fieldValue);
					timeMillis = date.getTime();
				} catch (ParseException pe) {
					// For fields whose errors may be ignored, unparseable text yields null instead
					// of an exception.
					if (metaField.canIgnoreError()) {
						return null;
					}
					throw ExceptionFactory.fieldSyntaxError(session, metaField, pe, null);
				}
			}

			// Truncate to day
			GregorianCalendar gregorian = SqlSession.current().getGregorian();
			// Resets the session's reused calendar before loading this value; the calendar's time
			// zone decides which midnight the value truncates to.
			gregorian.clear();
			gregorian.setTimeInMillis(timeMillis);
			// Zeroing the fields from hour down to millisecond gives midnight of the same day, so
			// 14:30:05.250 becomes 00:00:00.000.
			gregorian.set(Calendar.HOUR_OF_DAY, 0);
			gregorian.set(Calendar.MINUTE, 0);
			gregorian.set(Calendar.SECOND, 0);
			gregorian.set(Calendar.MILLISECOND, 0);
			timeMillis = gregorian.getTimeInMillis();
		}
		return NumericValues.fromMillis(timeMillis);
	} /* parseDate() */

	/**
	 * Format date value as timestamp text.
	 */
	public String formatValue(LongValue value, NativeMetaField metaField, RestSession session)

			throws PhoenixException {
		return formatTimestamp(value);
	} /* formatValue() */

	/**
	 * Add quotes to date value.
	 */
	public String quote (LongValue value, NativeMetaField metaField, RestSession session) throws PhoenixException {
		// Expected formats:
		// yyyy-MM-dd
		// date'yyyy-MM-dd'
		String zephyrFormat = metaField.getNativeType().getFormatting();
		// A null value renders as the SQL literal null only for the date and time formats; other
		// formats get empty text.
		if (value == null) {
			if (zephyrFormat == BaseColumnType.DATE_FORMAT
			 || zephyrFormat == BaseColumnType.TIME_FORMAT) {
				return "null";
			}
			return "";
		}
		if (zephyrFormat == BaseColumnType.DATE_FORMAT) {
			return "date'" + formatIsoDate(value) + '\'';
		} else {
			return formatIsoDate(value);
		}
	} /* quote() */

	/**
	 * Format value for display.
	 */
	public String toDisplayString (LongValue value, NativeMetaField metaField, RestSession session) throws PhoenixException {
		return ValueFormatter.formatLong(value);
	} /* toDisplayString() */

	/**
	 * Treats asLong() as seconds and multiplies by 1000 because java.sql.Date takes milliseconds.
	 * For example, 86400 becomes 86,400,000 ms, one day after the epoch, which is then printed as
	 * yyyy-MM-dd in the format's default time zone.
	 */
	private static String formatIsoDate (LongValue value) {
		Date date = new Date(value.asLong() * 1000L);
		synchronized (isoDateFormat) {
			return isoDateFormat.format(date);
		}
	} /* formatIsoDate() */

	/**
	 * Converts the stored value to millis through DateTimeUtil, then writes the timestamp into the
	 * session's reusable char buffer, requested with room for 30 characters; the buffer lock stops
	 * two callers from writing into it at once.
	 */
	private static String formatTimestamp (Object value) {
		long timeMillis = DateTimeUtil.dateToMillis((LongValue)value);
		SqlSession sqlSession = SqlSession.current();
		GregorianCalendar gregorian = sqlSession.getGregorian();
		final int MAX_LENGTH_TIMESTAMP = 30;
		char[] charBuffer = sqlSession.getCharBuffer(MAX_LENGTH_TIMESTAMP);

		synchronized (charBuffer) {
			return DateFormatter.format(timeMillis, gregorian, charBuffer);
		}
	}

	/**
	 * The convertTo* and to* methods are parallel entry points: query text comes from quote,
	 * native text from formatValue, Java values from parseDate and display text from
	 * toDisplayString.
	 */
	@Override
	public Object convertToQuery (Object value, NativeMetaField metaField, RestSession session) throws PhoenixException {
		return quote((LongValue)value, metaField, session);
	}

	@Override
	public Object convertToNative (Object value, NativeMetaField metaField, RestSession session) throws PhoenixException {
		return formatValue((LongValue)value, metaField, session);
	}

	@Override
	public String toString (Object value, Object metaField, Object session) throws PhoenixException {
		return toDisplayString((LongValue)value, (NativeMetaField)metaField, (RestSession)session);
	}

	@Override
	public Object toQuery (Object value, Object metaField, Object session) throws PhoenixException {
		return quote((LongValue)value, (NativeMetaField)metaField, (RestSession)session);
	}

	@Override
	public Object toNative (Object value, Object metaField, Object session) throws PhoenixException {
		return formatValue((LongValue)value, (NativeMetaField)metaField, (RestSession)session);
	}

	/**
	 * The value must be String text, because parseDate casts it.
	 */
	@Override
	public Object toJava (Object value, Object metaField, Object session) throws PhoenixException {
		return parseDate(value, (NativeMetaField)metaField, (RestSession)session);
	}

} /* class DateType */
