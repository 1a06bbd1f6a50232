package com.zalmeto.aperturedatastudio.jdbc.db2.util;

/**
 * Conversions between the character and byte forms of LOB streams; the byte form is ASCII.
 */
public final class StreamUtil {
  private StreamUtil() {
  }

  /** Copies count chars as bytes; a char outside Latin-1 becomes '?'. */
  public static void copyCharsToBytes(char[] chars, int charOffset, byte[] bytes, int byteOffset, int count) {
    for (int i = 0; i < count; i++) {
      char c = chars[charOffset + i];
      bytes[byteOffset + i] = (byte) (c < 256 ? c : '?');
    }
  }

  /** The bytes from offset as chars, each at the same index as its byte. */
  public static char[] bytesToChars(byte[] bytes, int offset, int count) {
    char[] chars = new char[offset + count];
    for (int i = offset; i < offset + count; i++) {
      chars[i] = (char) (bytes[i] & 0xFF);
    }
    return chars;
  }

  /** The chars as two bytes each, high byte first. */
  public static byte[] toBytes(char[] chars, int offset, int count) {
    byte[] bytes = new byte[count * 2];
    for (int i = 0; i < count; i++) {
      bytes[2 * i] = (byte) (chars[offset + i] >>> 8);
      bytes[2 * i + 1] = (byte) chars[offset + i];
    }
    return bytes;
  }

  /** The string as an ASCII byte stream, one byte for each char. */
  public static java.io.InputStream toAsciiStream(String s) {
    byte[] bytes = new byte[s.length()];
    copyCharsToBytes(s.toCharArray(), 0, bytes, 0, bytes.length);
    return new java.io.ByteArrayInputStream(bytes);
  }

  public static java.io.InputStream toInputStream(String s) {
    return toAsciiStream(s);
  }
}
