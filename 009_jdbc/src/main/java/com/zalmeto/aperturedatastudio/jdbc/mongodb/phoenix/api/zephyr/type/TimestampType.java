/*
 * Converts timestamp values between text and LongValue in both directions, choosing the text
 * layout from the column's formatting setting. Parsing goes through parseTimestamp, where
 * ISO-style settings use DateTimeConverter, the RFC setting uses the hand-written parseDateTime,
 * epoch-millis uses DateTimeConverter.parseEpoch, and any other string is a SimpleDateFormat
 * pattern. Formatting goes through formatTimestamp, which first turns a LongValue into a
 * java.sql.Timestamp. Patterns live in a static cache of SimpleDateFormat objects shared by all
 * threads, so every call to getFormat, and every use of the formatter it returns, happens inside
 * synchronized (formatCache).
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.NativeMetaField;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.BaseColumnType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.LongValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.NumericValues;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.ValueFormatter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.convert.DateTimeConverter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlSession;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Converts timestamp values between native text, query text and LongValue. Format names are
 * compared by identity (==), so only the BaseColumnType constants themselves select the special
 * branches; null or empty takes the ISO form, as in parsing, and any other string is used as a
 * SimpleDateFormat pattern.
 */
public class TimestampType extends AbstractTypeConverter {

    public static final TimestampType INSTANCE = new TimestampType();

    /**
     * Default native pattern; Z writes the zone as a numeric offset such as +0000.
     */
    static final String ISO_TIMESTAMP_FORMAT = "yyyy-MM-dd\'T\'HH:mm:ss.SSSZ";
    static final String HTTP_DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss z";

    /**
     * Holds one formatter per pattern string, keyed by equals, created on first use and never
     * evicted. SimpleDateFormat keeps mutable state, so the map and its formatters are guarded by
     * locking on this map.
     */
    final static Map<String, SimpleDateFormat> formatCache;

    /**
     * Matches exactly two-digit hour, minute and second such as 09:05:00; parseDateTime reads the
     * digits at offsets 0, 3 and 6, which this shape guarantees.
     */
    private final static Pattern TIME_PATTERN = Pattern.compile("[012][0-9]:[0-5][0-9]:[0-5][0-9]");

    static {
        formatCache = new HashMap<>();
    }

    /**
     * Only the keys are consulted, to check that an RFC value starts with a day name; matching is
     * case-sensitive, so "sun" is rejected.
     */
    private final static Map<String, Integer> DAY_OF_WEEK_BY_NAME = new HashMap<>();

    static {
        DAY_OF_WEEK_BY_NAME.put("Sun", 0);
        DAY_OF_WEEK_BY_NAME.put("Sunday", 0);
        DAY_OF_WEEK_BY_NAME.put("Mon", 1);
        DAY_OF_WEEK_BY_NAME.put("Monday", 1);
        DAY_OF_WEEK_BY_NAME.put("Tue", 2);
        DAY_OF_WEEK_BY_NAME.put("Tuesday", 2);
        DAY_OF_WEEK_BY_NAME.put("Wed", 3);
        DAY_OF_WEEK_BY_NAME.put("Wednesday", 3);
        DAY_OF_WEEK_BY_NAME.put("Thu", 4);
        DAY_OF_WEEK_BY_NAME.put("Thursday", 4);
        DAY_OF_WEEK_BY_NAME.put("Fri", 5);
        DAY_OF_WEEK_BY_NAME.put("Friday", 5);
        DAY_OF_WEEK_BY_NAME.put("Sat", 6);
        DAY_OF_WEEK_BY_NAME.put("Saturday", 6);
    }

    /**
     * Month names map to 1-based numbers, and parseDateTime subtracts one for Calendar; only
     * exact-case names are found.
     */
    private final static Map<String, Integer> MONTH_BY_NAME = new HashMap<>();

    static {
        MONTH_BY_NAME.put("Jan", 1);
        MONTH_BY_NAME.put("January", 1);
        MONTH_BY_NAME.put("Feb", 2);
        MONTH_BY_NAME.put("February", 2);
        MONTH_BY_NAME.put("Mar", 3);
        MONTH_BY_NAME.put("March", 3);
        MONTH_BY_NAME.put("Apr", 4);
        MONTH_BY_NAME.put("April", 4);
        MONTH_BY_NAME.put("May", 5);
        MONTH_BY_NAME.put("Jun", 6);
        MONTH_BY_NAME.put("June", 6);
        MONTH_BY_NAME.put("Jul", 7);
        MONTH_BY_NAME.put("July", 7);
        MONTH_BY_NAME.put("Aug", 8);
        MONTH_BY_NAME.put("August", 8);
        MONTH_BY_NAME.put("Sep", 9);
        MONTH_BY_NAME.put("September", 9);
        MONTH_BY_NAME.put("Oct", 10);
        MONTH_BY_NAME.put("October", 10);
        MONTH_BY_NAME.put("Nov", 11);
        MONTH_BY_NAME.put("November", 11);
        MONTH_BY_NAME.put("Dec", 12);
        MONTH_BY_NAME.put("December", 12);
    }

