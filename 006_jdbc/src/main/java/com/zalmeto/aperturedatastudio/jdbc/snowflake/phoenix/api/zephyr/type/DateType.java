/*
 * Converts date column values between text and LongSeconds timestamps, and renders them back as
 * plain, SQL-typed or display text. There are two parsing routes. parseValue applies a
 * SimpleDateFormat pattern chosen from the column's formatting, then truncates the result to
 * midnight in the session calendar. parseDateValue sends ISO-looking text to IsoDateConverter and
 * other formatted text to parseDate, a hand-written parser that reads single-letter format codes
 * over a ParseCursor. Shared SimpleDateFormat objects and the session char buffer are only used
 * inside synchronized blocks, and the static month and zone tables are filled once by the static
 * initializer.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeColumn;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.AbstractColumnType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.DateTimeText;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.LongSeconds;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ConversionErrors;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ValueConverter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ValueFormatter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Session;

import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.convert.IsoDateConverter;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Value converter for date values.
 */
public class DateType extends AbstractValueConverter
{
    /**
     * Single shared converter; every field this class declares is static, so one object can serve
     * any column.
     */
    public static final DateType INSTANCE = new DateType();

    /**
     * Fixed yyyy-MM-dd formatter used only by formatDate. SimpleDateFormat keeps mutable state, so
     * each use locks it, and it formats in the JVM default time zone.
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
		// Epoch-millis formatting reads the text as a decimal millisecond count, with no pattern
		// and no midnight truncation; for example "86400000" is one day after the epoch.
		if(string2 == AbstractColumnType.FORMAT_EPOCH_MILLIS)
		{	
			// Non-numeric text raises NumberFormatException rather than ParseException, so
			// isNullOnParseError has no effect on this branch.
			timeInMilliseconds = Long.valueOf((String)string);
		}
		else
		{
			// Typed SQL text starting with the date keyword parses as date'yyyy-MM-dd'; otherwise
			// null, empty, ISO and both SQL formattings parse as yyyy-MM-dd. Any other formatting
			// string is used as a SimpleDateFormat pattern.
			if(string2 == AbstractColumnType.FORMAT_SQL_TYPED && (string != null) && (((String)string).startsWith("date")))
			{
				string2 = "'date'''yyyy-MM-dd''";
			}
			else if (string2 == null || string2.isEmpty() 
					|| string2 == AbstractColumnType.FORMAT_ISO 
					|| string2 == AbstractColumnType.FORMAT_SQL_TYPED 
					|| string2 == AbstractColumnType.FORMAT_SQL_QUOTED)
			{
				string2 = "yyyy-MM-dd";
			}
			
			long millis;
			// The lock on DateTimeHandler.formatCache covers both the lookup and the parse,
			// because one SimpleDateFormat instance must not be used by two threads at once.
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
					// A failed parse yields null when the column asks for that; otherwise it
					// throws a field syntax error that carries the ParseException.
					if(column.isNullOnParseError()) return null;
					else throw PhoenixErrorFactory.createFieldSyntaxError(session, column, e, null);
				}
			}
			//Create DateTime as Gregorian Calendar
			GregorianCalendar tempCal = Session.current().getGregorianCalendar();
			tempCal.clear();
			tempCal.setTimeInMillis(millis);
			// Zeroing the hour, minute, second and millisecond keeps only the calendar date in the
			// session calendar's zone; for example 14:30:05.250 becomes 00:00:00.000 on the same
			// day.
			tempCal.set(Calendar.HOUR_OF_DAY, 0);
			tempCal.set(Calendar.MINUTE, 0);
			tempCal.set(Calendar.SECOND, 0);
			tempCal.set(Calendar.MILLISECOND, 0);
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
		// Output comes from ConversionErrors.formatTimestamp using the session calendar; the
		// column and session arguments are not consulted.
		return formatTimestamp(value);
	}

	/**
	 * SQL-typed formatting gives date'yyyy-MM-dd'; any other formatting gives bare yyyy-MM-dd. A
	 * null value becomes the keyword null for the two SQL formattings and an empty string
	 * otherwise.
	 */
	public String toDateLiteral(LongSeconds value, NativeColumn column, AbstractPhoenixSession session)
			throws PhoenixException
	{
		com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.AbstractColumnType columnType = column.getType();
		String formatting = columnType.getFormatting();
		if (value == null)
		{
			if (formatting != AbstractColumnType.FORMAT_SQL_TYPED && formatting != AbstractColumnType.FORMAT_SQL_QUOTED) return "";
			else return "null";
		}
		if (formatting == AbstractColumnType.FORMAT_SQL_TYPED)
		{
			return "date'" + formatDate(value) + '\'';
		}
		else
		{
			return formatDate(value);
		}
	}

