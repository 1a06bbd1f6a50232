package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.map;

import java.math.BigDecimal;

/**
 * Pool of shared value instances, so equal values read many times are held once. A value replaces
 * the one in its hash slot when they differ.
 */
public final class MapKeys {

    private static final int SIZE = 1024;
    private static final String[] strings = new String[SIZE];
    private static final BigDecimal[] decimals = new BigDecimal[SIZE];

    private MapKeys() {
    }

    public static final Object[] EMPTY = new Object[0];
    public static final Object[] EMPTY_PARAMS = EMPTY;
    /** The shared Integer 0: the row count of a statement that returned no update count. */
    public static final Integer NULL_VALUE = Integer.valueOf(0);
    /** The object kind of a procedure (HSQLDB's SchemaObject.PROCEDURE). */
    public static final int PROCEDURE = 17;

    public static Boolean booleanOf(boolean b) {
        return Boolean.valueOf(b);
    }

    public static Boolean fromBoolean(boolean b) {
        return Boolean.valueOf(b);
    }

    public static BigDecimal fromDecimal(BigDecimal decimal) {
        return canonicalDecimal(decimal);
    }

    /** The engine's value of a DECIMAL parameter: the pooled instance equal to it. */
    public static BigDecimal fromBigDecimal(BigDecimal decimal) {
        return canonicalDecimal(decimal);
    }

    /** The Double with the given bit pattern, shared for the common values 0 and 1. */
    public static Double fromDoubleBits(long bits) {
        if (bits == ZERO_BITS) {
            return ZERO;
        }
        if (bits == ONE_BITS) {
            return ONE;
        }
        return Double.longBitsToDouble(bits);
    }

    private static final long ZERO_BITS = Double.doubleToLongBits(0d);
    private static final long ONE_BITS = Double.doubleToLongBits(1d);
    private static final Double ZERO = 0d;
    private static final Double ONE = 1d;

    /** The pooled instance equal to s; null stays null. */
    public static String getString(String s) {
        if (s == null) {
            return null;
        }
        int slot = (s.hashCode() & 0x7fffffff) % SIZE;
        synchronized (strings) {
            String pooled = strings[slot];
            if (s.equals(pooled)) {
                return pooled;
            }
            strings[slot] = s;
            return s;
        }
    }

    /** The pooled instance equal to decimal, scale included; null stays null. */
    public static BigDecimal canonicalDecimal(BigDecimal decimal) {
        if (decimal == null) {
            return null;
        }
        int slot = (decimal.hashCode() & 0x7fffffff) % SIZE;
        synchronized (decimals) {
            BigDecimal pooled = decimals[slot];
            if (decimal.equals(pooled)) {
                return pooled;
            }
            decimals[slot] = decimal;
            return decimal;
        }
    }
}
