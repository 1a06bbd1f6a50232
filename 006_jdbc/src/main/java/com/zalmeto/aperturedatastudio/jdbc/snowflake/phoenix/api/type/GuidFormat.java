package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * The text form of a GUID held as bytes.
 */
public final class GuidFormat {
    private GuidFormat() {
    }

    /** The first 16 bytes as a GUID in its 8-4-4-4-12 hex form. */
    public static String fromBytes(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes, 0, 16);
        return new UUID(buffer.getLong(), buffer.getLong()).toString();
    }
}