	/**
	 * Display text comes from ValueFormatter; the column and session are not used.
	 */
	public String toStringValue(LongSeconds value, NativeColumn column, AbstractPhoenixSession session)
			throws PhoenixException
	{
		return ValueFormatter.toDisplayString(value);
	}

	/**
	 * Seconds are scaled to milliseconds for java.sql.Date, then formatted under the DATE_FORMAT
	 * lock. For example, 86400 seconds becomes 86,400,000 ms, one day after the epoch, shown in
	 * the JVM default zone.
	 */
	private static String formatDate(LongSeconds seconds)
	{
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
		// Converts to epoch milliseconds first, then formats with the calling session's calendar
		// into a 30-character scratch buffer taken from the same session. The lock on that buffer
		// stops two threads from writing it together.
		long l = DateTimeText.timestampToMillis((LongSeconds) o);
		Session phxSession = Session.current();
		GregorianCalendar cal = phxSession.getGregorianCalendar();
		char[] buffer = phxSession.getCharBuffer(30);
		synchronized (buffer)
		{
			return ConversionErrors.formatTimestamp(l, cal, buffer);
		}
	}

	/**
	 * The Object-typed overrides cast their arguments and route to the typed methods: display
	 * strings use toDateLiteral, objects use formatValue, text uses toStringValue and parsing uses
	 * parseValue. A value of another type fails with ClassCastException.
	 */
	@Override
	public Object toDisplayString(Object value, NativeColumn column, AbstractPhoenixSession session)
			throws PhoenixException
	{
		return toDateLiteral((LongSeconds)value, column, session);
	}

	@Override
	public Object toObject(Object value, NativeColumn column, AbstractPhoenixSession session)
			throws PhoenixException
	{
		return formatValue((LongSeconds)value, column, session);
	}

	@Override
	public String getText(Object value, Object column, Object session) throws PhoenixException
	{
		return toStringValue((LongSeconds)value, (NativeColumn)column, (AbstractPhoenixSession)session);
	}

	@Override
	public Object getDisplayString(Object value, Object column, Object session) throws PhoenixException
	{
		return toDateLiteral((LongSeconds)value, (NativeColumn)column, (AbstractPhoenixSession)session);
	}

	@Override
	public Object getObject(Object value, Object column, Object session) throws PhoenixException
	{
		return formatValue((LongSeconds)value, (NativeColumn)column, (AbstractPhoenixSession)session);
	}

	/**
	 * Parsing through this entry always uses parseValue; the parseDateValue route is reached
	 * through parseDateObject.
	 */
	@Override
	public Object parseObject(Object value, Object column, Object session) throws PhoenixException
	{
		return parseValue(value, (NativeColumn)column, (AbstractPhoenixSession)session);
	}

   /**
    * Month names map to 1-based numbers, and zone abbreviations map to whole-hour offsets.
    */
   private static final Map<String, Integer> SHORT_MONTHS = new HashMap<>();
   private static final Map<String, Integer> FULL_MONTHS = new HashMap<>();
   private static final Map<String, Integer> ZONE_OFFSETS = new HashMap<>();
   private static final Pattern DATE_PATTERN;

