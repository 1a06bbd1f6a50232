package com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.util;

import java.util.ArrayList;
import java.util.List;

public final class StringUtils
{
    private StringUtils() {}

    public static boolean isEmpty(String s)
    {
        return s == null || s.isEmpty();
    }

    /** Splits on every occurrence of the separator; empty pieces are kept. */
    public static String[] split(String s, char separator)
    {
        List<String> parts = new ArrayList<>();
        int start = 0;
        for (int i = s.indexOf(separator); i >= 0; i = s.indexOf(separator, start)) {
            parts.add(s.substring(start, i));
            start = i + 1;
        }
        parts.add(s.substring(start));
        return parts.toArray(new String[0]);
    }
}
