package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeColumn;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.AbstractColumnType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.LongSeconds;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ValueConverter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ValueFormatter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.convert.DateTimeParser;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Session;

import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Handles conversion of DATETIME columns.
 *
 * @see com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.convert.DateTimeParser
 * @see com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ValueConverter
 * @see com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ValueFormatter
 */
public class DateTimeHandler extends AbstractValueConverter {
    /**
     * Singleton instance.
     */
    public final static DateTimeHandler INSTANCE = new DateTimeHandler();

    /**
     * ISO 8601 pattern with a time zone offset.
     */
    static final String ISO_DATE_TIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    /**
     * RFC 1123 pattern.
     */
    static final String RFC_1123_PATTERN = "EEE, dd MMM yyyy HH:mm:ss z";

    /**
     * Cache of SimpleDateFormat objects by pattern; access is synchronized on the map.
     */
    static final Map<String, SimpleDateFormat> formatCache = new HashMap<>();

    /**
     * Day-of-week names mapped to their numbers.
     */
    private final static Map<String, Integer> dayOfWeekNumbers = new HashMap<>();

    /**
     * Month names mapped to their numbers.
     */
    private final static Map<String, Integer> monthNumbers = new HashMap<>();

    static {
        dayOfWeekNumbers.put("Sun", 0);
        dayOfWeekNumbers.put("Sunday", 0);
        dayOfWeekNumbers.put("Mon", 1);
        dayOfWeekNumbers.put("Monday", 1);
        dayOfWeekNumbers.put("Tue", 2);
        dayOfWeekNumbers.put("Tuesday", 2);
        dayOfWeekNumbers.put("Wed", 3);
        dayOfWeekNumbers.put("Wednesday", 3);
        dayOfWeekNumbers.put("Thu", 4);
        dayOfWeekNumbers.put("Thursday", 4);
        dayOfWeekNumbers.put("Fri", 5);
        dayOfWeekNumbers.put("Friday", 5);
        dayOfWeekNumbers.put("Sat", 6);
        dayOfWeekNumbers.put("Saturday", 6);
        monthNumbers.put("Jan", 1);
        monthNumbers.put("January", 1);
        monthNumbers.put("Feb", 2);
        monthNumbers.put("February", 2);
        monthNumbers.put("Mar", 3);
        monthNumbers.put("March", 3);
        monthNumbers.put("Apr", 4);
        monthNumbers.put("April", 4);
        monthNumbers.put("May", 5);
        monthNumbers.put("Jun", 6);
        monthNumbers.put("June", 6);
        monthNumbers.put("Jul", 7);
        monthNumbers.put("July", 7);
        monthNumbers.put("Aug", 8);
        monthNumbers.put("August", 8);
        monthNumbers.put("Sep", 9);
        monthNumbers.put("September", 9);
        monthNumbers.put("Oct", 10);
        monthNumbers.put("October", 10);
        monthNumbers.put("Nov", 11);
        monthNumbers.put("November", 11);
        monthNumbers.put("Dec", 12);
        monthNumbers.put("December", 12);
    }

    /**
     * Parses DATETIME data.
     *
     * @param value Native column value.
     * @param nc    Native column to get the value from.
     * @param asi   Session used when reporting a parse error.
     * @return A LongSeconds object, or null if the value cannot be parsed and errors are tolerated.
     * @throws PhoenixException Thrown when the value cannot be parsed and strict enforcement of types is on.
     */
    public LongSeconds toTimestamp(Object value, NativeColumn nc, AbstractPhoenixSession asi) throws PhoenixException {
        // Non-String values fail the cast with a ClassCastException before any parsing is tried.
        try {
            return parseTimestamp((String) value, nc.getInternalType(), nc.getFormatting(), nc.isNullOnError());
        } catch (ParseException ex) {
            // A parse error is raised only when the column neither maps errors to null nor has a
            // lenient type. Otherwise execution falls through to the null return.
            if (!nc.isNullOnError() && !nc.getType().isLenient()) {
                throw PhoenixErrorFactory.createFieldSyntaxError(asi, nc, ex, null);
            }
        }
        return null;
    }