   /**
    * With no column formatting, text matching DATE_PATTERN goes to IsoDateConverter and anything
    * else goes to parseValue. With a formatting, parseDate reads it as letter codes. A
    * ParseException raises a field syntax error only when the column is neither lenient nor of a
    * nullable type; otherwise the result is null.
    */
   public LongSeconds parseDateValue(Object value, NativeColumn column, AbstractPhoenixSession session) throws PhoenixException {
      String format = column.getFormatting();

      try {
         if (format == null) {
            return matchesDatePattern((String)value) ? ValueConverter.timestampFromMillis(IsoDateConverter.parseToMillis((String)value)) : parseValue(value, column, session);
         } else {
            long millis = parseDate((String)value, session, format);
            return ValueConverter.timestampFromMillis(millis);
         }
      } catch (ParseException e) {
         if (!column.isLenient() && !column.getType().isNullable()) {
            throw PhoenixErrorFactory.createFieldSyntaxError(session, column, e, null);
         } else {
            return null;
         }
      }
   }

   /**
    * Null text never matches.
    */
   private static boolean matchesDatePattern(String value) {
      return value != null && DATE_PATTERN.matcher(value).matches();
   }

   /**
    * Walks the format one code at a time, consuming input through a ParseCursor and setting fields
    * on a calendar that starts at the epoch in StringUtils.DEFAULT_TIME_ZONE. Fields the format
    * omits therefore keep their epoch values. A 12-hour value and an afternoon flag are held until
    * after the loop, and a parsed zone offset in milliseconds takes the place of the default
    * zone's offset in the final subtraction.
    */
   static long parseDate(String value, AbstractPhoenixSession session, String formatRaw) throws ParseException {
      Calendar cal = Calendar.getInstance();
      cal.setTimeZone(StringUtils.DEFAULT_TIME_ZONE);
      cal.setTimeInMillis(0L);
      ParseCursor cursor = new ParseCursor(value);
      TimeZone defaultTimeZone = StringUtils.DEFAULT_TIME_ZONE;
      boolean secondHalf = false;
      Integer zone = null;
      Integer hours = null;

      int i;
      // The numeric Calendar fields used below are 1 YEAR, 2 MONTH, 5 DAY_OF_MONTH, 6 DAY_OF_YEAR,
      // 10 HOUR, 12 MINUTE, 13 SECOND and 14 MILLISECOND.
      for(i = 0; i < formatRaw.length(); ++i) {
         switch(formatRaw.charAt(i)) {
         case '\\':
            // A backslash escapes the next format character, which must equal the current input
            // character; both are then skipped. At the end of either string only the backslash is
            // skipped.
            if (i + 1 < formatRaw.length() && cursor.more()) {
               if (cursor.isNotChar(formatRaw.charAt(i + 1))) {
                  throw new ParseException("Problem with format \"\\" + formatRaw.charAt(i + 1) + "\" starting at " + i + " in \"" + formatRaw + '"', cursor.offset);
               }

               ++i;
               ++cursor.offset;
            }
            break;
         case 'A':
            // An optional space is allowed before AM/PM. Only a leading P marks the afternoon, and
            // two characters are skipped whatever they are.
            if (cursor.more() && cursor.isChar(' ')) {
               ++cursor.offset;
            }

            if (cursor.more() && cursor.isChar('P')) {
               secondHalf = true;
            }

            cursor.offset += 2;
            break;
         case 'B':
            // Reads a three-digit count in units of 86,400 ms, counted from midnight in GMT+1, and
            // sets zone to 3,600,000. For example 500 adds 43,200,000 ms, which is 12:00 in that
            // zone. Any pending 12-hour value is dropped.
            zone = TimeZone.getTimeZone("GMT+1").getRawOffset();
            cal.set(10, 0);
            cal.set(12, 0);
            cal.set(13, 0);
            cal.set(14, 0);
            cal.add(14, readNumber(cursor, 3) * 86400);
            hours = null;
            break;
         case 'D':
            // A three-letter day name, skipped without checking.
            cursor.offset += 3;
            break;
         case 'F':
            boolean match = false;

            // Tries a full month name at the cursor, then a three-letter one. If neither matches,
            // the cursor stays put and the month is unchanged.
            for (Map.Entry<String, Integer> entry : FULL_MONTHS.entrySet()) {
               if (cursor.value.startsWith(entry.getKey(), cursor.offset)) {
                  cal.set(2, entry.getValue() - 1);
                  cursor.offset += entry.getKey().length();
                  match = true;
                  break;
               }
            }

            if (!match && cursor.offset + 3 <= cursor.value.length()) {
               Integer data = SHORT_MONTHS.get(cursor.value.substring(cursor.offset, cursor.offset + 3));
               if (data != null) {
                  cal.set(2, data - 1);
                  cursor.offset += 3;
               }
            }
            break;
         case 'G':
            // 24-hour values are set directly and clear any pending 12-hour value and afternoon
            // flag, so a later a or A code no longer changes the hour.
            cal.set(10, readSignedInt(cursor));
            hours = null;
            secondHalf = false;
            break;
         case 'H':
            cal.set(10, readNumber(cursor, 2));
            hours = null;
            secondHalf = false;
            break;
         case 'I':
            // Single characters that carry no date information are skipped unchecked.
            ++cursor.offset;
            break;
         case 'L':
            ++cursor.offset;
            break;
         case 'M':
            // An unknown three-letter name leaves the month unchanged, but three characters are
            // consumed either way.
            if (cursor.offset + 3 <= cursor.value.length()) {
               Integer monthNumber = SHORT_MONTHS.get(cursor.value.substring(cursor.offset, cursor.offset + 3));
               if (monthNumber != null) {
                  cal.set(2, monthNumber - 1);
               }
            }

            cursor.offset += 3;
            break;
         case 'N':
            ++cursor.offset;
            break;
         case 'O':
            // A numeric offset ±HH[:]MM; O and P are read the same way.
            zone = parseOffset(cursor);
            break;
         case 'P':
            zone = parseOffset(cursor);
            break;
         case 'S':
            // Two characters skipped unchecked.
            cursor.offset += 2;
            break;
         case 'T':
            zone = parseZone(cursor);
            break;
         case 'U':
            // The number is taken as epoch milliseconds and replaces every field set so far; later
            // codes still adjust it.
            cal.setTimeInMillis(readSignedLong(cursor));
            break;
         case 'W':
            // Read and discarded.
            readSignedInt(cursor);
            break;
         case 'Y':
            // The year, read from exactly four characters.
            cal.set(1, readNumber(cursor, 4));
            break;
         case 'Z':
            // An offset given in seconds; for example -3600 becomes -3,600,000 ms.
            zone = readSignedInt(cursor) * 1000;
            break;
         case 'a':
            if (cursor.more() && cursor.isChar(' ')) {
               ++cursor.offset;
            }

            if (cursor.more() && cursor.isChar('p')) {
               secondHalf = true;
            }

            cursor.offset += 2;
            break;
         case 'c':
            // The whole input, not just the part at the cursor, is parsed as ISO text, and 25
            // characters are then skipped.
            cal.setTimeInMillis(IsoDateConverter.parseToMillis(cursor.value));
            cursor.offset += 25;
            break;
         case 'd':
            // A two-digit day; j below reads the day without padding.
            cal.set(5, readNumber(cursor, 2));
            break;
         case 'e':
            zone = parseZone(cursor);
            break;
         case 'g':
            // 12-hour values wait until after the loop and get 12 added when an afternoon marker
            // was seen; for example h=07 with pm sets HOUR to 19.
            hours = readSignedInt(cursor);
            break;
         case 'h':
            hours = readNumber(cursor, 2);
            break;
         case 'i':
            cal.set(12, readNumber(cursor, 2));
            break;
         case 'j':
            cal.set(5, readSignedInt(cursor));
            break;
         case 'l':
            // Skips through the first y in the input, which consumes a whole day name such as
            // Monday.
            while(cursor.more() && cursor.isNotChar('y')) {
               ++cursor.offset;
            }
            ++cursor.offset;
            break;
         case 'm':
            // Calendar months are zero-based, so 1 is subtracted; for example 03 sets MONTH to 2.
            cal.set(2, readNumber(cursor, 2) - 1);
            break;
         case 'n':
            cal.set(2, readSignedInt(cursor) - 1);
            break;
         case 'o':
            // ISO week-based years cannot be mapped back to a date, so parsing stops with an
            // error.
            throw new ParseException("Cannot set date based on ISO-8601 year number", cursor.offset);
         case 'r':
            // Expands to the fixed layout D, d F Y H:i:s O followed by the remaining codes, and
            // restarts the loop at 0 (i is -1 before the increment). The cursor keeps its
            // position.
            formatRaw = "D, d F Y H:i:s O" + formatRaw.substring(i + 1);
            i = -1;
            break;
         case 's':
            cal.set(13, readNumber(cursor, 2));
            break;
         case 't':
            cursor.offset += 2;
            break;
         case 'u':
            // Microseconds are divided by 1000 to give milliseconds; for example 123456 gives 123.
            cal.set(14, readSignedInt(cursor) / 1000);
            break;
         case 'w':
            ++cursor.offset;
            break;
         case 'y':
            // A two-digit year keeps the century of the calendar's current year. With no earlier Y
            // or U the calendar is still near the epoch, so 24 gives 1924.
            cal.set(1, cal.get(1) - cal.get(1) % 100 + readNumber(cursor, 2));
            break;
         case 'z':
            // Format days of the year count from 0 and Calendar's DAY_OF_YEAR counts from 1, so 1
            // is added.
            cal.set(6, readSignedInt(cursor) + 1);
            break;
         default:
            // Any other character is a literal that must match the input. Once the input is used
            // up, literals are ignored.
            if (cursor.more()) {
               if (cursor.isNotChar(formatRaw.charAt(i))) {
                  throw new ParseException("Problem with format \"" + formatRaw.charAt(i) + "\"  at " + i + " in \"" + formatRaw + '"', cursor.offset);
               }

               ++cursor.offset;
            }
         }
      }

      // The held 12-hour value is applied only here, so it does not matter where the am/pm code
      // sits in the format.
      if (hours != null) {
         cal.set(10, hours + (secondHalf ? 12 : 0));
      }

      long millis = cal.getTimeInMillis();
      int offset;
      if (zone != null) {
         offset = zone;
      } else {
         // With no parsed zone, the default zone's offset at that instant is used, which includes
         // daylight saving.
         offset = defaultTimeZone.getOffset(millis);
      }

      // The offset is subtracted; for example a parsed +01:00 zone (3,600,000) moves the result
      // one hour earlier.
      return millis - (long)offset;
   }

