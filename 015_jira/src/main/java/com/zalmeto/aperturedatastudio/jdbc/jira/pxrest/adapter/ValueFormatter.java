/*
 * Converts a typed value to the text used in a request. A BigDecimal always gives its plain form,
 * whatever the type code. Date and time codes use a given or default pattern, or the "#s" and
 * "#ms" epoch forms. Binary codes give base64, string codes are optionally JSON-quoted or wrapped
 * in %00 markers, and everything else uses toString. Null input gives null.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.Base64Encoder;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.BinaryValue;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.DateTimeUtils;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.DateValue;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.TimeValue;

import java.math.BigDecimal;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class ValueFormatter {
	
	public static final String formatValue(int type, Object value, String dateFormat, boolean quote) {
		// Same as the full overload with markStrings set to false.
		return formatValue(type, value, dateFormat, quote, false);
	}
	
	public static final String formatValue(int type, Object value, String dateFormat, boolean quote, boolean markStrings) {
		if (value == null) {
			return null;
		}
		// This is checked before the type code, so a decimal is never quoted, even when quote is
		// true.
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).toPlainString();
		}
		switch (type) {
			case 91: { // date
				long millis = DateTimeUtils.dateToMillis((DateValue) value);
				// subtract the remainder within one day
				long modulus = millis < 0 ? - millis % (24L * 60L * 60L * 1000L): millis % (24L * 60L * 60L * 1000L);
				millis += modulus < 0 ? modulus : -modulus;
				if (dateFormat == null) {
					dateFormat = "yyyy-MM-dd";
				}
				return formatDate(millis, 0, dateFormat, quote);
			}
			case 92: // time
				if (dateFormat == null) {
					dateFormat = "HH:mm:ss.SSS";
				}
				return formatDate(DateTimeUtils.timeToMillis((TimeValue) value), 0, dateFormat, quote);
			case 93: // timestamp
				if (dateFormat == null) {
					dateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS";
				}
				return formatDate(DateTimeUtils.dateToMillis((DateValue) value), 0, dateFormat, quote);
			case 94: // time with time zone
				if (dateFormat == null) {
					dateFormat = "HH:mm:ss.SSSZ";
				}
				return formatDate(DateTimeUtils.timeToMillis((TimeValue) value), ((TimeValue) value).getTimeZoneOffset(), dateFormat, quote);
			case 95: // timestamp with time zone
				if (dateFormat == null) {
					dateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
				}
				return formatDate(DateTimeUtils.dateToMillis((DateValue) value), ((DateValue) value).getTimeZoneOffset(), dateFormat, quote);
			case -11:
			case -4:
			case 30:
			case 60:
			case 61:
				// binary values are written base64 encoded
				char[] encoded = Base64Encoder.encode(((BinaryValue) value).getBytes(), 0, null, 0, (int) ((BinaryValue) value).length());
				if (quote) {
					char[] encodedQuoted = new char[encoded.length + 2];
					encodedQuoted[0] = '\"';
					encodedQuoted[encodedQuoted.length - 1] = '\"';
					System.arraycopy(encoded, 0, encodedQuoted, 1, encoded.length);
					encoded = encodedQuoted;
				}
				return new String(encoded);
			case -10:
			case -9:
			case -8:
			case -1:
			case 1:
			case 12:
			case 40:
				// With quote set, the string is JSON-escaped and put in double quotes; otherwise
				// markStrings wraps it as "%00…%00", or it is returned as is.
				return quote ? quote((String) value): (markStrings ? "%00" + value + "%00" : (String) value);
			case -6:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 14:
			case 16:
			case 25:
			default:
				// Listed numeric codes and any unlisted code all use toString.
				return value.toString();
		}
	}
	
	private static String formatDate(long date, int timezoneOffset, String format, boolean quote) {
		// After '#', "s" gives epoch seconds and "ms" gives epoch milliseconds,
		// case-insensitively, and the offset is ignored. Any other '#' pattern goes on without the
		// '#' and lowercased.
		if (format.startsWith("#")) {
			format = format.substring(1).toLowerCase();
			switch (format) {
				case "s":
					return Long.toString(date / 1000L);
				case "ms":
					return Long.toString(date);
			}
		}
		SimpleDateFormat formatter = new SimpleDateFormat(format);
		TimeZone formatTz;
		if (timezoneOffset == 0) {
			formatTz = StringUtils.UTC;
		}
		else {
			// The offset is matched as a raw offset in milliseconds, and the first zone ID with
			// that offset is used, or UTC if none matches.
			String[] matchingTimezones = TimeZone.getAvailableIDs(timezoneOffset);
			formatTz = matchingTimezones.length == 0 ? StringUtils.UTC: TimeZone.getTimeZone(matchingTimezones[0]);
		}
		formatter.setTimeZone(formatTz);
		Calendar dateCalendar = Calendar.getInstance(formatTz);
		dateCalendar.setTimeInMillis(date);
		// the formatter works in the value's time zone, so the time is printed as given
		long compensatedDate = dateCalendar.getTimeInMillis();
		String result = formatter.format(new Date(compensatedDate));
		if (quote) {
			result = quote(result);
		}
		return result;
	}
	
	private static String quote(String value) {
		// Jackson escapes the text for JSON, then double quotes are added, so a"b becomes "a\"b".
		char[] encoded = JsonStringEncoder.getInstance().quoteAsString(value);
		char[] encodedQuoted = new char[encoded.length + 2];
		encodedQuoted[0] = '\"';
		encodedQuoted[encodedQuoted.length - 1] = '\"';
		System.arraycopy(encoded, 0, encodedQuoted, 1, encoded.length);
		return new String(encodedQuoted);
	}

}
