package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.convert;

import java.math.BigDecimal;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses date, time and timestamp text in the ISO forms (yyyy-MM-dd, HH:mm:ss[.fffffffff],
 * either joined by a space or 'T', with an optional Z or +-hh:mm offset) and epoch numbers.
 */
public final class DateTimeConverter {

    /** Kinds for parseComponents. */
    private static final int DATE = 1;
    private static final int TIME = 2;
    private static final int TIMESTAMP = 3;

    private static final Pattern DATE_PART = Pattern.compile("(-?\\d{1,4})-(\\d{1,2})-(\\d{1,2})");
    private static final Pattern TIME_PART = Pattern.compile("(\\d{1,2}):(\\d{2})(?::(\\d{2})(?:\\.(\\d{0,9})\\d*)?)?");
    private static final Pattern ZONE_PART = Pattern.compile("\\s*(?:(Z)|([+-])(\\d{1,2}):?(\\d{2})?)?");

    private DateTimeConverter() {
    }

    /**
     * Splits text of the given kind into {seconds, nanos, zone seconds}. Seconds count from
     * 1970-01-01 UTC (from midnight for a time); text without an offset takes defaultZone, and its
     * fields are read as local to that zone. Returns null when the text is not of that form.
     */
    public static long[] parseComponents(String text, int kind, int defaultZone) {
        if (text == null) {
            return null;
        }
        String s = text.trim();
        int pos = 0;
        long seconds = 0;
        int nanos = 0;
        if (kind != TIME) {
            Matcher d = DATE_PART.matcher(s);
            if (!d.lookingAt()) {
                return null;
            }
            try {
                seconds = LocalDate.of(Integer.parseInt(d.group(1)), Integer.parseInt(d.group(2)),
                        Integer.parseInt(d.group(3))).toEpochDay() * 86400L;
            } catch (java.time.DateTimeException e) {
                return null;
            }
            pos = d.end();
            if (kind == DATE) {
                return pos == s.length() ? new long[] {seconds, 0, 0} : null;
            }
            if (pos < s.length() && (s.charAt(pos) == ' ' || s.charAt(pos) == 'T')) {
                pos++;
            } else if (pos == s.length()) {
                return new long[] {seconds - defaultZone, 0, defaultZone};
            } else {
                return null;
            }
        }
        Matcher t = TIME_PART.matcher(s);
        t.region(pos, s.length());
        if (!t.lookingAt()) {
            return null;
        }
        int hour = Integer.parseInt(t.group(1));
        int minute = Integer.parseInt(t.group(2));
        int second = t.group(3) == null ? 0 : Integer.parseInt(t.group(3));
        if (hour > 23 || minute > 59 || second > 59) {
            return null;
        }
        if (t.group(4) != null && !t.group(4).isEmpty()) {
            String f = t.group(4);
            nanos = Integer.parseInt(f) * (int) Math.pow(10, 9 - f.length());
        }
        seconds += hour * 3600L + minute * 60L + second;
        Matcher z = ZONE_PART.matcher(s);
        z.region(t.end(), s.length());
        if (!z.matches()) {
            return null;
        }
        int zone = defaultZone;
        if (z.group(1) != null) {
            zone = 0;
        } else if (z.group(2) != null) {
            zone = (Integer.parseInt(z.group(3)) * 3600 + (z.group(4) == null ? 0 : Integer.parseInt(z.group(4)) * 60))
                    * (z.group(2).equals("-") ? -1 : 1);
        }
        seconds -= zone;
        if (kind == TIME) {
            seconds = Math.floorMod(seconds, 86400L);
        }
        return new long[] {seconds, nanos, zone};
    }

    /** As parseComponents, but unparsable text is an error. */
    public static long[] parseTimeFields(String text, int kind, int defaultZone) throws ParseException {
        long[] fields = parseComponents(text, kind, defaultZone);
        if (fields == null) {
            throw new ParseException("Unparseable: \"" + text + "\"", 0);
        }
        return fields;
    }

    /** An ISO timestamp (a zone offset is applied when present) as epoch milliseconds. */
    public static long parseMillis(String text) throws ParseException {
        long[] fields = parseTimeFields(text, TIMESTAMP, 0);
        return fields[0] * 1000L + fields[1] / 1000000;
    }

    /** yyyy-MM-dd[ HH:mm:ss[.f]] read as UTC, as epoch milliseconds. */
    public static long parseTimestampString(String text) throws ParseException {
        long[] fields = parseComponents(text, TIMESTAMP, 0);
        if (fields == null) {
            fields = parseTimeFields(text, DATE, 0);
        }
        return fields[0] * 1000L + fields[1] / 1000000;
    }

    /** A decimal number times factor, rounded half up; for example "1.5" with 1000 gives 1500. */
    public static long parseScaled(String text, int factor) throws ParseException {
        try {
            return new BigDecimal(text.trim()).multiply(BigDecimal.valueOf(factor))
                    .setScale(0, java.math.RoundingMode.HALF_UP).longValueExact();
        } catch (NumberFormatException | ArithmeticException e) {
            throw new ParseException("Unparseable number: \"" + text + "\"", 0);
        }
    }

    /** An integer count of 1/unitsPerSecond seconds since the epoch, as epoch milliseconds. */
    public static long parseEpoch(String text, int unitsPerSecond) throws ParseException {
        try {
            long units = Long.parseLong(text.trim());
            return unitsPerSecond == 1000 ? units : Math.floorDiv(units, (long) unitsPerSecond) * 1000L
                    + Math.floorDiv(Math.floorMod(units, (long) unitsPerSecond) * 1000L, (long) unitsPerSecond);
        } catch (NumberFormatException e) {
            throw new ParseException("Unparseable number: \"" + text + "\"", 0);
        }
    }
}
