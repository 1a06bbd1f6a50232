package com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.sql.types;

/**
 * A binary SQL value.
 */
public class BinaryValue
{
    private final byte[] bytes;

    public BinaryValue(byte[] bytes)
    {
        this.bytes = bytes;
    }

    public byte[] getBytes()
    {
        return bytes;
    }
}