    /**
     * Precondition: value is a String. A null result can also come from parseTimestamp itself,
     * without any exception.
     */
    public LongValue parseToJava(Object value, NativeMetaField meta, RestSession dataSession)
            throws PhoenixException {
        try {
            return parseTimestamp((String) value, meta.getSqlType(), meta.getFormatting(), meta.canIgnoreError());
        } catch (ParseException pe) {
            if (!meta.canIgnoreError() && !meta.getNativeType().isErrorIgnorable()) {
                throw ExceptionFactory.fieldSyntaxError(dataSession, meta, pe, null);
            }

            return null;
        }
    }

    public Object toNativeValue(LongValue value, NativeMetaField meta, RestSession dataSession)
            throws PhoenixException {
        String format = meta.getFormatting();
        // No setting, or any ISO-style setting, writes the full ISO pattern with milliseconds and
        // offset; the RFC setting writes the HTTP pattern; any other string is used as the
        // pattern.
        if (format == null || format.isEmpty() || format == BaseColumnType.ISO_DATE_FORMAT
                || format == BaseColumnType.TYPED_LITERAL_FORMAT || format == BaseColumnType.PLAIN_LITERAL_FORMAT) {
            format = ISO_TIMESTAMP_FORMAT;
        } else if (format == BaseColumnType.RFC_DATE_FORMAT) {
            format = HTTP_DATE_FORMAT;
        }

        return formatTimestamp(value, format);
    }

    public Object toQueryValue(LongValue value, NativeMetaField meta, RestSession dataSession)
            throws PhoenixException {
        String format = meta.getFormatting();
        // The typed literal writes the word datetime followed by the quoted value,
        // datetime'yyyy-MM-ddTHH:mm:ss.SSS', with no zone. The new string is not identical to any
        // constant, so the checks below leave it unchanged.
        if (format == BaseColumnType.TYPED_LITERAL_FORMAT) {
            format = "\'datetime\'\'\'yyyy-MM-dd\'T\'HH:mm:ss.SSS\'\'";
        }

        // Unlike the native form, the plain literal drops the zone offset, while no setting or the
        // ISO setting keeps it.
        if (format == BaseColumnType.PLAIN_LITERAL_FORMAT) {
            format = "yyyy-MM-dd\'T\'HH:mm:ss.SSS";
        } else if (format == null || format.isEmpty() || format == BaseColumnType.ISO_DATE_FORMAT) {
            format = "yyyy-MM-dd\'T\'HH:mm:ss.SSSZ";
        } else if (format == BaseColumnType.RFC_DATE_FORMAT) {
            format = "EEE, dd MMM yyyy HH:mm:ss z";
        }

        return formatTimestamp(value, format);
    }

    /**
     * Display text ignores formatting and metadata; ValueFormatter alone decides it.
     */
    public String toStringValue(LongValue value, NativeMetaField meta, RestSession dataSession) throws PhoenixException {
        return ValueFormatter.timestampToString(value);
    }

    /**
     * sqlType 91 is java.sql.Types.DATE, which selects a different DateTimeConverter mode and, for
     * custom patterns, a date result.
     */
    public static LongValue parseTimestamp(String value, int sqlType, String format, boolean ignoreError) throws ParseException {
        if (format == null || format.isEmpty() || format == BaseColumnType.ISO_DATE_FORMAT
                || format == BaseColumnType.TYPED_LITERAL_FORMAT || format == BaseColumnType.PLAIN_LITERAL_FORMAT) {
            // The three components go straight into timestampValue. A null array becomes a null
            // result without a ParseException, so parseToJava's error handling never sees it.
            long[] components = DateTimeConverter.parseComponents(value, sqlType == 91 ? 1 : 3, 0);
            if (components == null) {
                return null;
            }

            return NumericValues.timestampValue(components[0], (int) components[1], (int) components[2]);
        }

        long time;
        // RFC and epoch-millis parsing run outside the lock because they use no cached formatter;
        // a ParseException from parseDateTime is not caught here.
        if (format == BaseColumnType.RFC_DATE_FORMAT) {
            time = parseDateTime(value);
        } else if (format == BaseColumnType.EPOCH_MILLIS_FORMAT) {
            time = DateTimeConverter.parseEpoch(value, 1000);
        } else {
            // Both getFormat and sdf.parse must run under the cache lock, because the cached
            // SimpleDateFormat is shared.
            synchronized (formatCache) {
                SimpleDateFormat sdf = getFormat(format);
                try {
                    time = sdf.parse(value).getTime();
                    // For DATE, the milliseconds are wrapped directly, skipping the seconds and
                    // offset split below.
                    if (sqlType == 91) {
                        // Return a Date
                        return NumericValues.dateValue(time);
                    }
                } catch (ParseException pe) {
                    // With ignoreError set, a pattern mismatch gives null; otherwise the exception
                    // is rethrown for parseToJava to report.
                    if (ignoreError) {
                        return null;
                    }

                    throw pe;
                }
            }
        }

        // time is in milliseconds, so nanos holds the millisecond part: 1500 gives nanos 500 and
        // seconds 1, and 500 * 1000000 = 500000000 is passed on.
        int nanos = (int) (time % 1000);
        long seconds = (time - nanos) / 1000;

        int timeZoneSeconds = 0;
        // The offset is that of the current SqlSession's calendar zone at this instant, in
        // seconds, and stays 0 without a session. For example, 3600000 ms gives 3600, which is
        // subtracted from seconds and also passed as the third argument.
        SqlSession session = SqlSession.current();
        if (session != null) {
            timeZoneSeconds = session.getCalendar().getTimeZone().getOffset(time) / 1000;
        }

        return NumericValues.timestampValue(seconds - timeZoneSeconds, nanos * 1000000, timeZoneSeconds);
    }