   /**
    * Signed offsets go to parseOffset. Otherwise up to three characters are tried against
    * ZONE_OFFSETS, dropping one character at a time, so EST is found before E; for example EST
    * gives -18,000,000 ms. With no match, the text up to the next space is passed to
    * TimeZone.getTimeZone. Empty text gives 0 without moving the cursor.
    */
   private static int parseZone(ParseCursor cursor) {
      if (cursor.more() && (cursor.isChar('+') || cursor.isChar('-'))) {
         return parseOffset(cursor);
      } else {
         String zoneData = null;
         String str = readChars(cursor, 3);

         // try the longest known abbreviation first, then shorter prefixes
         while(str.length() > 0) {
            Integer offset = ZONE_OFFSETS.get(str);
            if (offset != null) {
               cursor.offset += str.length();
               return offset * 3600 * 1000;
            }

            if (str.length() > 1) {
               // readChars does not move the cursor, so each shorter string is a prefix of the
               // same text.
               str = readChars(cursor, str.length() - 1);
            } else {
               break;
            }
         }

         StringBuilder zoneID = new StringBuilder();

         for(int i = cursor.offset; i < cursor.value.length() && cursor.value.charAt(i) != ' '; ++i) {
            zoneID.append(cursor.value.charAt(i));
         }

         if (zoneID.length() == 0) {
            return 0;
         } else {
            cursor.offset += zoneID.length();
            // TimeZone.getTimeZone falls back to GMT for unknown IDs, so an unrecognized name
            // gives 0.
            return TimeZone.getTimeZone(zoneID.toString()).getRawOffset();
         }
      }
   }

