package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core;

import java.io.Reader;

/**
 * Reads a JSON document held in a CharSequence, without copying it. Reading and closing do not
 * fail.
 */
public class CharSequenceJsonReader extends Reader {

    private final CharSequence chars;
    private int next;

    public CharSequenceJsonReader(CharSequence chars) {
        this.chars = chars;
    }

    @Override
    public int read(char[] buffer, int offset, int length) {
        if (next >= chars.length()) {
            return -1;
        }
        int n = Math.min(length, chars.length() - next);
        for (int i = 0; i < n; i++) {
            buffer[offset + i] = chars.charAt(next++);
        }
        return n;
    }

    @Override
    public int read() {
        return next < chars.length() ? chars.charAt(next++) : -1;
    }

    @Override
    public void close() {
        next = chars.length();
    }
}
