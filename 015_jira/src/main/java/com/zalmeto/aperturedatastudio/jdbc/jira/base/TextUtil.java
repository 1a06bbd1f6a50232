package com.zalmeto.aperturedatastudio.jdbc.jira.base;

/**
 * Text helpers of the JDBC layer.
 */
public final class TextUtil
{
    private TextUtil()
    {
    }

    /** The text without the given suffix when it ends with it, else the text itself. */
    public static String stripSuffix(String text, String suffix)
    {
        return text.endsWith(suffix) ? text.substring(0, text.length() - suffix.length()) : text;
    }
}
