/*
 * Turns date-time text into epoch milliseconds for a timestamp column. parseToJava picks one of
 * three routes. With no field formatting, text shaped like an ISO-style date and time goes to
 * DateTimeConverter.parseMillis, and any other text goes to the parent TimestampType. With
 * formatting, parseWithFormat walks the format string one character at a time while a Cursor walks
 * the value. The read helpers and zone parsers all advance that one shared Cursor, so the order of
 * format characters decides which part of the value each consumes. A ParseException becomes null
 * when the field ignores errors, else a field syntax error.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.NativeMetaField;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.LongValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.NumericValues;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.convert.DateTimeConverter;

import java.text.ParseException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class DateTimeType extends TimestampType
{
    public static final DateTimeType INSTANCE4;
    /**
     * Three-letter month abbreviations mapped to month numbers 1-12; callers subtract 1 for
     * Calendar's zero-based months.
     */
    private static final Map<String, Integer> shortMonths;
    /**
     * Full English month names mapped to 1-12, tried before the abbreviations for format character
     * F.
     */
    private static final Map<String, Integer> longMonths;
    /**
     * Zone abbreviations mapped to whole-hour offsets from UTC; parseZoneOffset multiplies them by
     * 3,600,000, so PST (-8) gives -28,800,000 ms.
     */
    private static final Map<String, Integer> zoneOffsets;
    /**
     * Gate for the unformatted path: four-digit year, month, day, a T or space, hours, minutes,
     * seconds, an optional numeric offset, then any tail.
     */
    private static final Pattern dateTimePattern;

    @Override
    public LongValue parseToJava(final Object valueStr, final NativeMetaField field, final RestSession session) throws PhoenixException {
        final String formatting = field.getFormatting();
        try {
            if (formatting == null) {
                // Only values matching dateTimePattern go to DateTimeConverter; everything else,
                // including null, falls back to the parent's parsing.
                if (matchesDateTime((String)valueStr)) {
                    return NumericValues.ofLong(DateTimeConverter.parseMillis((String)valueStr));
                }
                return super.parseToJava(valueStr, field, session);
            }
            else {
                return NumericValues.ofLong(parseWithFormat((String)valueStr, session, formatting));
            }
        }
        catch (ParseException e) {
            // Ignorable errors yield a null value instead of an exception.
            if (field.canIgnoreError() || field.getNativeType().isErrorIgnorable()) {
                return null;
            }
            throw ExceptionFactory.fieldSyntaxError(session, field, e, null);
        }
    }

    private static boolean matchesDateTime(final String value) {
        return value != null && DateTimeType.dateTimePattern.matcher(value).matches();
    }

    // Each format character consumes its part of the value; the result is UTC millis minus the zone offset.
    static long parseWithFormat(final String value, final RestSession session, String format) throws ParseException {
        // Calendar fields are set by their java.util.Calendar constant numbers: 1 YEAR, 2 MONTH, 5
        // DAY_OF_MONTH, 6 DAY_OF_YEAR, 10 HOUR, 12 MINUTE, 13 SECOND, 14 MILLISECOND.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(StringUtils.utcZone);
        // Starting from epoch 0 in UTC means any field the format never sets stays at 1970-01-01
        // 00:00:00.000.
        calendar.setTimeInMillis(0L);
        final Cursor cursor = new Cursor(value);
        // Fallback zone when the value carries no offset; its offset is 0, so the calendar millis
        // pass through unchanged.
        final TimeZone timeZone = StringUtils.utcZone;
        // Stays null until a Z, B, O, P, e or T format character sets it; held in milliseconds.
        Integer zoneOffset = null;
        // An hour read by h or g waits here until after the loop, where the am/pm flag is applied;
        // G, H and B clear it.
        Integer hour12 = null;
        boolean afternoon = false;
        for (int i = 0; i < format.length(); ++i) {
            switch (format.charAt(i)) {
                case 'D': {
                    // D skips three characters of the value without checking them; N, S and w
                    // below likewise skip fixed counts.
                    cursor.offset += 3;
                    continue;
                }
                case 'N': {
                    ++cursor.offset;
                    continue;
                }
                case 'S': {
                    cursor.offset += 2;
                    continue;
                }
                case 'F': {
                    boolean found = false;
                    // Full month names are tried first; none is a prefix of another, so HashMap
                    // iteration order cannot change which one matches.
                    for (final Map.Entry<String, Integer> monthTry : DateTimeType.longMonths.entrySet()) {
                        if (cursor.value.startsWith(monthTry.getKey(), cursor.offset)) {
                            calendar.set(2, monthTry.getValue() - 1);
                            cursor.offset += monthTry.getKey().length();
                            found = true;
                            break;
                        }
                    }
                    // Without a full name, the next three characters are looked up as an
                    // abbreviation; if that also fails, or fewer than three remain, the cursor
                    // stays put.
                    if (!found && cursor.offset + 3 <= cursor.value.length()) {
                        final Integer monthInt = DateTimeType.shortMonths.get(cursor.value.substring(cursor.offset, cursor.offset + 3));
                        if (monthInt != null) {
                            calendar.set(2, monthInt - 1);
                            cursor.offset += 3;
                            continue;
                        }
                        continue;
                    }
                    else {
                        continue;
                    }
                }
                case 'M': {
                    if (cursor.offset + 3 <= cursor.value.length()) {
                        final Integer monthInt = DateTimeType.shortMonths.get(cursor.value.substring(cursor.offset, cursor.offset + 3));
                        if (monthInt != null) {
                            calendar.set(2, monthInt - 1);
                        }
                    }
                    // M always advances three characters, even when the text is not a known
                    // abbreviation and the month keeps its earlier value.
                    cursor.offset += 3;
                    continue;
                }
                case '\\': {
                    // A backslash escapes the next format character, which must then appear
                    // literally in the value; at the end of the format or value it is ignored and
                    // the escaped character is read as an ordinary format character.
                    if (i + 1 >= format.length() || !cursor.more()) {
                        continue;
                    }
                    if (cursor.notMatchesChar(format.charAt(i + 1))) {
                        throw new ParseException("Problem with format \"\\" + format.charAt(i + 1) + "\" starting at " + i + " in \"" + format + '\"', cursor.offset);
                    }
                    ++i;
                    ++cursor.offset;
                    continue;
                }
                case 'h': {
                    // h reads exactly two characters and g reads all leading digits; both are
                    // 12-hour values combined with a or A after the loop.
                    hour12 = readDigits(cursor, 2);
                    continue;
                }
                case 'g': {
                    hour12 = readInt(cursor);
                    continue;
                }
                case 'G': {
                    // G and H set Calendar.HOUR directly with 0-23; the calendar started at epoch,
                    // which is AM, so lenient resolution turns 14 into 2 pm.
                    calendar.set(10, readInt(cursor));
                    hour12 = null;
                    afternoon = false;
                    continue;
                }
                case 'H': {
                    calendar.set(10, readDigits(cursor, 2));
                    hour12 = null;
                    afternoon = false;
                    continue;
                }
                case 'm': {
                    // m is a two-digit month and n an unpadded one; both shift to Calendar's
                    // zero-based months, so 03 becomes 2.
                    calendar.set(2, readDigits(cursor, 2) - 1);
                    continue;
                }
                case 'n': {
                    calendar.set(2, readInt(cursor) - 1);
                    continue;
                }
                case 'd': {
                    calendar.set(5, readDigits(cursor, 2));
                    continue;
                }
                case 'j': {
                    calendar.set(5, readInt(cursor));
                    continue;
                }
                case 'w': {
                    ++cursor.offset;
                    continue;
                }
                case 'z': {
                    // z is a zero-based day of the year while Calendar.DAY_OF_YEAR starts at 1, so
                    // 0 sets January 1.
                    calendar.set(6, readInt(cursor) + 1);
                    continue;
                }
                case 'W': {
                    // W consumes a week number and discards it.
                    readInt(cursor);
                    continue;
                }
                case 'o': {
                    throw new ParseException("Cannot set date based on ISO-8601 year number", cursor.offset);
                }
                case 'y': {
                    // Only the last two digits of the year already in the calendar are replaced:
                    // from the initial 1970, reading 24 gives 1970 - 70 + 24 = 1924.
                    final int year = calendar.get(1);
                    final int yearsToSet = year % 100;
                    final int yearsRead = readDigits(cursor, 2);
                    calendar.set(1, year - yearsToSet + yearsRead);
                    continue;
                }
                case 'Y': {
                    calendar.set(1, readDigits(cursor, 4));
                    continue;
                }
                case 'a': {
                    // a and A skip an optional space, mark afternoon on p (P for A), then step
                    // over two characters, as in pm or PM.
                    if (cursor.more() && cursor.matchesChar(' ')) {
                        ++cursor.offset;
                    }
                    if (cursor.more() && cursor.matchesChar('p')) {
                        afternoon = true;
                    }
                    cursor.offset += 2;
                    continue;
                }
                case 'l': {
                    // Skips ahead past the next 'y' in the value, or to its end.
                    while (cursor.more() && cursor.notMatchesChar('y')) {
                        ++cursor.offset;
                    }
                    ++cursor.offset;
                    continue;
                }
                case 't': {
                    // t skips two characters unchecked.
                    cursor.offset += 2;
                    continue;
                }
                case 'Z': {
                    final int timeOffset = readInt(cursor);
                    // Z is an offset in seconds; -18000 becomes -18,000,000 ms.
                    zoneOffset = timeOffset * 1000;
                    continue;
                }
                case 'c': {
                    // c hands the whole value, not just the part from the cursor, to
                    // DateTimeConverter, then skips 25 characters.
                    calendar.setTimeInMillis(DateTimeConverter.parseMillis(cursor.value));
                    cursor.offset += 25;
                    continue;
                }
                case 'u': {
                    // u reads microseconds and keeps whole milliseconds: 123456 sets 123.
                    calendar.set(14, readInt(cursor) / 1000);
                    continue;
                }
                case 'U': {
                    // U replaces the whole calendar time with the digits read, taken as epoch
                    // milliseconds.
                    calendar.setTimeInMillis(readLong(cursor));
                    continue;
                }
                case 's': {
                    calendar.set(13, readDigits(cursor, 2));
                    continue;
                }
                case 'B': {
                    // B fixes the offset to one hour (3,600,000 ms), zeroes the time of day, and
                    // adds three digits times 86,400 as milliseconds; 500 adds 43,200,000 ms.
                    final TimeZone t = TimeZone.getTimeZone("GMT+1");
                    zoneOffset = t.getRawOffset();
                    calendar.set(10, 0);
                    calendar.set(12, 0);
                    calendar.set(13, 0);
                    calendar.set(14, 0);
                    calendar.add(14, readDigits(cursor, 3) * 24 * 60 * 60);
                    hour12 = null;
                    continue;
                }
                case 'A': {
                    if (cursor.more() && cursor.matchesChar(' ')) {
                        ++cursor.offset;
                    }
                    if (cursor.more() && cursor.matchesChar('P')) {
                        afternoon = true;
                    }
                    cursor.offset += 2;
                    continue;
                }
                case 'I': {
                    ++cursor.offset;
                    continue;
                }
                case 'L': {
                    ++cursor.offset;
                    continue;
                }
                case 'i': {
                    calendar.set(12, readDigits(cursor, 2));
                    continue;
                }
                case 'O':
                case 'P': {
                    // O and P read a signed hhmm offset with an optional colon.
                    zoneOffset = parseHhmmOffset(cursor);
                    continue;
                }
                case 'e':
                case 'T': {
                    // e and T accept either a numeric offset or a zone name; see parseZoneOffset.
                    zoneOffset = parseZoneOffset(cursor);
                    continue;
                }
                case 'r': {
                    // r expands in place: the fixed layout is put before the rest of the format,
                    // and i = -1 restarts the loop at index 0 after the increment.
                    final String newFormat = "D, d F Y H:i:s O" + format.substring(i + 1);
                    format = newFormat;
                    i = -1;
                    continue;
                }
                default: {
                    // Any other format character is a literal that must match the value; once the
                    // value is exhausted, remaining literals are ignored.
                    if (cursor.more()) {
                        if (cursor.notMatchesChar(format.charAt(i))) {
                            throw new ParseException("Problem with format \"" + format.charAt(i) + "\"  at " + i + " in \"" + format + '\"', cursor.offset);
                        }
                        ++cursor.offset;
                        continue;
                    }
                    continue;
                }
            }
        }
        if (hour12 != null) {
            // 12-hour values wrap before am/pm is added: 12 am gives 0, 12 pm gives 12, 7 pm gives
            // 19.
            calendar.set(10, hour12 % 12 + (afternoon ? 12 : 0));
        }
        final long calendarMillis = calendar.getTimeInMillis();
        // An explicit offset wins over the fallback zone; subtracting it turns the local clock
        // reading into UTC, so 10:00 at +02:00 becomes 08:00 UTC.
        final int localOffset = (zoneOffset != null) ? zoneOffset : timeZone.getOffset(calendarMillis);
        return calendarMillis - localOffset;
    }

    /**
     * Returns a zone offset in milliseconds and moves the cursor past what it used; returns 0 when
     * no abbreviation or id can be read.
     */
    private static int parseZoneOffset(final Cursor cursor) {
        int zoneOffset = 0;
        if (cursor.more() && (cursor.matchesChar('+') || cursor.matchesChar('-'))) {
            zoneOffset = parseHhmmOffset(cursor);
        }
        else {
            // Try a known abbreviation of up to three characters, shortening it on each miss
            for (String zoneAbbrev = readChars(cursor, 3); zoneAbbrev.length() > 0; zoneAbbrev = readChars(cursor, zoneAbbrev.length() - 1)) {
                final Integer offsetHours = DateTimeType.zoneOffsets.get(zoneAbbrev);
                // readChars never moves the cursor, so afterAbbrev is the position just past the
                // candidate.
                final int afterAbbrev = cursor.offset + zoneAbbrev.length();
                // A candidate counts only when a non-letter or the end follows it, so the E of
                // Europe/Paris is not taken as a one-letter zone.
                if (offsetHours != null && (afterAbbrev >= cursor.value.length() || !Character.isLetter(cursor.value.charAt(afterAbbrev)))) {
                    zoneOffset = offsetHours * 60 * 60 * 1000;
                    cursor.offset += zoneAbbrev.length();
                    return zoneOffset;
                }
            }
            // Otherwise take everything up to the next space as a zone id
            final StringBuilder zoneIdBuilder = new StringBuilder();
            int firstSpace = cursor.offset;
            while (firstSpace < cursor.value.length() && cursor.value.charAt(firstSpace) != ' ') {
                zoneIdBuilder.append(cursor.value.charAt(firstSpace++));
            }
            if (zoneIdBuilder.length() == 0) {
                return 0;
            }
            cursor.offset = firstSpace;
            final TimeZone timeZone = TimeZone.getTimeZone(zoneIdBuilder.toString());
            // TimeZone.getTimeZone gives GMT, offset 0, for an unknown id; getRawOffset ignores
            // daylight saving.
            zoneOffset = timeZone.getRawOffset();
        }
        return zoneOffset;
    }

    /**
     * Parses [+|-]HH[:]MM into signed milliseconds: -05:30 gives -(60*5+30)*60,000 = -19,800,000.
     */
    private static int parseHhmmOffset(final Cursor cursor) {
        boolean negative = false;
        if (cursor.more()) {
            if (cursor.matchesChar('-')) {
                ++cursor.offset;
                negative = true;
            }
            else if (cursor.matchesChar('+')) {
                ++cursor.offset;
            }
        }
        final int HH = readDigits(cursor, 2);
        if (cursor.more() && cursor.matchesChar(':')) {
            ++cursor.offset;
        }
        final int MM = readDigits(cursor, 2);
        return (negative ? -1 : 1) * 60 * 1000 * (60 * HH + MM);
    }

    /**
     * Peeks up to numChars characters from the cursor without advancing it; near the end the
     * result is shorter, possibly empty.
     */
    private static String readChars(final Cursor cursor, int numChars) {
        final char[] chars = new char[numChars];
        int length = 0;
        while (numChars-- > 0 && cursor.offset + length < cursor.value.length()) {
            chars[length] = cursor.value.charAt(cursor.offset + length);
            ++length;
        }
        return new String(chars, 0, length);
    }

    /**
     * Reads an optional sign, then up to numDigits characters, each taken as its char code minus
     * '0', stopping early only at the end of the value; 0930 with numDigits 2 gives 9 and advances
     * two places.
     */
    private static int readDigits(final Cursor cursor, int numDigits) {
        boolean negative = false;
        if (cursor.more()) {
            if (cursor.matchesChar('-')) {
                ++cursor.offset;
                negative = true;
            }
            else if (cursor.matchesChar('+')) {
                ++cursor.offset;
            }
        }
        int yearQuartets = 0;
        while (numDigits-- > 0 && cursor.more()) {
            yearQuartets = yearQuartets * 10 + cursor.value.charAt(cursor.offset++) - 48;
        }
        return negative ? (-yearQuartets) : yearQuartets;
    }

    /**
     * Reads an optional sign, then every consecutive digit: on 12:30 it returns 12 and leaves the
     * cursor at the colon. An empty run returns 0.
     */
    private static int readInt(final Cursor cursor) {
        boolean negative = false;
        if (cursor.more()) {
            if (cursor.matchesChar('-')) {
                ++cursor.offset;
                negative = true;
            }
            else if (cursor.matchesChar('+')) {
                ++cursor.offset;
            }
        }
        int num;
        for (num = 0; cursor.more() && cursor.isDigitAtPosition(); num = num * 10 + cursor.value.charAt(cursor.offset++) - 48) {}
        return negative ? (-num) : num;
    }

    /**
     * Works like readInt but accumulates in a long, for epoch millisecond values beyond int range.
     */
    private static long readLong(final Cursor cursor) {
        boolean negative = false;
        if (cursor.more()) {
            if (cursor.matchesChar('-')) {
                ++cursor.offset;
                negative = true;
            }
            else if (cursor.matchesChar('+')) {
                ++cursor.offset;
            }
        }
        long num;
        for (num = 0L; cursor.more() && cursor.isDigitAtPosition(); num = num * 10L + cursor.value.charAt(cursor.offset++) - 48L) {}
        return negative ? (-num) : num;
    }

    @Override
    public Object toJava(final Object nativeType, final Object field, final Object session) throws PhoenixException {
        // Generic entry point; the casts require a NativeMetaField and a RestSession.
        return this.parseToJava(nativeType, (NativeMetaField)field, (RestSession)session);
    }

    static {
        // Month maps hold 1-based numbers; the zone map holds whole hours.
        INSTANCE4 = new DateTimeType();
        shortMonths = new HashMap<String, Integer>();
        longMonths = new HashMap<String, Integer>();
        zoneOffsets = new HashMap<String, Integer>();
        DateTimeType.longMonths.put("January", 1);
        DateTimeType.longMonths.put("February", 2);
        DateTimeType.longMonths.put("March", 3);
        DateTimeType.longMonths.put("April", 4);
        DateTimeType.longMonths.put("May", 5);
        DateTimeType.longMonths.put("June", 6);
        DateTimeType.longMonths.put("July", 7);
        DateTimeType.longMonths.put("August", 8);
        DateTimeType.longMonths.put("September", 9);
        DateTimeType.longMonths.put("October", 10);
        DateTimeType.longMonths.put("November", 11);
        DateTimeType.longMonths.put("December", 12);
        DateTimeType.shortMonths.put("Jan", 1);
        DateTimeType.shortMonths.put("Feb", 2);
        DateTimeType.shortMonths.put("Mar", 3);
        DateTimeType.shortMonths.put("Apr", 4);
        DateTimeType.shortMonths.put("May", 5);
        DateTimeType.shortMonths.put("Jun", 6);
        DateTimeType.shortMonths.put("Jul", 7);
        DateTimeType.shortMonths.put("Aug", 8);
        DateTimeType.shortMonths.put("Sep", 9);
        DateTimeType.shortMonths.put("Oct", 10);
        DateTimeType.shortMonths.put("Nov", 11);
        DateTimeType.shortMonths.put("Dec", 12);
        DateTimeType.zoneOffsets.put("UT", 0);
        DateTimeType.zoneOffsets.put("UTC", 0);
        DateTimeType.zoneOffsets.put("GMT", 0);
        DateTimeType.zoneOffsets.put("EST", -5);
        DateTimeType.zoneOffsets.put("EDT", -4);
        DateTimeType.zoneOffsets.put("CST", -6);
        DateTimeType.zoneOffsets.put("CDT", -5);
        DateTimeType.zoneOffsets.put("MST", -7);
        DateTimeType.zoneOffsets.put("MDT", -6);
        DateTimeType.zoneOffsets.put("PST", -8);
        DateTimeType.zoneOffsets.put("PDT", -7);
        DateTimeType.zoneOffsets.put("A", 1);
        DateTimeType.zoneOffsets.put("B", 2);
        DateTimeType.zoneOffsets.put("C", 3);
        DateTimeType.zoneOffsets.put("D", 4);
        DateTimeType.zoneOffsets.put("E", 5);
        DateTimeType.zoneOffsets.put("F", 6);
        DateTimeType.zoneOffsets.put("G", 7);
        DateTimeType.zoneOffsets.put("H", 8);
        DateTimeType.zoneOffsets.put("I", 9);
        DateTimeType.zoneOffsets.put("K", 10);
        DateTimeType.zoneOffsets.put("L", 11);
        DateTimeType.zoneOffsets.put("M", 12);
        DateTimeType.zoneOffsets.put("N", -1);
        DateTimeType.zoneOffsets.put("O", -2);
        DateTimeType.zoneOffsets.put("P", -3);
        DateTimeType.zoneOffsets.put("Q", -4);
        DateTimeType.zoneOffsets.put("R", -5);
        DateTimeType.zoneOffsets.put("S", -6);
        DateTimeType.zoneOffsets.put("T", -7);
        DateTimeType.zoneOffsets.put("U", -8);
        DateTimeType.zoneOffsets.put("V", -9);
        DateTimeType.zoneOffsets.put("W", -10);
        DateTimeType.zoneOffsets.put("X", -11);
        DateTimeType.zoneOffsets.put("Y", -12);
        DateTimeType.zoneOffsets.put("Z", 0);
        dateTimePattern = Pattern.compile("[0-9][0-9][0-9][0-9]-(0?[1-9]|1[012])-(0?[1-9]|[12][0-9]|3[01])[T ](0?[0-9]|1[0-9]|2[0-3]):[0-5][0-9]:[0-5][0-9]([-+][01][0-9]:?[0-5][0-9])?.*");
    }

    /**
     * Mutable read position over the value, shared by parseWithFormat and every helper, so each
     * read continues where the last one stopped. offset can pass the end because skips add fixed
     * amounts; more() guards later reads.
     */
    private static class Cursor
    {
        int offset;
        String value;

        Cursor(final String value) {
            this.value = value;
            this.offset = 0;
        }

        boolean matchesChar(final char c) {
            // matchesChar, notMatchesChar and isDigitAtPosition read without a bounds check, so
            // callers test more() first.
            return this.value.charAt(this.offset) == c;
        }

        boolean notMatchesChar(final char c) {
            return this.value.charAt(this.offset) != c;
        }

        boolean more() {
            return this.offset < this.value.length();
        }

        boolean isDigitAtPosition() {
            return this.value.charAt(this.offset) >= '0' && this.value.charAt(this.offset) <= '9';
        }
    }
}
