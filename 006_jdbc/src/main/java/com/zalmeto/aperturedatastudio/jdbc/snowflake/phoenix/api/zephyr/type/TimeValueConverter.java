/*
 * Converts time values between text and IntSeconds. Parsing goes through parseValue and parseTime;
 * writing goes through formatValue, which gives milliseconds, default text or a custom pattern,
 * and through formatSqlLiteral, which gives a quoted literal. Format names are compared with ==
 * against the AbstractColumnType constants, so only those shared objects select a branch. Custom
 * patterns use SimpleDateFormat objects from DateTimeHandler, and these are used only while
 * holding the lock on DateTimeHandler.formatCache. The default-format paths read and change the
 * calendar of Session.current().
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeColumn;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.AbstractColumnType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.DateTimeText;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.IntSeconds;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ConversionErrors;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ValueConverter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ValueFormatter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.convert.TimeParts;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Session;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Value converter for times.
 */
public class TimeValueConverter extends AbstractValueConverter {

	//
	// Public constants
	//

	public static final TimeValueConverter INSTANCE =
		new TimeValueConverter();

	/**
	 * Groups are hours, minutes and seconds of one or two digits each, an optional dotted fraction,
	 * then any trailing offset.
	 */
	private static final Pattern TIME_PATTERN =
		Pattern.compile("^([0-9]{1,2}):([0-9]{1,2}):([0-9]{1,2})((?:\\.)[0-9]+)?(.*)");

	//
	// Public instance methods
	//

	/*
	 * Parses a time string, or returns null for lenient columns and types
	 */
	public IntSeconds parseValue(Object obj, NativeColumn column,
		AbstractPhoenixSession session) throws PhoenixException {

		// A ParseException from parseTime becomes null when the column is lenient or its type
		// ignores errors; in any other case it becomes a field syntax error.
		try {
			String stringTime = (String) obj;
			return parseTime(stringTime, column.getFormatting(), column.isLenient());
		} catch (ParseException cause) {

			// Lenient columns or types yield null
			if (column.isLenient() || column.getType().ignoresErrors())
				return null;

			throw PhoenixErrorFactory.createFieldSyntaxError(session, column, cause, null);
		}
	}

	/**
	 * force70 affects only the custom-pattern path: a failed parse returns null instead of
	 * rethrowing. parseValue passes column.isLenient() here.
	 */
	public static IntSeconds parseTime(String stringTime, String formatting,
		boolean force70) throws ParseException {

		// Default format
		if ( formatting == null ||
			formatting.isEmpty() ||
			formatting == AbstractColumnType.DEFAULT_FORMAT ||
			formatting == AbstractColumnType.MILLIS_FORMAT ||
			formatting == AbstractColumnType.SQL_LITERAL_FORMAT ||
			formatting == AbstractColumnType.SQL_TEXT_FORMAT) {

			// The fast path splits the text into numeric fields and builds the value from the
			// first three, without the lock or a SimpleDateFormat.
			long[] result = TimeParts.splitFields(stringTime, 2, 0);
			return ValueConverter.dateOf((int)result[0], (int)result[1], (int)result[2]);
		}

		// Slow path to convert text
		synchronized(DateTimeHandler.formatCache) {
			SimpleDateFormat parser = DateTimeHandler.getFormat(formatting);

			try {
				// Keeps only the time of day from the parsed epoch millis, so 90,000,000 (one day
				// plus one hour) becomes 3,600,000.
				long time = parser.parse(stringTime).getTime() % 86400000L;
				return ValueConverter.timeFromMillis(time);
			} catch (ParseException cause) {

				// Lenient parsing yields null
				if (force70)
					return null;

				// Rethrown so that parseValue decides between null and a syntax error.
				throw cause;
			}
		}
	}

	/*
	 * Formats a time as text using the column's format
	 */
	public Object formatValue(IntSeconds value, NativeColumn column,
		AbstractPhoenixSession session) throws PhoenixException {

		// Milliseconds are computed once and serve every branch below.
		long millis = DateTimeText.timeToMillis(value);

		// Numeric format: milliseconds
		String formatting = column.getFormatting();
		if (formatting == AbstractColumnType.MILLIS_FORMAT)
			return Long.toString(millis);

		// Default format
		if (formatting == null ||
			formatting.isEmpty() ||
			formatting == AbstractColumnType.DEFAULT_FORMAT ||
			formatting == AbstractColumnType.SQL_LITERAL_FORMAT ||
			formatting == AbstractColumnType.SQL_TEXT_FORMAT) {

			// A 30-character scratch buffer and the session calendar are handed to
			// ConversionErrors.formatTime for the default text.
			char[] buffer = new char[30];
			Session current = Session.current();
			GregorianCalendar calendar = current.getGregorianCalendar();

			return ConversionErrors.formatTime(millis, calendar, buffer);
		}

		// Slow path to convert text
		synchronized(DateTimeHandler.formatCache) {
			// The lock is held while formatting as well, because the formatter from the cache is
			// shared.
			SimpleDateFormat parser = DateTimeHandler.getFormat(formatting);

			return parser.format(millis);
		}
	}

	// Pad to two digits
	private static String twoDigits(int value) {

		// Adds a leading zero below ten, so 7 gives "07" and 12 stays "12".
		if (value <= 9)
			return "0"+value;

		return Integer.toString(value);
	}

	// Pad to three digits
	private static String threeDigits(int value) {

		// Pads to three digits, so 5 gives "005", 42 gives "042" and 123 stays "123".
		if (value <= 9)
			return "00"+value;

		if (value <= 99)
			return "0"+value;

		return Integer.toString(value);
	}

