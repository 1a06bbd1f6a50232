package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib;

/**
 * A session's reusable work buffer, grown on demand and kept between statements.
 */
public final class ScratchBuffer {

    private byte[] bytes = new byte[256];

    /** A buffer of at least size bytes; its content is undefined. */
    public byte[] get(int size) {
        if (bytes.length < size) {
            bytes = new byte[Math.max(size, bytes.length * 2)];
        }
        return bytes;
    }
}
