/*
 * Converts date values between the text the service returns and a LongValue of milliseconds, and
 * from that value to query, native and display forms. Parsing picks a format from the shape of the
 * text. A hyphen after the first character goes to the timestamp parser, a slash goes to one of
 * two US month/day/year patterns read in New York time, and anything else goes to a scaled numeric
 * parser. The parsed instant is then moved by the JVM default zone's offset at that instant. The
 * Object-typed overrides only cast their arguments and delegate to the typed methods.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.NativeMetaField;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.DateTimeUtil;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.LongValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.NumericValues;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.ValueFormatter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.convert.DateTimeConverter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class DateConverter extends AbstractTypeConverter {
    public static final DateConverter INSTANCE = new DateConverter();
    public static final TimeZone EST_TIME_ZONE = TimeZone.getTimeZone("EST");
    public static final int EST_RAW_OFFSET = EST_TIME_ZONE.getRawOffset();
    /**
     * The formats are static and shared between threads, and SimpleDateFormat keeps mutable state
     * while parsing. That is why the two US patterns are parsed only inside a lock on the format
     * object. This one has no zone set, so it keeps the default zone it took when constructed.
     */
    public static final SimpleDateFormat ISO_TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    public static final SimpleDateFormat US_DATE_TIME_FORMAT = new SimpleDateFormat("M/d/yyyy HH:mm:ss");
    public static final SimpleDateFormat US_DATE_TIME_AMPM_FORMAT = new SimpleDateFormat("M/d/yyyy h:mm:ss a");

    static {
        // Pinning both US patterns to America/New_York makes their result independent of the JVM
        // zone and applies that region's daylight saving rules, rather than a fixed raw offset.
        US_DATE_TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        US_DATE_TIME_AMPM_FORMAT.setTimeZone(TimeZone.getTimeZone("America/New_York"));
    }

    protected DateConverter() {
    }

    public LongValue parseDate(Object nativeValue, NativeMetaField field, RestSession session)
            throws PhoenixException {
        // A missing value converts to a null LongValue and raises no error.
        if (nativeValue == null) {
            return null;
        }

        // Input that is not a String throws ClassCastException here rather than a field syntax
        // error.
        String value = (String) nativeValue;

        long time;
        try {
            // Testing > 0 rather than >= 0 means a hyphen in the first position, as in "-1500",
            // does not pick this branch.
            if (value.indexOf('-') > 0) {
                time = DateTimeConverter.parseTimestampString(value);
            } else if (value.indexOf('/') > 0) {
                // A trailing "M", as in "AM" or "PM", selects the 12-hour pattern, for example
                // "3/4/2021 1:05:00 PM". Otherwise the 24-hour pattern is used, for example
                // "3/4/2021 13:05:00".
                if (value.endsWith("M")) {
                    synchronized (US_DATE_TIME_AMPM_FORMAT) {
                        time = US_DATE_TIME_AMPM_FORMAT.parse(value).getTime();
                    }
                } else {
                    synchronized (US_DATE_TIME_FORMAT) {
                        time = US_DATE_TIME_FORMAT.parse(value).getTime();
                    }
                }
            } else {
                // Text with neither separator, such as a plain number, lands here. Its parse
                // failures arrive as NumberFormatException.
                time = DateTimeConverter.parseScaled(value, 1000);
            }
        } catch (ParseException e) {
            // Both kinds of parse failure become the same field syntax error, which carries the
            // cause and the original text.
            throw ExceptionFactory.fieldSyntaxError(session, field, e, value);
        } catch (NumberFormatException e) {
            throw ExceptionFactory.fieldSyntaxError(session, field, e, value);
        }
        // Shift by the default time zone's offset at that instant
        return NumericValues
                .toLongValue(time + TimeZone.getDefault().getOffset(time));
    }

    public Object toLong(LongValue value, NativeMetaField field, RestSession session)
            throws PhoenixException {
        return DateTimeUtil.dateToMillis(value);
    }

    public Object toLongString(LongValue value, NativeMetaField field, RestSession session)
            throws PhoenixException {
        // Returns the same millisecond count as toLong, written as base-10 text, so 1614862800000
        // becomes "1614862800000". Both query paths send this text form.
        return Long.toString(DateTimeUtil.dateToMillis(value));
    }

    public String toDisplayString(LongValue value, NativeMetaField field, RestSession session)
            throws PhoenixException {
        return ValueFormatter.formatValue(value);
    }

    @Override
    public Object convertToQuery(Object nativeValue, NativeMetaField field, RestSession session)
            throws PhoenixException {
        // Queries get the millisecond text and native conversion gets the number from toLong. Each
        // casts first, so a value that is not a LongValue throws ClassCastException.
        return toLongString((LongValue) nativeValue, field, session);
    }

    @Override
    public Object convertToNative(Object nativeValue, NativeMetaField field, RestSession session)
            throws PhoenixException {
        return toLong((LongValue) nativeValue, field, session);
    }

    @Override
    public String toString(Object nativeValue, Object protocolField, Object session)
            throws PhoenixException {
        return toDisplayString((LongValue) nativeValue, (NativeMetaField) protocolField, (RestSession) session);
    }

    @Override
    public Object toQuery(Object nativeValue, Object protocolField, Object session)
            throws PhoenixException {
        return toLongString((LongValue) nativeValue, (NativeMetaField) protocolField, (RestSession) session);
    }

    @Override
    public Object toNative(Object nativeValue, Object protocolField, Object session)
            throws PhoenixException {
        return toLong((LongValue) nativeValue, (NativeMetaField) protocolField, (RestSession) session);
    }

    @Override
    public Object toJava(Object nativeValue, Object protocolField, Object session)
            throws PhoenixException {
        // Values read from the service go through parseDate, so toJava yields a LongValue or null.
        return parseDate(nativeValue, (NativeMetaField) protocolField, (RestSession) session);
    }
}
