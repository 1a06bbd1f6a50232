package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type;

/**
 * A value that has a binary representation.
 */
public interface BinaryValue
{
    BinaryValue BIT_TRUE = new ByteArrayValue(new byte[] {1});

    BinaryValue BIT_FALSE = new ByteArrayValue(new byte[] {0});

    byte[] getBytes ();

    boolean isEmpty ();

    /**
     * A long, but HexCodec.encodeBinary casts it to int and encodes that many bytes of getBytes().
     */
    long length ();
}
