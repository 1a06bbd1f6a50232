package com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props;

import java.util.Arrays;

/**
 * A CharSequence over a char array, for values such as secrets that are kept out of Strings.
 */
public class CharArraySequence implements CharSequence {

    private final char[] chars;
    private final int offset;
    private final int length;

    public CharArraySequence(char[] chars) {
        this(chars, 0, chars.length);
    }

    public CharArraySequence(char[] chars, int offset, int length) {
        this.chars = chars;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public int length() {
        return length;
    }

    @Override
    public char charAt(int index) {
        if (index < 0 || index >= length) {
            throw new IndexOutOfBoundsException(index);
        }
        return chars[offset + index];
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        if (start < 0 || end > length || start > end) {
            throw new IndexOutOfBoundsException();
        }
        return new CharArraySequence(chars, offset + start, end - start);
    }

    /** A copy of the characters. */
    public char[] toCharArray() {
        return Arrays.copyOfRange(chars, offset, offset + length);
    }

    @Override
    public String toString() {
        return new String(chars, offset, length);
    }
}
