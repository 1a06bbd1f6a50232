package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core;

import java.io.Reader;

/**
 * Reads the chars of a CharSequence.
 */
public class CharSequenceReader extends Reader {
    private final CharSequence text;
    private int pos;

    public CharSequenceReader(CharSequence text) {
        this.text = text;
    }

    @Override
    public int read(char[] buf, int off, int len) {
        if (len == 0) {
            return 0;
        }
        if (pos >= text.length()) {
            return -1;
        }
        int n = Math.min(len, text.length() - pos);
        for (int i = 0; i < n; i++) {
            buf[off + i] = text.charAt(pos++);
        }
        return n;
    }

    @Override
    public void close() {
    }
}
