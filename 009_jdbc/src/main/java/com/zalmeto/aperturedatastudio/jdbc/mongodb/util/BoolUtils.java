package com.zalmeto.aperturedatastudio.jdbc.mongodb.util;

/**
 * Reading option values as booleans: "true", "yes", "on" and "1" are true, "false", "no", "off"
 * and "0" false, in any case and ignoring surrounding blanks.
 */
public final class BoolUtils
{
    /** 10^0 .. 10^9, for scaling fractions of a second. */
    public static final int[] POWERS_OF_TEN = { 1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000 };

    private BoolUtils()
    {
    }

    public static boolean isTrue(CharSequence value)
    {
        if (value == null) return false;
        String s = value.toString().trim();
        return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("on") || s.equals("1");
    }

    public static boolean isFalse(CharSequence value)
    {
        if (value == null) return false;
        String s = value.toString().trim();
        return s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no") || s.equalsIgnoreCase("off") || s.equals("0");
    }

    /** TRUE or FALSE for a recognized value, else null. */
    public static Boolean toBoolean(CharSequence value)
    {
        return isTrue(value) ? Boolean.TRUE : isFalse(value) ? Boolean.FALSE : null;
    }

    /** As toBoolean, but a value that is neither true nor false is an error. */
    public static boolean parseBoolean(String value)
    {
        Boolean b = toBoolean(value);
        if (b == null) throw new IllegalArgumentException("Not a boolean value: " + value);
        return b;
    }

    public static String nullToEmpty(String value)
    {
        return value == null ? "" : value;
    }

    public static boolean isEmpty(String value)
    {
        return value == null || value.isEmpty();
    }
}