    /**
     * Formats the DATETIME value with the ISO or RFC 1123 pattern for those formattings (ISO for a null or
     * empty one, as parsing reads it), otherwise with the column's formatting as the pattern.
     *
     * @param value LongSeconds object to format.
     * @param nc    Native column to get the formatting from.
     * @param asi   This parameter is not used.
     * @return A String description of the LongSeconds value.
     * @throws PhoenixException This exception is never thrown.
     */
    public Object formatDefault(LongSeconds value, NativeColumn nc, AbstractPhoenixSession asi) throws PhoenixException {
        String formatting = nc.getFormatting();
        String pattern;
        // The formatting constants are compared by reference, so only the shared constant
        // instances select these branches; null or empty takes ISO, as in parsing. Any other
        // string, even an equal one, is used as a SimpleDateFormat pattern.
        if (formatting == null || formatting.isEmpty() || formatting == AbstractColumnType.TYPE_ISO_TZ
                || formatting == AbstractColumnType.TYPE_LITERAL || formatting == AbstractColumnType.TYPE_ISO) {
            pattern = ISO_DATE_TIME_PATTERN;
        } else if (formatting == AbstractColumnType.TYPE_RFC1123) {
            pattern = RFC_1123_PATTERN;
        } else {
            pattern = formatting;
        }
        return formatTimestamp(value, pattern);
    }

    /**
     * Formats the DATETIME value as specified in the column's type.
     *
     * @param value LongSeconds object to format.
     * @param nc    Native column to get the column's type from.
     * @param asi   This parameter is not used.
     * @return A formatted description of the LongSeconds value.
     * @throws PhoenixException This exception is never thrown.
     */
    public Object formatByType(LongSeconds value, NativeColumn nc, AbstractPhoenixSession asi) throws PhoenixException {
        String formatting = nc.getFormatting();
        String pattern;
        if (formatting == AbstractColumnType.TYPE_LITERAL) {
            // The doubled quotes are literal single quotes. This yields the word datetime followed
            // by the quoted timestamp, with no zone.
            pattern = "'datetime'''yyyy-MM-dd'T'HH:mm:ss.SSS''";
        } else {
            pattern = formatting;
        }
        // This second chain overrides the pattern chosen above for ISO, ISO_TZ (or no formatting)
        // and RFC1123.
        // TYPE_LITERAL matches none of its branches, so it keeps the literal pattern.
        if (formatting == AbstractColumnType.TYPE_ISO) {
            pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS";
        } else if (formatting == null || formatting.isEmpty() || formatting == AbstractColumnType.TYPE_ISO_TZ) {
            pattern = ISO_DATE_TIME_PATTERN;
        } else if (formatting == AbstractColumnType.TYPE_RFC1123) {
            pattern = RFC_1123_PATTERN;
        }
        return formatTimestamp(value, pattern);
    }

    /**
     * Formats the DATETIME value as internal data.
     *
     * @param value LongSeconds object to format.
     * @param nc    This parameter is not used.
     * @param asi   This parameter is not used.
     * @return A String value to send to the server
     * @throws PhoenixException This exception is never thrown.
     */
    public String formatValue(LongSeconds value, NativeColumn nc, AbstractPhoenixSession asi) throws PhoenixException {
        return ValueFormatter.timestampToString(value);
    }

