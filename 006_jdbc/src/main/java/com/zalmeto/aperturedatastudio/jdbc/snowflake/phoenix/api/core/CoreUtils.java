package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core;

import java.io.IOException;
import java.io.InputStream;

/**
 * Small text and stream helpers of the OAuth and portal code.
 */
public final class CoreUtils {

    private CoreUtils() {
    }

    /** The text without any trailing run of the character: ("abc==", '=') gives "abc". */
    public static String removeTrailing(CharSequence text, char c) {
        if (text == null) {
            return null;
        }
        int end = text.length();
        while (end > 0 && text.charAt(end - 1) == c) {
            end--;
        }
        return text.subSequence(0, end).toString();
    }

    /** The value of an HTTP Basic Authorization header for "user:password". */
    public static String encodeBasicAuth(String userAndPassword) {
        return StringUtils.toBasicAuthHeader(userAndPassword == null ? "" : userAndPassword);
    }

    /** Reads the stream to its end (see StringUtils.readBytes for the buffer). */
    public static byte[] readStream(InputStream in, byte[] buffer) throws IOException {
        return StringUtils.readBytes(in, buffer);
    }
}
