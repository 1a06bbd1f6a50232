package com.zalmeto.aperturedatastudio.jdbc.mongodb.util;

/**
 * Internal consistency checks. A failed check is a driver fault and throws an AssertionError that
 * names the place.
 */
public final class UtilDebug
{
    private UtilDebug()
    {
    }

    public static void assertTrue(String where, boolean condition)
    {
        if (!condition) throw new AssertionError("Assertion failed: " + where);
    }

    public static void check(String where, boolean condition)
    {
        assertTrue(where, condition);
    }
}
