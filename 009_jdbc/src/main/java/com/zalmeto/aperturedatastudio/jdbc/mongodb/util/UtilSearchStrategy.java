package com.zalmeto.aperturedatastudio.jdbc.mongodb.util;

/**
 * Finds a pattern in a byte array.
 */
public interface UtilSearchStrategy
{
    /** The index of the first match at or after startPos, or -1 when there is none. */
    long search(byte[] data, byte[] pattern, int startPos) throws LoadException;
}