    /**
     * Performs the main work of parsing the DATETIME data.
     *
     * @param value         The raw String data.
     * @param internalType  The internal data type.
     * @param format        The column's type.
     * @param stringIsError If true, a value that the column's own pattern cannot parse yields null instead of an
     *                      exception.
     * @return A LongSeconds object, or null if the value cannot be parsed.
     * @throws ParseException Thrown when the value cannot be parsed.
     */
    public static LongSeconds parseTimestamp(String value, int internalType, String format, boolean stringIsError)
            throws ParseException {
        // A null, empty or ISO-style format always takes the ISO parser. A null result from that
        // parser is returned as null whatever stringIsError says.
        if (format == null || format.isEmpty() || format == AbstractColumnType.TYPE_ISO_TZ
                || format == AbstractColumnType.TYPE_LITERAL || format == AbstractColumnType.TYPE_ISO) {
            long[] array = DateTimeParser.parseIsoTimestamp(value,
                    (internalType == Types.DATE) ? 1 : 3, 0);
            if (array == null) {
                return null;
            }
            // The three elements go in the same order as the seconds, nanoseconds and offset
            // arguments passed below.
            return ValueConverter.timestampWithScale(array[0], (int) array[1], (int) array[2]);
        }
        long time;
        if (format == AbstractColumnType.TYPE_RFC1123) {
            // Parse errors from the RFC 1123 and epoch branches always propagate, because
            // stringIsError is only consulted for custom patterns.
            time = parseRfc1123Millis(value);
        } else if (format == AbstractColumnType.TYPE_EPOCH) {
            time = DateTimeParser.parseEpochMillis(value, 1000);
        } else {
            // The lock covers parsing as well as the cache lookup, since the cached
            // SimpleDateFormat instances are shared and are not thread-safe.
            synchronized (formatCache) {
                SimpleDateFormat dateFormat = getFormat(format);
                try {
                    time = dateFormat.parse(value).getTime();
                    // A DATE parsed with a custom pattern returns here and skips the client time
                    // zone adjustment below. DATE values from the RFC 1123 and epoch branches are
                    // still adjusted.
                    if (internalType == Types.DATE) {
                        return ValueConverter.timestampFromMillis(time);
                    }
                } catch (ParseException parseException) {
                    if (stringIsError) {
                        return null;
                    }
                    throw parseException;
                }
            }
        }
        // Splits milliseconds into whole seconds and a remainder. For example, 1234567 gives 567
        // ms and 1234 s. The subtraction makes the division exact, and a negative time gives a
        // negative remainder: -1500 gives -500 ms and -1 s.
        int milliseconds = (int) (time % 1000L);
        time = (time - milliseconds) / 1000L;
        int timeZoneOffsetSeconds = 0;
        // Without a current session the offset is 0. Otherwise it is the client zone's offset at
        // this instant, so daylight saving is included.
        Session session = Session.current();
        if (session != null) {
            timeZoneOffsetSeconds = session.clientCalendar.getTimeZone()
                    .getOffset(time * 1000L + milliseconds) / 1000;
        }
        // The millisecond remainder becomes nanoseconds (×1,000,000). With a client zone one hour
        // ahead, the offset is 3600, so 3600 s is stored as 0 s.
        return ValueConverter.timestampWithScale(time - timeZoneOffsetSeconds, milliseconds * 1000000,
                timeZoneOffsetSeconds);
    }

    /**
     * Formats the LongSeconds object into the format specified.
     *
     * @param value   LongSeconds object to format.
     * @param pattern The format to return the value in, or the epoch formatting for epoch milliseconds.
     * @return A formatted description of the LongSeconds value.
     * @throws IllegalArgumentException Thrown when the pattern cannot be applied.
     */
    static String formatTimestamp(Object value, final String pattern) throws IllegalArgumentException {
        if (value instanceof LongSeconds) {
            LongSeconds s = (LongSeconds) value;
            // setNanos replaces the whole fractional second, so the seconds must be set first with
            // no millisecond part.
            Timestamp tmp = new Timestamp(s.getSeconds() * 1000L);
            tmp.setNanos(s.getNanos());
            value = tmp;
        }
        // Epoch output is matched by reference and returns plain milliseconds. It assumes value is
        // a LongSeconds or a Timestamp.
        if (pattern == AbstractColumnType.TYPE_EPOCH) {
            return Long.toString(((Timestamp) value).getTime());
        }
        synchronized (formatCache) {
            SimpleDateFormat fmt = getFormat(pattern);
            return fmt.format(value);
        }
    }