   /**
    * The colon is optional. For example -05:30 gives 5*60+30 = 330 minutes, returned as
    * -19,800,000 ms.
    */
   private static int parseOffset(ParseCursor cursor) {
      boolean negative = false;
      if (cursor.more()) {
         if (cursor.isChar('-')) {
            negative = true;
            ++cursor.offset;
         } else if (cursor.isChar('+')) {
            ++cursor.offset;
         }
      }

      int val = readNumber(cursor, 2) * 60;
      if (cursor.more() && cursor.isChar(':')) {
         ++cursor.offset;
      }

      val += readNumber(cursor, 2);
      // val is in minutes
      return (negative ? -1 : 1) * 60 * 1000 * val;
   }

   /**
    * Copies up to length characters from the cursor without advancing it; near the end of the
    * input the string is shorter, and at the end it is empty.
    */
   private static String readChars(ParseCursor cursor, int length) {
      char[] retval;
      int i = 0;
      for(retval = new char[length]; length-- > 0 && cursor.offset + i < cursor.value.length(); ++i) {
         retval[i] = cursor.value.charAt(cursor.offset + i);
      }

      return new String(retval, 0, i);
   }

   /**
    * After an optional sign, reads up to count characters as digits by subtracting '0' and
    * advances past them, stopping early at the end of the input. For example 07 gives 7 and -12
    * gives -12.
    */
   private static int readNumber(ParseCursor cursor, int count) {
      boolean negative = false;
      if (cursor.more()) {
         if (cursor.isChar('-')) {
            negative = true;
            ++cursor.offset;
         } else if (cursor.isChar('+')) {
            ++cursor.offset;
         }
      }

      int retval = 0;
      while(count-- > 0 && cursor.more()) {
         retval = retval * 10 + cursor.value.charAt(cursor.offset++) - 48;
      }

      if (negative) {
         retval = retval * -1;
      }

      return retval;
   }

