package com.zalmeto.aperturedatastudio.jdbc.mongodb.util;

public final class ByteBufferConstants
{
    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

    /** The bytes of an absent body: none. */
    public static final byte[] DEFAULT_BYTES = EMPTY_BYTE_ARRAY;

    private ByteBufferConstants()
    {
    }
}
