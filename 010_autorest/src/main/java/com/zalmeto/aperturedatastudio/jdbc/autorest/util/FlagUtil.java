package com.zalmeto.aperturedatastudio.jdbc.autorest.util;

/**
 * Flags written as text in configurations.
 */
public final class FlagUtil
{
    private FlagUtil()
    {
    }

    /**
     * "true", "yes", "on" or "1" in any case.
     */
    public static boolean isTrue(String s)
    {
        return s != null && (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("on") || s.equals("1"));
    }

    public static boolean toBoolean(String s)
    {
        return isTrue(s);
    }
}
