package com.zalmeto.aperturedatastudio.cassandracloud.sql.types;

import java.util.Arrays;

/**
 * A binary value. With copy set, the bytes are copied so that the caller may reuse its array.
 */
public class BlobValue {
    private final byte[] bytes;

    public BlobValue(byte[] bytes, boolean copy) {
        this.bytes = copy ? bytes.clone() : bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public boolean equals(BlobValue other) {
        return other != null && Arrays.equals(bytes, other.bytes);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BlobValue && equals((BlobValue) other);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
