package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types;

/**
 * The engine's value of a BINARY, VARBINARY or BIT item, with its length in bits for BIT.
 */
public class BinaryValue extends BinaryData implements com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.BinaryValue {

    public static final BinaryValue BIT_TRUE = new BinaryValue(new byte[] {(byte) 0x80}, 1L);
    public static final BinaryValue BIT_FALSE = new BinaryValue(new byte[] {0}, 1L);

    private final long bitLength;

    public BinaryValue(byte[] data, boolean clone) {
        super(data, clone);
        this.bitLength = data.length * 8L;
    }

    public BinaryValue(byte[] data, long bitLength) {
        super(data, false);
        this.bitLength = bitLength;
    }

    public long bitLength() {
        return bitLength;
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
    public boolean equals(Object other) {
        return other instanceof BinaryValue && bitLength == ((BinaryValue) other).bitLength
                && java.util.Arrays.equals(data, ((BinaryValue) other).data);
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(data);
    }
}
