package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.BinaryValue;

import java.util.Arrays;

/**
 * A BINARY or BIT value. Bits are kept most significant first; bitLength is the number of bits
 * that count, eight per byte for binary data.
 */
public class ByteArrayValue implements BinaryValue {

    public static final ByteArrayValue ONE_BIT = new ByteArrayValue(new byte[] { (byte) 0x80 }, 1L);
    public static final ByteArrayValue ZERO_BIT = new ByteArrayValue(new byte[] { 0 }, 1L);
    public static final ByteArrayValue BIT_TRUE = ONE_BIT;
    public static final ByteArrayValue BIT_FALSE = ZERO_BIT;
    public static final ByteArrayValue TRUE = ONE_BIT;
    public static final ByteArrayValue FALSE = ZERO_BIT;

    private final byte[] data;
    private final long bitLength;

    /** Binary data; with clone set the array is copied, else it is taken over. */
    public ByteArrayValue(byte[] data, boolean clone) {
        this.data = clone ? data.clone() : data;
        this.bitLength = 8L * data.length;
    }

    /** Bit data of bitLength bits. */
    public ByteArrayValue(byte[] data, long bitLength) {
        this.data = data;
        this.bitLength = bitLength;
    }

    @Override
    public byte[] getBytes() {
        return data;
    }

    @Override
    public boolean isEmpty() {
        return data.length == 0;
    }

    /** The length in bytes. */
    @Override
    public long length() {
        return data.length;
    }

    public long bitLength() {
        return bitLength;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ByteArrayValue && bitLength == ((ByteArrayValue) o).bitLength
                && Arrays.equals(data, ((ByteArrayValue) o).data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }
}
