package com.zalmeto.aperturedatastudio.jdbc.jira.portal.impl.util;

/**
 * Text checks for request attributes.
 */
public final class StringUtil
{
    private StringUtil()
    {
    }

    /** True for null, empty or whitespace-only text. */
    public static boolean isBlank(String s)
    {
        return s == null || s.trim().isEmpty();
    }
}
