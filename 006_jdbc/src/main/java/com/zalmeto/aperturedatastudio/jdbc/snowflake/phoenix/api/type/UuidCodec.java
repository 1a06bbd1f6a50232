package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * A UUID as its 16 bytes, most significant first.
 */
public final class UuidCodec {
    private UuidCodec() {
    }

    public static byte[] toBytes(UUID uuid) {
        return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
    }
}
