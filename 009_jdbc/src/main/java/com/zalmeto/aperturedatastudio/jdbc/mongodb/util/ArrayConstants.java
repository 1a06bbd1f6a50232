package com.zalmeto.aperturedatastudio.jdbc.mongodb.util;

public final class ArrayConstants
{
    public static final char[] EMPTY_CHAR_ARRAY = new char[0];

    private ArrayConstants()
    {
    }
}
