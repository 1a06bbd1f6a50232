package com.zalmeto.aperturedatastudio.jdbc.jira.util;

/**
 * Conversions of configuration text.
 */
public final class ConversionUtils
{
    private ConversionUtils()
    {
    }

    /** True only for "true" in any case; null and any other text give false. */
    public static boolean parseBoolean(String s)
    {
        return Boolean.parseBoolean(s);
    }
}
