package com.zalmeto.aperturedatastudio.jdbc.redshift.util;

public final class ValueParser
{
    private ValueParser() {}

    /** "true", "yes", "on" and "1" (any case) are true; anything else is false. */
    public static boolean parseBoolean(String value)
    {
        String v = value.trim().toLowerCase(java.util.Locale.ROOT);
        return v.equals("true") || v.equals("yes") || v.equals("on") || v.equals("1");
    }
}
