package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core;

/**
 * Text helpers of the query layer.
 */
public final class TextUtil
{
    private TextUtil()
    {
    }

    /**
     * The segment at the given index of the text split at the separator; the whole text for index 0
     * without a separator, and null when there are fewer segments.
     */
    public static String getSegment(CharSequence text, int index, char separator)
    {
        int start = 0;
        for (int i = 0; i < index; i++)
        {
            int next = indexOf(text, separator, start);
            if (next < 0)
                return null;
            start = next + 1;
        }
        int end = indexOf(text, separator, start);
        return text.subSequence(start, end < 0 ? text.length() : end).toString();
    }

    private static int indexOf(CharSequence text, char c, int from)
    {
        for (int i = from; i < text.length(); i++)
            if (text.charAt(i) == c)
                return i;
        return -1;
    }
}