   /**
    * Reads as many digits as follow an optional sign and stops at the first non-digit, leaving the
    * cursor there. For example +12x gives 12 with the cursor on x.
    */
   private static int readSignedInt(ParseCursor cursor) {
      boolean negative = false;
      if (cursor.more()) {
         if (cursor.isChar('-')) {
            negative = true;
            ++cursor.offset;
         } else if (cursor.isChar('+')) {
            ++cursor.offset;
         }
      }

      int retval;
      for(retval = 0; cursor.more() && cursor.isDigit(); retval = retval * 10 + cursor.value.charAt(cursor.offset++) - 48) {
      }

      if (negative) {
         retval = retval * -1;
      }

      return retval;
   }

   /**
    * Same as readSignedInt but with a long accumulator, for millisecond counts beyond int range.
    */
   private static long readSignedLong(ParseCursor cursor) {
      boolean negative = false;
      if (cursor.more()) {
         if (cursor.isChar('-')) {
            negative = true;
            ++cursor.offset;
         } else if (cursor.isChar('+')) {
            ++cursor.offset;
         }
      }

      long retval;
      for(retval = 0L; cursor.more() && cursor.isDigit(); retval = retval * 10L + (long)cursor.value.charAt(cursor.offset++) - 48L) {
      }

      if (negative) {
         retval = retval * -1L;
      }

      return retval;
   }

   /**
    * Object-typed entry for parseDateValue; arguments of other types fail the casts.
    */
   public Object parseDateObject(Object value, Object readContext, Object session) throws PhoenixException {
      return this.parseDateValue(value, (NativeColumn)readContext, (AbstractPhoenixSession)session);
   }

