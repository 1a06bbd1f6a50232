package com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.show;

/**
 * Bytes in a short readable form: their count and the first of them in hex.
 */
public final class ByteFormatter {

    private static final int SHOWN = 16;

    private ByteFormatter() {
    }

    /** e.g. "[3 bytes] 0a1b2c"; the hex is cut after 16 bytes with "..."; null for null. */
    public static String formatBytes(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("[").append(bytes.length).append(bytes.length == 1 ? " byte] " : " bytes] ");
        for (int i = 0; i < Math.min(bytes.length, SHOWN); i++) {
            sb.append(Character.forDigit((bytes[i] >> 4) & 0xF, 16)).append(Character.forDigit(bytes[i] & 0xF, 16));
        }
        return bytes.length > SHOWN ? sb.append("...").toString() : sb.toString();
    }
}
