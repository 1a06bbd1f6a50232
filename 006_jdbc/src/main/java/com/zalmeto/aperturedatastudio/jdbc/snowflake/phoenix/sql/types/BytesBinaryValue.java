package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.BinaryValue;

import java.util.Arrays;

/**
 * Binary data over a byte array; with clone set the array is copied, else it is taken over.
 */
public class BytesBinaryValue implements BinaryValue {

    private final byte[] data;

    public BytesBinaryValue(byte[] data, boolean clone) {
        this.data = clone ? data.clone() : data;
    }

    @Override
    public byte[] getBytes() {
        return data;
    }

    @Override
    public boolean isEmpty() {
        return data.length == 0;
    }

    @Override
    public long length() {
        return data.length;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BytesBinaryValue && Arrays.equals(data, ((BytesBinaryValue) o).data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }
}
