package com.zalmeto.aperturedatastudio.jdbc.mongodb.util;

public final class ArrayUtil
{
    public static final char[] EMPTY_CHAR_ARRAY = ArrayConstants.EMPTY_CHAR_ARRAY;

    private ArrayUtil()
    {
    }
}
