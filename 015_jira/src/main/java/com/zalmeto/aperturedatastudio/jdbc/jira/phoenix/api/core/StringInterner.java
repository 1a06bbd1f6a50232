package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core;

import java.util.Arrays;

/** The text of a builder as a map key, compared by its characters, so equal names share one String. */
public final class StringInterner
{
    private final char[] chars;
    private final int hash;

    private StringInterner(char[] chars)
    {
        this.chars = chars;
        this.hash = Arrays.hashCode(chars);
    }

    /** A key for the builder's current text. */
    public static StringInterner intern(StringBuilder sb)
    {
        char[] chars = new char[sb.length()];
        sb.getChars(0, chars.length, chars, 0);
        return new StringInterner(chars);
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof StringInterner && Arrays.equals(chars, ((StringInterner) o).chars);
    }

    @Override
    public int hashCode()
    {
        return hash;
    }
}
