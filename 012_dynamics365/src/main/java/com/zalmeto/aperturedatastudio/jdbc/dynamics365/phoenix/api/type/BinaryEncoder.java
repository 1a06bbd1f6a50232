package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.type;

import org.apache.commons.codec.binary.Hex;

/** Binary values as literal text: two hex digits a byte, as OData binary literals are written. */
public final class BinaryEncoder
{
    private BinaryEncoder()
    {
    }

    public static String encode(byte[] bytes)
    {
        return Hex.encodeHexString(bytes, false);
    }
}
