package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeColumn;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.AbstractColumnType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.DateTimeText;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.LongSeconds;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.TimestampFormatter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ValueConverter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ValueFormatter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Session;

import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Value converter for date values.
 */
public class DateType extends AbstractValueConverter
{
    public static final DateType INSTANCE = new DateType();

    /**
     * SimpleDateFormat is not thread-safe; every use locks on this instance.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Parses a date string according to the column's formatting.
	 */
	public LongSeconds parseValue(Object string, NativeColumn column, AbstractPhoenixSession session)
			throws PhoenixException
	{
		long timeInMilliseconds = 0;
		String string2 = column.getFormatting();
		// Epoch-millis text is taken as the instant itself, with no cut to midnight. Non-numeric
		// text throws NumberFormatException, which is not caught here.
		if(string2 == AbstractColumnType.FORMAT_EPOCH_MILLIS)
		{	
			timeInMilliseconds = Long.valueOf((String)string);
		}
		else
		{
			// Null, empty, ISO and both SQL formattings parse as yyyy-MM-dd. Any other formatting
			// string is used as a SimpleDateFormat pattern.
			if (string2 == null || string2.isEmpty() 
					|| string2 == AbstractColumnType.FORMAT_ISO 
					|| string2 == AbstractColumnType.FORMAT_SQL_TYPED 
					|| string2 == AbstractColumnType.FORMAT_SQL_QUOTED)
			{
				string2 = "yyyy-MM-dd";
			}
			else if(string2 == AbstractColumnType.FORMAT_SQL_TYPED && (string != null) && (((String)string).startsWith("date")))
			{
				string2 = "'date''yyyy-MM-dd''";
			}
			
			long millis;
			// Cached formatters are shared and not thread-safe, so parsing stays inside the cache
			// lock.
			synchronized (DateTimeHandler.formatCache) 
			{
				SimpleDateFormat formatter = DateTimeHandler.getFormat(string2);
				try
				{
					//Parse the string and get the time in milliseconds
					millis = formatter.parse((String)string).getTime();
				}
				catch (ParseException e)
				{
					// With null-on-parse-error the method returns null instead of a LongSeconds.
					if(column.isNullOnParseError()) return null;
					else throw PhoenixErrorFactory.createFieldSyntaxError(session, column, e, null);
				}
			}
			//Create DateTime as Gregorian Calendar
			GregorianCalendar tempCal = Session.current().getGregorianCalendar();
			// The calendar belongs to the session and is reused, so it is cleared before use.
			// Hour, minute and second are then zeroed in the calendar's time zone, which drops any
			// time-of-day the pattern parsed.
			tempCal.clear();
			tempCal.setTimeInMillis(millis);
			tempCal.set(Calendar.HOUR_OF_DAY, 0);
			tempCal.set(Calendar.MINUTE, 0);
			tempCal.set(Calendar.SECOND, 0);
			tempCal.add(Calendar.MILLISECOND, 0);
			//Get time in millisecond from Gregorian Calendar
			timeInMilliseconds = tempCal.getTimeInMillis();
		}
		//Convert to LongSeconds object
        return ValueConverter.timestampFromMillis(timeInMilliseconds);
	}

	/**
	 * Formats the value as a timestamp string.
	 */
	public String formatValue(LongSeconds value, NativeColumn column, AbstractPhoenixSession session)
			throws PhoenixException
	{
		// Column formatting is ignored; the text is a full timestamp built with the session
		// calendar.
		return formatTimestamp(value);
	}

	public String toDateLiteral(LongSeconds value, NativeColumn column, AbstractPhoenixSession session)
			throws PhoenixException
	{
		com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.AbstractColumnType columnType = column.getType();
		String formatting = columnType.getFormatting();
		// A null date gives "" outside SQL formatting and the unquoted keyword null for SQL
		// formats.
		if (value == null)
		{
			if (formatting != AbstractColumnType.FORMAT_SQL_TYPED && formatting != AbstractColumnType.FORMAT_SQL_QUOTED) return "";
			else return "null";
		}
		// Typed SQL wraps the date as date'yyyy-MM-dd'; every other formatting, SQL-quoted
		// included, gets the bare yyyy-MM-dd text.
		if (formatting == AbstractColumnType.FORMAT_SQL_TYPED)
		{
			return "date'" + formatDate(value) + '\'';
		}
		else
		{
			return formatDate(value);
		}
	}

	public String toStringValue(LongSeconds value, NativeColumn column, AbstractPhoenixSession session)
			throws PhoenixException
	{
		return ValueFormatter.toDisplayString(value);
	}

	private static String formatDate(LongSeconds seconds)
	{
	    // Seconds times 1000 gives millis, formatted in DATE_FORMAT's default time zone.
	    Date date = new Date(seconds.getSeconds() * 1000L);
		synchronized (DATE_FORMAT)
		{
			return DATE_FORMAT.format(date);
		}
	}
    
	/**
	 * Formats a timestamp using the current session's calendar.
	 * @param o LongSeconds value
	 * @return formatted timestamp of string type
	 */
	private static String formatTimestamp(Object o)
	{
		long l = DateTimeText.timestampToMillis((LongSeconds) o);
		Session phxSession = Session.current();
		GregorianCalendar cal = phxSession.getGregorianCalendar();
		// The session buffer is shared scratch space, so it stays locked while the formatter
		// writes into it.
		char[] buffer = phxSession.getCharBuffer(30);
		synchronized (buffer)
		{
			return TimestampFormatter.format(l, cal, buffer);
		}
	}

	@Override
	public Object toLiteral(Object value, NativeColumn column, AbstractPhoenixSession session)
			throws PhoenixException
	{
		return toDateLiteral((LongSeconds)value, column, session);
	}

	@Override
	public Object toText(Object value, NativeColumn column, AbstractPhoenixSession session)
			throws PhoenixException
	{
		return formatValue((LongSeconds)value, column, session);
	}

	@Override
	public String toSummaryValue(Object value, Object column, Object session) throws PhoenixException
	{
		return toStringValue((LongSeconds)value, (NativeColumn)column, (AbstractPhoenixSession)session);
	}

	@Override
	public Object toLiteralValue(Object value, Object column, Object session) throws PhoenixException
	{
		return toDateLiteral((LongSeconds)value, (NativeColumn)column, (AbstractPhoenixSession)session);
	}

	@Override
	public Object toTextValue(Object value, Object column, Object session) throws PhoenixException
	{
		return formatValue((LongSeconds)value, (NativeColumn)column, (AbstractPhoenixSession)session);
	}

	@Override
	public Object fromTextValue(Object value, Object column, Object session) throws PhoenixException
	{
		return parseValue(value, (NativeColumn)column, (AbstractPhoenixSession)session);
	}
}
