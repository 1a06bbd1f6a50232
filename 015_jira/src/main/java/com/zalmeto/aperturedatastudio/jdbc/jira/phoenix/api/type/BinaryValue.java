package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type;

/**
 * A binary value.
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

    public long length()
    {
        return bytes.length;
    }
}