   static {
      // Months map to 1-based numbers, and callers subtract 1 for Calendar. Zone values are in
      // hours: named zones first, then single letters A to Z without J.
      FULL_MONTHS.put("January", 1);
      FULL_MONTHS.put("February", 2);
      FULL_MONTHS.put("March", 3);
      FULL_MONTHS.put("April", 4);
      FULL_MONTHS.put("May", 5);
      FULL_MONTHS.put("June", 6);
      FULL_MONTHS.put("July", 7);
      FULL_MONTHS.put("August", 8);
      FULL_MONTHS.put("September", 9);
      FULL_MONTHS.put("October", 10);
      FULL_MONTHS.put("November", 11);
      FULL_MONTHS.put("December", 12);
      SHORT_MONTHS.put("Jan", 1);
      SHORT_MONTHS.put("Feb", 2);
      SHORT_MONTHS.put("Mar", 3);
      SHORT_MONTHS.put("Apr", 4);
      SHORT_MONTHS.put("May", 5);
      SHORT_MONTHS.put("Jun", 6);
      SHORT_MONTHS.put("Jul", 7);
      SHORT_MONTHS.put("Aug", 8);
      SHORT_MONTHS.put("Sep", 9);
      SHORT_MONTHS.put("Oct", 10);
      SHORT_MONTHS.put("Nov", 11);
      SHORT_MONTHS.put("Dec", 12);
      ZONE_OFFSETS.put("UT", 0);
      ZONE_OFFSETS.put("UTC", 0);
      ZONE_OFFSETS.put("GMT", 0);
      ZONE_OFFSETS.put("EST", -5);
      ZONE_OFFSETS.put("EDT", -4);
      ZONE_OFFSETS.put("CST", -6);
      ZONE_OFFSETS.put("CDT", -5);
      ZONE_OFFSETS.put("MST", -7);
      ZONE_OFFSETS.put("MDT", -6);
      ZONE_OFFSETS.put("PST", -8);
      ZONE_OFFSETS.put("PDT", -7);
      ZONE_OFFSETS.put("A", 1);
      ZONE_OFFSETS.put("B", 2);
      ZONE_OFFSETS.put("C", 3);
      ZONE_OFFSETS.put("D", 4);
      ZONE_OFFSETS.put("E", 5);
      ZONE_OFFSETS.put("F", 6);
      ZONE_OFFSETS.put("G", 7);
      ZONE_OFFSETS.put("H", 8);
      ZONE_OFFSETS.put("I", 9);
      ZONE_OFFSETS.put("K", 10);
      ZONE_OFFSETS.put("L", 11);
      ZONE_OFFSETS.put("M", 12);
      ZONE_OFFSETS.put("N", -1);
      ZONE_OFFSETS.put("O", -2);
      ZONE_OFFSETS.put("P", -3);
      ZONE_OFFSETS.put("Q", -4);
      ZONE_OFFSETS.put("R", -5);
      ZONE_OFFSETS.put("S", -6);
      ZONE_OFFSETS.put("T", -7);
      ZONE_OFFSETS.put("U", -8);
      ZONE_OFFSETS.put("V", -9);
      ZONE_OFFSETS.put("W", -10);
      ZONE_OFFSETS.put("X", -11);
      ZONE_OFFSETS.put("Y", -12);
      ZONE_OFFSETS.put("Z", 0);
      // Matches a four-digit year, month, day, a T or space, HH:mm:ss, an optional ±hh[:]mm offset
      // and any trailing text.
      DATE_PATTERN = Pattern.compile("[0-9][0-9][0-9][0-9]-(0?[1-9]|1[012])-(0[1-9]?|[12][0-9]|3[01])[T ](0?[0-9]|1[0-9]|2[0-3]):[0-5][0-9]:[0-5][0-9]([-+][01][0-9]:?[0-5][0-9])?.*");
   }

   /**
    * The current position in the input, moved by every reader. isChar, isNotChar and isDigit index
    * the string directly and throw at the end of the input, so callers check more() first.
    */
   private static class ParseCursor {
      int offset;
      String value;

      ParseCursor(String string) {
         this.value = string;
         this.offset = 0;
      }

      boolean isChar(char chr) {
         return this.value.charAt(this.offset) == chr;
      }

      boolean isNotChar(char chr) {
         return this.value.charAt(this.offset) != chr;
      }

      boolean more() {
         return this.offset < this.value.length();
      }

      boolean isDigit() {
         return this.value.charAt(this.offset) >= '0' && this.value.charAt(this.offset) <= '9';
      }
   }
}
