package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type;

/**
 * Shared boxed integers.
 */
public final class IntegerCache
{
    private static final Integer[] CACHE = new Integer[1025];

    private IntegerCache()
    {
    }

    /** The same Integer instance for each value from 0 to 1024; others are boxed normally. */
    public static Integer valueOf(int i)
    {
        if (i < 0 || i >= CACHE.length)
        {
            return Integer.valueOf(i);
        }
        Integer v = CACHE[i];
        if (v == null)
        {
            CACHE[i] = v = Integer.valueOf(i);
        }
        return v;
    }
}
