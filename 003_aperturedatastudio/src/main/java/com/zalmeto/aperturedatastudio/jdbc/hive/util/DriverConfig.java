package com.zalmeto.aperturedatastudio.jdbc.hive.util;

/**
 * Supplies the transport's pluggable pieces: the character encoding of the wire (strings out as
 * bytes, bytes in as strings), the streaming decoder, and bufferSize, the most bytes one character
 * can take, by which callers size their byte buffers.
 */
public abstract class DriverConfig {

    /** A new streaming decoder of the wire encoding. */
    /** The logger decoding the driver's text; ConversionException when its charset is unavailable. */
    public abstract StreamingDecoder getLogger() throws ConversionException;

    /** The most bytes one char encodes to. */
    public abstract int getBufferSize();

    /** Encodes chars[offset..offset+count) into dest at destOffset; returns the bytes written. */
    public abstract int encodeChars(char[] chars, int offset, int count, byte[] dest, int destOffset) throws ConversionException;

    public abstract String decodeString(byte[] bytes, int offset, int length) throws ConversionException;

    public int encode(char[] chars, int offset, int count, byte[] dest, int destOffset) throws ConversionException {
        return encodeChars(chars, offset, count, dest, destOffset);
    }

    public int encode(String s, byte[] dest, int destOffset) throws ConversionException {
        return encodeChars(s.toCharArray(), 0, s.length(), dest, destOffset);
    }

    /** The text of a value's bytes in the wire encoding. */
    public String decode(byte[] bytes, int offset, int length) throws ConversionException {
        return decodeString(bytes, offset, length);
    }

    public String convert(byte[] bytes, int offset, int length) throws ConversionException {
        return decodeString(bytes, offset, length);
    }
}
