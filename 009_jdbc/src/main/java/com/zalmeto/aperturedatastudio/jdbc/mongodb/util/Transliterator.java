package com.zalmeto.aperturedatastudio.jdbc.mongodb.util;

/**
 * Turns bytes received from the server into Java strings.
 */
public interface Transliterator
{
    /** The string held in len bytes at offset. */
    String decode(byte[] bytes, int offset, int len) throws LoadException;

    /** As decode, for the bytes of a string value without its length and terminating zero. */
    String decodeString(byte[] bytes, int offset, int len) throws LoadException;
}
