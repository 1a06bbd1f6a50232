package com.zalmeto.aperturedatastudio.jdbc.mongodb.util;

/**
 * Search for a one-byte pattern.
 */
public class SingleByteSearchStrategy implements UtilSearchStrategy
{
    @Override
    public long search(byte[] data, byte[] pattern, int startPos)
    {
        for (int i = Math.max(startPos, 0); i < data.length; i++) {
            if (data[i] == pattern[0]) return i;
        }
        return -1;
    }
}
