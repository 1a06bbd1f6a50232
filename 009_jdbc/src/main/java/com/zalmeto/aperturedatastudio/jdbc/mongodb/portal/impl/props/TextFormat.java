package com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props;

/**
 * Characters shown in messages: a printable character in single quotes, any other as its
 * Unicode escape (U+0009).
 */
public final class TextFormat {

    private TextFormat() {
    }

    public static String quoteChar(char c) {
        return c >= 0x20 && c < 0x7f ? "'" + c + "'" : String.format("U+%04X", (int) c);
    }
}
