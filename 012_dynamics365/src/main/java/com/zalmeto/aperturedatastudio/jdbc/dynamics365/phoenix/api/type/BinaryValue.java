package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.type;

import java.util.Arrays;

/** A binary value. */
public final class BinaryValue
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

    @Override
    public boolean equals(Object o)
    {
        return o instanceof BinaryValue && Arrays.equals(bytes, ((BinaryValue) o).bytes);
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode(bytes);
    }
}
