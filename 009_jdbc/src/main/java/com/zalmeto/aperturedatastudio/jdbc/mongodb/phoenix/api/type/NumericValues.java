package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type;

import java.math.BigDecimal;

/**
 * Factory of the boxed, binary and date/time values the converters return. Several names serve
 * the same conversion for different callers.
 */
public final class NumericValues {

    public static final Integer INTEGER_ZERO = 0;
    public static final Long LONG_ZERO = 0L;
    public static final Double DOUBLE_ZERO = 0d;

    private NumericValues() {
    }

    // boxed numbers and text

    public static Integer getInteger(int value) {
        return Integer.valueOf(value);
    }

    public static Integer valueOf(int value) {
        return Integer.valueOf(value);
    }

    public static Long valueOf(long value) {
        return Long.valueOf(value);
    }

    public static Integer integerOf(int value) {
        return Integer.valueOf(value);
    }

    public static Integer fromInt(int value) {
        return Integer.valueOf(value);
    }

    public static Integer toInteger(int value) {
        return Integer.valueOf(value);
    }

    public static Integer boxInteger(Integer value) {
        return value;
    }

    /** A value already range-checked to a short; held as an Integer. */
    public static Integer boxInt(long value) {
        return Integer.valueOf((int) value);
    }

    public static Integer longToInteger(long value) {
        return Integer.valueOf((int) value);
    }

    public static Integer toInteger(Long value) {
        return value == null ? null : Integer.valueOf(value.intValue());
    }

    public static Long longOf(long value) {
        return Long.valueOf(value);
    }

    public static Long fromLong(long value) {
        return Long.valueOf(value);
    }

    public static Long toLong(Long value) {
        return value;
    }

    public static Long integerToLong(Integer value) {
        return value == null ? null : Long.valueOf(value.longValue());
    }

    public static BigDecimal decimalOf(BigDecimal value) {
        return value;
    }

    public static BigDecimal decimalValue(BigDecimal value) {
        return value;
    }

    public static Boolean booleanOf(boolean value) {
        return Boolean.valueOf(value);
    }

    public static String fromString(String value) {
        return value;
    }

    public static String stringValue(String value) {
        return value;
    }

    public static String quoteValue(String value) {
        return value;
    }

    // binary

    public static BinaryValue bitOf(boolean value) {
        return value ? BinaryValue.BIT_TRUE : BinaryValue.BIT_FALSE;
    }

    public static BinaryValue binaryOf(byte[] bytes) {
        return new ByteArrayValue(bytes);
    }

    public static BinaryValue toBinary(byte[] bytes) {
        return new ByteArrayValue(bytes);
    }

    public static BinaryValue createBinary(byte[] bytes) {
        return new ByteArrayValue(bytes);
    }

    // dates and timestamps

    public static LongValue ofSeconds(long seconds, int nanos) {
        return new LongValue(seconds, nanos, 0);
    }

    public static LongValue timestampValue(long seconds, int nanos, int zone) {
        return new LongValue(seconds, nanos, zone);
    }

    public static LongValue toTimestampWithZone(long seconds, int nanos, int zone) {
        return new LongValue(seconds, nanos, zone);
    }

    /** A timestamp from epoch milliseconds. */
    public static LongValue ofLong(long millis) {
        return new LongValue(Math.floorDiv(millis, 1000L), (int) Math.floorMod(millis, 1000L) * 1000000, 0);
    }

    public static LongValue fromMillis(long millis) {
        return ofLong(millis);
    }

    public static LongValue toLongValue(long millis) {
        return ofLong(millis);
    }

    /** A date (or timestamp) from epoch milliseconds, with the nanoseconds added and the zone offset in seconds. */
    public static LongValue createDate(long millis, int nanos, int zone) {
        return new LongValue(Math.floorDiv(millis, 1000L), (int) Math.floorMod(millis, 1000L) * 1000000 + nanos, zone);
    }

    /** A date from epoch milliseconds: the start of that UTC day. */
    public static LongValue dateValue(long millis) {
        return new LongValue(Math.floorDiv(millis, 86400000L) * 86400L, 0, 0);
    }

    // times of day

    public static IntValue ofTime(int seconds, int nanos, int zone) {
        return new com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.TimeValue(seconds, nanos, zone);
    }

    /** A time of day from milliseconds; the date part is dropped. */
    public static IntValue ofMillis(long millis) {
        return new com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.TimeValue(Math.floorMod(Math.floorDiv(millis, 1000L), 86400L),
                (int) Math.floorMod(millis, 1000L) * 1000000);
    }

    public static IntValue ofInt(long millis) {
        return ofMillis(millis);
    }
}