    /**
     * Caches and returns SimpleDateFormat objects.
     *
     * @param pattern The format pattern for the SimpleDateFormat object that will be returned.
     * @return A SimpleDateFormat object using the specified pattern; if a matching one didn't exist it will be made.
     */
    static SimpleDateFormat getFormat(String pattern) {
        // Callers must hold the formatCache lock, because the map is a plain HashMap. Both callers
        // in this class do. Every cached format uses DEFAULT_TIME_ZONE, and an invalid pattern
        // throws IllegalArgumentException from the constructor.
        SimpleDateFormat fmt = formatCache.get(pattern);
        if (fmt == null) {
            fmt = new SimpleDateFormat(pattern);
            fmt.setTimeZone(StringUtils.DEFAULT_TIME_ZONE);
            formatCache.put(pattern, fmt);
        }
        return fmt;
    }

    /**
     * Parses an RFC1123 string.
     *
     * @param value The raw String data.
     * @return The timestamp represented by the String in milliseconds.
     * @throws ParseException Thrown when the value cannot be parsed.
     */
    static long parseRfc1123Millis(String value) throws ParseException {
        String timezone = null;

        // The padding of " ." tokens means lookups past the real fields find "." instead of
        // running off the array. A "." in the zone position means no zone was given. Splitting on
        // '-', ',' and ' ' yields empty tokens between adjacent separators; for example, "Mon, "
        // gives "Mon" and "". The loops below skip those empty tokens.
        String[] group = (value.trim() + " . . . . . . . . . .").split("[-, ]");

        int index = 0;
        // The first token must be a day name, matched case-sensitively in short or long form. Its
        // number is never used.
        if (!dayOfWeekNumbers.containsKey(group[index++])) {
            throw new ParseException("Cannot find day of week at start of value", 0);
        }
        while (group[index].isEmpty()) {
            index++;
        }
        // Two layouts are accepted. One is day-name, month, day, HH:mm:ss, year. The other is
        // day-name, day, month, year, HH:mm:ss, optional zone; in this layout, hyphens may
        // separate the day, month and year.
        boolean isMonthFirst = monthNumbers.containsKey(group[index]);
        Integer monthNbr;
        Integer dayNbr;
        if (isMonthFirst) {
            monthNbr = monthNumbers.get(group[index++]);
            while (group[index].isEmpty()) {
                index++;
            }
            dayNbr = parseDigits(group[index++]);
        } else {
            dayNbr = parseDigits(group[index++]);
            while (group[index].isEmpty()) {
                index++;
            }
            monthNbr = monthNumbers.get(group[index++]);
        }
        while (group[index].isEmpty()) {
            index++;
        }
        Integer hourNbr;
        Integer minuteNbr;
        Integer secondNbr;
        Integer yearNbr;
        if (isMonthFirst) {
            // The pattern fixes the field positions, so the substrings at 0-2, 3-5 and 6-8 are
            // always two digits. Hours up to 29 pass this check.
            if (!TIME_PATTERN.matcher(group[index].toString()).matches()) {
                throw new ParseException("Expected HH:MM:SS at group", index);
            }
            hourNbr = parseDigits(group[index].substring(0, 2));
            minuteNbr = parseDigits(group[index].substring(3, 5));
            secondNbr = parseDigits(group[index++].substring(6, 8));
            while (group[index].isEmpty()) {
                index++;
            }
            yearNbr = parseDigits(group[index++]);
        } else {
            yearNbr = parseDigits(group[index++]);
            // Two-digit years
            if (yearNbr != null && yearNbr < 100) {
                // Only the day-first layout expands two-digit years. For example, 68 becomes 2068
                // and 69 becomes 1969.
                yearNbr = yearNbr + ((yearNbr < 69) ? 2000 : 1900);
            }
            while (group[index].isEmpty()) {
                index++;
            }
            if (!TIME_PATTERN.matcher(group[index].toString()).matches()) {
                throw new ParseException("Expected HH:MM:SS at group", index);
            }
            hourNbr = parseDigits(group[index].substring(0, 2));
            minuteNbr = parseDigits(group[index].substring(3, 5));
            secondNbr = parseDigits(group[index++].substring(6, 8));
        }
        if (hourNbr == null || minuteNbr == null || secondNbr == null) {
            throw new ParseException("HH:MM:SS portion of timestamp not formatted properly", 0);
        }
        if (yearNbr == null || yearNbr < 1 || yearNbr > 9999) {
            throw new ParseException("Year portion of timestamp not formatted properly", 0);
        }
        // The day is checked against 1..31 only, not against the length of the month.
        if (dayNbr == null || dayNbr < 1 || dayNbr > 31 || monthNbr == null || monthNbr < 1 || monthNbr > 12) {
            throw new ParseException("Day/Month portion of timestamp not formatted properly", 0);
        }
        while (group[index].isEmpty()) {
            index++;
        }
        // An unrecognised zone name is treated as GMT by TimeZone.getTimeZone. A missing zone
        // defaults to UTC.
        if (!group[index].equals(".")) {
            timezone = group[index];
        }
        if (timezone == null) {
            timezone = "UTC";
        }
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone(timezone));
        // Zeroing the time first clears the millisecond field, which the set call below leaves
        // untouched. Calendar months are zero-based, hence monthNbr - 1.
        cal.setTimeInMillis(0);
        cal.set(yearNbr, monthNbr - 1, dayNbr, hourNbr, minuteNbr, secondNbr);
        return cal.getTimeInMillis();
    }

    /**
     * Parses a String as a non-negative integer.
     *
     * @param digits The String to parse.
     * @return An Integer of the parsed value, or null if the String contained any characters other than 0 - 9.
     */
    private static Integer parseDigits(String digits) {
        // An empty string returns 0. There is no overflow check, so more than nine or ten digits
        // silently wraps around the int range.
        int val = 0;
        for (int i = 0; i < digits.length(); i++) {
            char ch = digits.charAt(i);
            if (ch < '0' || ch > '9') {
                return null;
            }
            val = val * 10 + ch - '0';
        }
        return Integer.valueOf(val);
    }

    /**
     * These overrides cast their arguments. Values that are not LongSeconds, or column and session
     * objects of other types, fail with ClassCastException.
     */
    @Override
    public Object toDisplayString(Object value, NativeColumn nc, AbstractPhoenixSession asi) throws PhoenixException {
        return formatByType((LongSeconds) value, nc, asi);
    }

    @Override
    public Object toObject(Object value, NativeColumn nc, AbstractPhoenixSession asi)
            throws PhoenixException {
        return formatDefault((LongSeconds) value, nc, asi);
    }

    @Override
    public String getText(Object value, Object column, Object session) throws PhoenixException {
        return formatValue((LongSeconds) value, (NativeColumn) column, (AbstractPhoenixSession) session);
    }

    @Override
    public Object getDisplayString(Object value, Object column, Object session) throws PhoenixException {
        return formatByType((LongSeconds) value, (NativeColumn) column, (AbstractPhoenixSession) session);
    }

    @Override
    public Object getObject(Object value, Object column, Object session) throws PhoenixException {
        return formatDefault((LongSeconds) value, (NativeColumn) column, (AbstractPhoenixSession) session);
    }

    @Override
    public Object parseObject(Object value, Object column, Object session) throws PhoenixException {
        return toTimestamp(value, (NativeColumn) column, (AbstractPhoenixSession) session);
    }

    // Match the pattern of 00:00:00 for RFC1123 time values to assist with parsing them
    private static final Pattern TIME_PATTERN = Pattern.compile("[012][0-9]:[0-5][0-9]:[0-5][0-9]");
}
