package com.zalmeto.aperturedatastudio.jdbc.snowflake.util;

/**
 * Shared constant values.
 */
public final class Constants {
    private Constants() {
    }

    public static final byte[] EMPTY_BYTES = new byte[0];

    /** No built-in key: cached data is encrypted only with a key made for the session. */
    public static final byte[] DEFAULT_KEY = EMPTY_BYTES;
}