    /**
     * Precondition: object is a LongValue or a value SimpleDateFormat.format accepts, and the
     * epoch-millis branch needs a Timestamp. IllegalArgumentException comes from a bad pattern or
     * an unformattable object.
     */
    static String formatTimestamp(Object object, String format) throws IllegalArgumentException {
        if (object instanceof LongValue) {
            LongValue value = (LongValue) object;
            // The constructor gets whole seconds as milliseconds, so the fraction comes only from
            // setNanos; seconds 1 with nanos 500000000 gives getTime 1500.
            Timestamp timestamp = new Timestamp(value.asLong() * 1000);
            timestamp.setNanos(value.getNanos());
            object = timestamp;
        }

        if (format == BaseColumnType.EPOCH_MILLIS_FORMAT) {
            // Epoch text is the millisecond count including the fraction, so "1500" for the value
            // above.
            return Long.toString(((Timestamp) object).getTime());
        }

        synchronized (formatCache) {
            return getFormat(format).format(object);
        }
    }

    /**
     * Not synchronized itself, so callers must hold the formatCache lock. A new formatter is bound
     * to StringUtils.TIME_ZONE before caching, so every cached pattern formats and parses in that
     * zone.
     */
    static SimpleDateFormat getFormat(String format) {
        SimpleDateFormat sdf = formatCache.get(format);
        if (sdf == null) {
            sdf = new SimpleDateFormat(format);
            sdf.setTimeZone(StringUtils.TIME_ZONE);
            formatCache.put(format, sdf);
        }

        return sdf;
    }

