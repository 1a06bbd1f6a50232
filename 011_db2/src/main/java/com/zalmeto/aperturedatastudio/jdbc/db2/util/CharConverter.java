package com.zalmeto.aperturedatastudio.jdbc.db2.util;

import java.nio.charset.Charset;
import java.util.Properties;

/**
 * Converts between Java characters and the bytes of one code page (a Java charset, such as Cp037
 * for EBCDIC or UTF-8).
 */
public class CharConverter {

  private final Charset charset;

  public CharConverter(Charset charset) {
    this.charset = charset;
  }

  /** The converter of the named code page; an unknown name throws. */
  public static CharConverter forName(String name, Properties props) throws DrdaException {
    try {
      return new CharConverter(Charset.forName(name));
    } catch (IllegalArgumentException e) {
      throw new DrdaException(6024, name);
    }
  }

  /** The bytes of the string in this code page. */
  public byte[] encode(String s) {
    return s.getBytes(charset);
  }

  /** The string held by length bytes from offset. */
  public String decodeString(byte[] bytes, int offset, int length) {
    return new String(bytes, offset, length, charset);
  }

  /** The most bytes one character can take in this code page. */
  public int getMaxBytesPerChar() {
    return (int) Math.ceil(charset.newEncoder().maxBytesPerChar());
  }
}
