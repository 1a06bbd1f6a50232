package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.NativeMetaField;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.BaseColumnType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.DateTimeUtil;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.IntValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.NumericValues;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.TimeFormatter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.ValueFormatter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.convert.DateTimeConverter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlSession;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class enforcing the translation between a timestamp and time of day within
 * the defined calendar.
 */
public class TimeConverter extends AbstractTypeConverter
{

	/**
	 * A static instance of the TimeType
	 */
	public static final TimeConverter INSTANCE = new TimeConverter();

	/**
	 * Regular expression application for parsing
	 */
	private static final Pattern TIME_PATTERN = Pattern.compile("^([0-9]{1,2}):([0-9]{1,2}):([0-9]{1,2})((?:\\.)[0-9]+)?(.*)");

	/**
	 * Calculate a time stamp value from the current raw value. This value is
	 * the timestamp value with no date.
	 */
	public IntValue parseValue(Object _value, NativeMetaField _field, RestSession _session) throws PhoenixException
	{
		try
		{
			return parseTime((String) _value, _field.getFormatting(), _field.canIgnoreError());
		}
		catch(ParseException e)
		{
			// Either the field or its native type may allow errors, and both give null. Otherwise
			// the ParseException is wrapped as a field syntax error.
			if(_field.canIgnoreError() || _field.getNativeType().isErrorIgnorable())
			{
				return null;
			}
			throw ExceptionFactory.fieldSyntaxError(_session, _field, e, null);
		}
	}


    public static IntValue parseTime(String rawValue, String formatString, boolean ignoreError) throws ParseException
    {
        // Reference comparison. Null, empty or any of the four shared constants use the field
        // parser. Every other string is treated as a SimpleDateFormat pattern.
        if(formatString == null || formatString.isEmpty() || formatString == BaseColumnType.FORMAT_DEFAULT || formatString == BaseColumnType.FORMAT_MILLIS
        				|| formatString == BaseColumnType.FORMAT_JDBC_ESCAPE || formatString == BaseColumnType.FORMAT_QUOTED)
		{
            long[] fields = DateTimeConverter.parseTimeFields(rawValue, 2, 0);

			return NumericValues.ofTime((int) fields[0], (int) fields[1], (int) fields[2]);
		}
        else
        {
            long millis;
            // SimpleDateFormat is not thread-safe. The cache lock is held for both the lookup and
            // the parse or format.
            synchronized(TimestampType.formatCache)
			{
                SimpleDateFormat format = TimestampType.getFormat(formatString);
                try
				{
                    // 86400000 is milliseconds per day, so only the time of day is kept. For
                    // example, 90000000 becomes 3600000 (01:00). Java's % keeps the sign, so
                    // instants before 1970 give negative remainders.
                    millis = format.parse(rawValue).getTime() % 86400000L;
                }
                catch(ParseException ex)
				{
                    // This returns null before the caller's catch, so a field that ignores errors
                    // never reaches the syntax-error path.
                    if(ignoreError)
					{
                        return null;
                    }
                    throw ex;
                }
            }
            return NumericValues.ofMillis(millis);
        }
    }

	/**
	 * Take a timestamp value and format it back to the correct format, i.e.
	 * strip out the date components and just show the time.
	 */
	public Object formatTime(IntValue _value, NativeMetaField _field, RestSession _session) throws PhoenixException
	{
		long ms = DateTimeUtil.timestampToMillis(_value);

		String formatString = _field.getFormatting();
		// FORMAT_MILLIS renders the raw millisecond count, for example "3723000".
		if(formatString == BaseColumnType.FORMAT_MILLIS)
		{
			return Long.toString(ms);
		}
		else if((formatString == null) || formatString.isEmpty() || formatString == BaseColumnType.FORMAT_DEFAULT
						|| formatString == BaseColumnType.FORMAT_JDBC_ESCAPE || formatString == BaseColumnType.FORMAT_QUOTED)
		{
			// The 30-char array is scratch space for the formatter.
			return TimeFormatter.format(ms, SqlSession.current().getGregorian(), new char[30]);
		}
		else
        {
			synchronized(TimestampType.formatCache)
			{
                return TimestampType.getFormat(formatString).format(ms);
            }
		}
	}

	/**
	 * Utility function to tidy up the two-digit append
	 */
	private static String padTwoDigits(int _value)
	{
		// 7 gives "07". Values of 10 and above are left as they are.
		if(_value <= 9)
            return "0" + _value;

        return Integer.toString(_value);
	}

	/**
	 * Utility function to tidy up the three-digit append
	 */
	private static String padThreeDigits(int _value)
	{
		// 5 gives "005" and 42 gives "042".
		if(_value <= 9)
            return "00" + _value;

        if(_value <= 99)
            return "0" + _value;

        return Integer.toString(_value);
	}

