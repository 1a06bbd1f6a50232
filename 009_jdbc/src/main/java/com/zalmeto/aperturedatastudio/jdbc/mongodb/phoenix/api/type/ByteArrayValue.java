package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type;

/**
 * A BinaryValue over a byte array it does not copy.
 */
public final class ByteArrayValue implements BinaryValue {

    private final byte[] bytes;

    public ByteArrayValue(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public boolean isEmpty() {
        return bytes.length == 0;
    }

    @Override
    public long length() {
        return bytes.length;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BinaryValue && java.util.Arrays.equals(bytes, ((BinaryValue) o).getBytes());
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(bytes);
    }
}
