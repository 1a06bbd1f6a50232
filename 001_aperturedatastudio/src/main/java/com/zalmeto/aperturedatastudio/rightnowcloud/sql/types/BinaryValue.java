package com.zalmeto.aperturedatastudio.rightnowcloud.sql.types;

/**
 * A binary value. With copy set, the bytes are copied so that the caller may reuse its array.
 */
public class BinaryValue {
    private final byte[] bytes;

    public BinaryValue(byte[] bytes, boolean copy) {
        this.bytes = copy ? bytes.clone() : bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