	/**
	 * Take a timestamp value and format it for use in a SQL statement.
	 * Basically, just quote it for all eventualities and check for a null
	 * value.
	 */
	public Object formatQuery(IntValue _value, NativeMetaField _field, RestSession _session) throws PhoenixException
	{
		// Null is emitted as the unquoted SQL keyword.
		if(_value == null)
		{
			return "null";
		}

		GregorianCalendar cal = SqlSession.current().getGregorian();

        boolean generateOJDBC =  _field.getNativeType().getFormatting() == BaseColumnType.FORMAT_JDBC_ESCAPE;
        // With neither escape nor quoted formatting, the time is returned formatted but unquoted.
        // FORMAT_QUOTED gives 'hh:mm:ss[.mmm]' and the JDBC escape time'hh:mm:ss[.mmm]'.
        if(!generateOJDBC && (_field.getNativeType().getFormatting() != BaseColumnType.FORMAT_QUOTED))
        {
			return TimeFormatter.format(DateTimeUtil.timestampToMillis(_value), cal, new char[30]);
		}
		else
		{
			StringBuilder builder = new StringBuilder();
			// The session's shared calendar is mutated here, and the fields are read in its time
			// zone.
			cal.setTimeInMillis(DateTimeUtil.timestampToMillis(_value));
            if(generateOJDBC)
            {
				builder.append("time");
			}
			builder.append('\'');
			builder.append(padTwoDigits(cal.get(Calendar.HOUR_OF_DAY))).append(':');
			builder.append(padTwoDigits(cal.get(Calendar.MINUTE))).append(':');
			builder.append(padTwoDigits(cal.get(Calendar.SECOND)));

			// Perhaps millisecond precision?
			int ms = cal.get(Calendar.MILLISECOND);
			// Zero milliseconds are omitted. 13:05:09.007 gives time'13:05:09.007', but
			// 13:05:09.000 gives time'13:05:09'.
			if(ms > 0)
			{
				builder.append('.').append(padThreeDigits(ms));
			}

			builder.append('\'');

			return builder.toString();
		}
	}

	/**
	 * Calculate a string that can be appended to anther string for display to
	 * the user
	 * 
	 * @param _value
	 *            The current data value
	 * @param _field
	 *            The field associated with the data value
	 * @return String version of the time, ready for display
	 */
	public String toDisplayString(IntValue _value, NativeMetaField _field, RestSession _session) throws PhoenixException
	{
		return ValueFormatter.formatTime(_value);
	}

	/**
	 * Accepts h:m:s with a fraction, or else a plain millisecond count.
	 */
	static IntValue parseTimeLiteral(String _literal)
	{
		// Check for a time development form from Database adapter
		long time = 0L;
		String zone = null;
		Matcher devTime = TIME_PATTERN.matcher(_literal);
		if(devTime.matches())
		{
			// Reconstruct the timestamp value
			int hours = Integer.parseInt(devTime.group(1));
			int minutes = Integer.parseInt(devTime.group(2));
			int seconds = Integer.parseInt(devTime.group(3));
			int frac = (devTime.group(4) != null) ? Integer.parseInt(StringUtils.padRight(devTime.group(4).substring(1), 9, '0')) : 0;
			zone = devTime.group(5).isEmpty() ? null : devTime.group(5);

			// Excessive precision is lost in the translate to milliseconds
			time = (hours * 3600L + minutes * 60L + seconds) * 1000L + frac / 1000000L;
		}
		else
		{
			// Assume that the value is an integer milliseconds count
			time = Long.valueOf(_literal);
		}

		// Now construct a calendar so we can build a localized time on a
		// known date (1970/1/1)
		SqlSession session = SqlSession.current();
		Calendar cal = (zone == null) ? session.getGregorian() : Calendar.getInstance(TimeZone.getTimeZone(zone));
		// The clear drops any earlier date and time, so only 1970-01-01 plus the seconds and
		// milliseconds set below remain.
		cal.clear();
		cal.set(Calendar.YEAR, 1970);
		cal.set(Calendar.MONTH, Calendar.JANUARY);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		// SECOND may exceed 59 (3723 for 01:02:03). This depends on the calendar being lenient,
		// which is the GregorianCalendar default.
		cal.set(Calendar.SECOND, (int) (time / 1000));
		cal.set(Calendar.MILLISECOND, (int) (time % 1000));

		// The result is epoch milliseconds in the calendar's zone, so the zone offset from UTC
		// midnight is included.
		return NumericValues.ofMillis(cal.getTimeInMillis());
	}

	@Override
	public Object convertToQuery(Object _value, NativeMetaField _field, RestSession _session) throws PhoenixException
	{
		return formatQuery((IntValue) _value, _field, _session);
	}

	@Override
	public Object convertToNative(Object _value, NativeMetaField _field, RestSession _session) throws PhoenixException
	{
		return formatTime((IntValue) _value, _field, _session);
	}

	@Override
	public String toString(Object _value, Object _field, Object _session) throws PhoenixException
	{
		return toDisplayString((IntValue) _value, (NativeMetaField) _field, (RestSession) _session);
	}

	@Override
	public Object toQuery(Object _value, Object _field, Object _session) throws PhoenixException
	{
		return formatQuery((IntValue) _value, (NativeMetaField) _field, (RestSession) _session);
	}

	@Override
	public Object toNative(Object _value, Object _field, Object _session) throws PhoenixException
	{
		return formatTime((IntValue) _value, (NativeMetaField) _field, (RestSession) _session);
	}

	@Override
	public Object toJava(Object _rawValue, Object _field, Object _session) throws PhoenixException
	{
		return parseValue(_rawValue, (NativeMetaField) _field, (RestSession) _session);
	}

}
