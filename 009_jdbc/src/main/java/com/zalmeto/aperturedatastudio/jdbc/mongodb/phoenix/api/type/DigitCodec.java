package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type;

public final class DigitCodec {

    private DigitCodec() {
    }

    /** The value of a hex digit char (0-9, a-f, A-F), or -1 for any other char. */
    public static int digitValue(int ch) {
        return ch < 128 ? Character.digit(ch, 16) : -1;
    }
}