	/*
	 * Get a string for referencing the time
	 */
	public Object formatSqlLiteral(IntSeconds value, NativeColumn column,
		AbstractPhoenixSession session) throws PhoenixException {

		// Time for null?
		if (value == null)
			return "null";

		// This reads the type's format, not the column's. SQL literal gets a "time" prefix, SQL
		// text gets only the quotes, and any other format falls back to the default text.
		GregorianCalendar calendar = Session.current().getGregorianCalendar();
		boolean useLiteral =
			column.getType().getFormatting() == AbstractColumnType.SQL_LITERAL_FORMAT;

		// Default format
		if (!useLiteral &&
			column.getType().getFormatting() != AbstractColumnType.SQL_TEXT_FORMAT) {

			return ConversionErrors.formatTime(
				DateTimeText.timeToMillis(value), calendar, new char[30]);
		}

		StringBuilder sb = new StringBuilder();
		// Setting the time here changes the calendar object that the session returns.
		calendar.setTimeInMillis(
			DateTimeText.timeToMillis(value));

		// Typed literal prefix
		if (useLiteral)
			sb.append("time");
		sb.append('\'');

		sb.append(twoDigits(calendar.get(Calendar.HOUR_OF_DAY))).append(':');
		sb.append(twoDigits(calendar.get(Calendar.MINUTE))).append(':');
		sb.append(twoDigits(calendar.get(Calendar.SECOND)));

		// Fractions appear only when non-zero: 13:05:09.042 gives time'13:05:09.042', and
		// 13:05:09.000 gives time'13:05:09'.
		int millis = calendar.get(Calendar.MILLISECOND);
		if (millis > 0)
			sb.append('.').append(threeDigits(millis));

		sb.append('\'');

		return sb.toString();
	}

	/*
	 * Get the text form of the time
	 */
	public String toText(IntSeconds value, NativeColumn column,
		AbstractPhoenixSession session) throws PhoenixException {

		return ValueFormatter.toText(value);
	}

	//
	// Static helpers
	//

	// Parse a time string, or a count of milliseconds, into a time value
	static IntSeconds fromTimeString(String strTime) {
		// Text matching TIME_PATTERN is split into fields. Any other text is read whole as a count
		// of milliseconds by Long.valueOf.
		String offset = null;
		Long millis = null;

		Matcher matcher = TIME_PATTERN.matcher(strTime);
		if (matcher.matches()) {
			int hours = Integer.parseInt(matcher.group(1));
			int mins = Integer.parseInt(matcher.group(2));
			int secs = Integer.parseInt(matcher.group(3));
			int nons = 0;

			// Group 4 is the optional fraction with its leading dot, group 5 an optional time zone
			if (matcher.group(4) != null)
				nons = Integer.parseInt(
					StringUtils.padRight(matcher.group(4).substring(1), 9, '0'));

			// Group 5 takes all text after the seconds and fraction. Any non-empty remainder is
			// used as a time zone ID.
			if (matcher.groupCount() > 4 && !matcher.group(5).isEmpty())
				offset = matcher.group(5);

			// For example, "01:02:03.5" pads its fraction to 500000000 ns, which is 500 ms, giving
			// 3,600,000 + 120,000 + 3,000 + 500 = 3,723,500. Digits below a millisecond are
			// dropped.
			millis =
				hours*3600000L +
					mins*60000L +
					secs*1000L +
					nons/1000000L;
		}
		else
			millis = Long.valueOf(strTime);

		Session session = Session.current();
		Calendar calendar;
		// Without an offset the session calendar is used; with one, a new calendar in that zone is
		// created.
		if (offset == null)
			calendar = session.getGregorianCalendar();
		else
			calendar = Calendar.getInstance(TimeZone.getTimeZone(offset));

		// Clears all fields, fixes the date at 1970-01-01, then sets SECOND to the total seconds,
		// such as 3723. The calendar must normalise that into 01:02:03 when it computes the time.
		calendar.clear();
		calendar.set(Calendar.YEAR, 1970);
		calendar.set(Calendar.MONTH, 0);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.SECOND,
			(int)(millis / 1000L));
		calendar.set(Calendar.MILLISECOND,
			(int)(millis % 1000L));

		// The fields are read in the calendar's zone, so the stored millis include that zone's
		// offset from UTC.
		return ValueConverter.timeFromMillis(calendar.getTimeInMillis());
	}

	@Override
	public Object toDisplayString(Object value, NativeColumn column,
		AbstractPhoenixSession session) throws PhoenixException {

		// The display form is the SQL-literal text from formatSqlLiteral.
		return formatSqlLiteral((IntSeconds) value, column, session);
	}

	@Override
	public Object toObject(Object value, NativeColumn column,
		AbstractPhoenixSession session) throws PhoenixException {

		// The object form is the formatted text, or milliseconds as text for the millis format.
		return formatValue((IntSeconds) value, column, session);
	}

	//
	// TypeAccessor implementation
	//

	@Override
	public String getText(Object value, Object column, Object session)
		throws PhoenixException {

		// The text sent out comes from ValueFormatter.toText, whatever the column's format.
		return toText((IntSeconds) value, (NativeColumn) column,
			(AbstractPhoenixSession) session);
	}

	@Override
	public Object getDisplayString(Object value, Object column, Object session)
		throws PhoenixException {

		return formatSqlLiteral((IntSeconds) value, (NativeColumn) column,
			(AbstractPhoenixSession) session);
	}

	@Override
	public Object getObject(Object value, Object column, Object session)
		throws PhoenixException {

		return formatValue((IntSeconds) value, (NativeColumn) column,
			(AbstractPhoenixSession) session);
	}

	@Override
	public Object parseObject(Object value, Object column, Object session)
		throws PhoenixException {

		// Incoming values go through parseValue, so lenient columns can yield null.
		return parseValue(value, (NativeColumn) column,
			(AbstractPhoenixSession) session);
	}
}