    /**
     * Returns epoch milliseconds for either layout below, throwing ParseException when the day
     * name, time, year, day or month is missing or out of range.
     */
    static long parseDateTime(String dateTimeString) throws ParseException {
        // <day-of-week>, <month> <day-of-month> <hour>:<minute>:<second> <year> [<zone>]
        // <day-of-week>, <day-of-month> <month> <year> <hour>:<minute>:<second> [<zone>]

        Integer min, hour, sec, day, month, year;
        min = hour = sec = day = month = year = null;
        String zone = null;

        // Ten "." groups are appended so the index can run past the real tokens without going out
        // of bounds. Splitting on '-', ',' and space turns ", " into an empty group, which the
        // loops below skip.
        String[] groups = (dateTimeString.trim() + " . . . . . . . . . .").split("[-, ]");
        int index = 0;

        // The value must start with the day of week
        if (!DAY_OF_WEEK_BY_NAME.containsKey(groups[index++])) {
            throw new ParseException("Cannot find day of week at start of value", 0);
        }

        // Skip empty groups (extra separators)
        while (groups[index].isEmpty()) {
            index++;
        }

        // A month name after the day name means the month-first layout, with time before year;
        // anything else means day-first, with year before time.
        boolean isMonthFirst = MONTH_BY_NAME.containsKey(groups[index]);

        if (isMonthFirst) {
            month = MONTH_BY_NAME.get(groups[index++]);

            // Skip empty groups
            while (groups[index].isEmpty()) {
                index++;
            }

            day = parseDigits(groups[index++]);
        } else {
            day = parseDigits(groups[index++]);

            // Skip empty groups
            while (groups[index].isEmpty()) {
                index++;
            }

            // In the day-first layout, an unknown month name gives null here and is rejected by
            // the range check below.
            month = MONTH_BY_NAME.get(groups[index++]);
        }

        // Skip empty groups
        while (groups[index].isEmpty()) {
            index++;
        }

        if (isMonthFirst) {
            // Time is next, accounting for colons
            if (TIME_PATTERN.matcher(groups[index]).matches()) {
                hour = parseDigits(groups[index].substring(0, 2));
                min = parseDigits(groups[index].substring(3, 5));
                sec = parseDigits(groups[index].substring(6, 8));
                index++;
            } else {
                throw new ParseException("Expected HH:MM:SS at group", index);
            }

            // Skip empty groups
            while (groups[index].isEmpty()) {
                index++;
            }

            // Year follows the time
            year = parseDigits(groups[index++]);
        } else {
            // Year is next
            year = parseDigits(groups[index++]);

            // Expand from two to four digit year, if required
            if (year != null && year < 100) {
                // Only day-first years are widened: 68 becomes 2068 and 69 becomes 1969, while a
                // month-first year is taken as written.
                year += year < 69 ? 2000 : 1900;
            }

            // Skip empty groups
            while (groups[index].isEmpty()) {
                index++;
            }

            // Time follows, accounting for colons
            if (TIME_PATTERN.matcher(groups[index]).matches()) {
                hour = parseDigits(groups[index].substring(0, 2));
                min = parseDigits(groups[index].substring(3, 5));
                sec = parseDigits(groups[index].substring(6, 8));
                index++;
            } else {
                throw new ParseException("Expected HH:MM:SS at group", index);
            }
        }

        if (hour == null || min == null || sec == null) {
            throw new ParseException("HH:MM:SS portion of timestamp not formatted properly", 0);
        }

        // parseDigits gives null for any non-digit, so a "." from the padding in the year slot
        // fails here.
        if (year == null || year < 1 || year > 9999) {
            throw new ParseException("Year portion of timestamp not formatted properly", 0);
        }

        if (day == null || day < 1 || day > 31 || month == null || month < 1 || month > 12) {
            throw new ParseException("Day/Month portion of timestamp not formatted properly", 0);
        }

        // Skip empty groups
        while (groups[index].isEmpty()) {
            index++;
        }

        // The first non-empty token after the last required field is the zone, and any text after
        // it is ignored; the padding "." means none, which defaults to UTC.
        if (!groups[index].equals(".")) {
            zone = groups[index];
        }
        if (zone == null) {
            zone = "UTC";
        }

        Calendar cal = Calendar.getInstance();

        cal.setTimeZone(TimeZone.getTimeZone(zone));
        // Zeroing the time first clears the millisecond field, which set leaves untouched, so the
        // result is a whole second.
        cal.setTimeInMillis(0);
        // Calendar months are zero-based, hence month - 1.
        cal.set(year, month - 1, day, hour, min, sec);

        return cal.getTimeInMillis();
    }

    /**
     * Returns null for any non-digit, including a sign, and 0 for an empty string.
     */
    private static Integer parseDigits(String numeric) {

        int value = 0;

        for (int index = 0; index < numeric.length(); index++) {
            char digit = numeric.charAt(index);
            if (digit < '0' || digit > '9') {
                return null;
            }

            // Shifts the running value one decimal place and adds the digit, so "123" goes 1, 12,
            // 123.
            value = value * 10 + digit - '0';
        }

        return value;
    }

    /**
     * These untyped entry points cast and delegate: convertToQuery and toQuery reach toQueryValue,
     * convertToNative and toNative reach toNativeValue, toString reaches toStringValue, and toJava
     * reaches parseToJava.
     */
    @Override
    public Object convertToQuery(Object value, NativeMetaField meta, RestSession dataSession) throws PhoenixException {
        return toQueryValue((LongValue) value, meta, dataSession);
    }

    @Override
    public Object convertToNative(Object value, NativeMetaField meta, RestSession dataSession) throws PhoenixException {
        return toNativeValue((LongValue) value, meta, dataSession);
    }

    @Override
    public String toString(Object value, Object meta, Object dataSession) throws PhoenixException {
        return toStringValue((LongValue) value, (NativeMetaField) meta, (RestSession) dataSession);
    }

    @Override
    public Object toQuery(Object value, Object meta, Object dataSession) throws PhoenixException {
        return toQueryValue((LongValue) value, (NativeMetaField) meta, (RestSession) dataSession);
    }

    @Override
    public Object toNative(Object value, Object meta, Object dataSession) throws PhoenixException {
        return toNativeValue((LongValue) value, (NativeMetaField) meta, (RestSession) dataSession);
    }

    /**
     * Reading direction: native text becomes a LongValue, or null when parsing yields nothing or
     * an error is ignored.
     */
    @Override
    public Object toJava(Object value, Object meta, Object dataSession) throws PhoenixException {
        return parseToJava(value, (NativeMetaField) meta, (RestSession) dataSession);
    }
}
