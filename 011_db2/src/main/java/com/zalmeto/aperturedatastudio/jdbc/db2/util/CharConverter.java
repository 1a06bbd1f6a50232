package com.zalmeto.aperturedatastudio.jdbc.db2.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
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

  /** Whether every character takes the same count of bytes in this code page. */
  public boolean isFixedWidth() {
    CharsetEncoder encoder = charset.newEncoder();
    return encoder.averageBytesPerChar() == encoder.maxBytesPerChar();
  }

  /**
   * Reads count chars from the reader (fewer if it ends first) and writes their bytes to out. A
   * read or write failure throws DrdaException 1000.
   */
  public void transcode(Reader reader, int count, OutputStream out) throws DrdaException {
    char[] chars = new char[Math.min(Math.max(count, 0), 8192)];
    try {
      int kept = 0;
      for (int left = count, n; left > 0 && (n = reader.read(chars, kept, Math.min(left, chars.length - kept))) != -1; left -= n) {
        int end = kept + n;
        kept = left - n > 0 && Character.isHighSurrogate(chars[end - 1]) ? 1 : 0;
        out.write(charsToBytes(chars, 0, end - kept));
        if (kept == 1) chars[0] = chars[end - 1];
      }
      if (kept == 1) out.write(charsToBytes(chars, 0, 1));
    } catch (IOException e) {
      throw new DrdaException(1000, e.getMessage());
    }
  }

  /** A new decoding of this code page's bytes. */
  public Workspace acquireWorkspace() {
    return new Workspace(charset.newDecoder());
  }

  /** Ends the decoding; the workspace can be used again. */
  public void releaseWorkspace(Workspace workspace) {
    workspace.reset();
  }

  /** A new encoding into this code page. */
  public ConverterState newState() {
    return new ConverterState(charset.newEncoder());
  }

  public ConverterState newConverterState() {
    return newState();
  }

  /** Ends the encoding; the state can be used again. */
  public void releaseState(ConverterState state) {
    state.reset();
  }

  /** The same as getMaxBytesPerChar. */
  public int maxBytesPerChar() {
    return getMaxBytesPerChar();
  }

  /** The bytes of the string; their count goes to length[0]. */
  public byte[] toBytes(String s, int[] length) {
    byte[] bytes = s.getBytes(charset);
    length[0] = bytes.length;
    return bytes;
  }

  /** The bytes of count chars from offset. */
  public byte[] charsToBytes(char[] chars, int offset, int count) {
    return new String(chars, offset, count).getBytes(charset);
  }

  /** Writes the bytes of the string at dest[at]; returns their count. */
  public int encodeInto(String s, byte[] dest, int at) {
    byte[] bytes = s.getBytes(charset);
    System.arraycopy(bytes, 0, dest, at, bytes.length);
    return bytes.length;
  }

  /** Writes the bytes of count chars from offset at dest[at]; returns their count. */
  public int encodeCharsInto(char[] chars, int offset, int count, byte[] dest, int at) {
    return encodeInto(new String(chars, offset, count), dest, at);
  }

  /** Decodes length bytes from offset into dest[at]; returns the count of chars. */
  public int decodeChars(byte[] bytes, int offset, int length, char[] dest, int at) {
    String s = new String(bytes, offset, length, charset);
    s.getChars(0, s.length(), dest, at);
    return s.length();
  }

  public String decode(byte[] bytes, int offset, int length) {
    return decodeString(bytes, offset, length);
  }

  public int decode(byte[] bytes, int offset, int length, char[] dest, int at) throws DrdaException {
    return decodeChars(bytes, offset, length, dest, at);
  }

  public int bytesToChars(byte[] bytes, int offset, int length, char[] dest, int at) {
    return decodeChars(bytes, offset, length, dest, at);
  }

  /** The bytes of count chars from offset. */
  public byte[] encode(char[] chars, int offset, int count) {
    return charsToBytes(chars, offset, count);
  }

  /** Writes the bytes of count chars from offset at dest[at]; returns their count. */
  public int encode(char[] chars, int offset, int count, byte[] dest, int at) throws DrdaException {
    return encodeCharsInto(chars, offset, count, dest, at);
  }

  public int convert(char[] chars, int offset, int count, byte[] dest, int at) {
    return encodeCharsInto(chars, offset, count, dest, at);
  }

  public int charsToBytes(char[] chars, int offset, int count, byte[] dest, int at) {
    return encodeCharsInto(chars, offset, count, dest, at);
  }

  /** Writes the bytes of the string at dest[at]; returns their count; DrdaException 1000 when they do not fit. */
  public int encode(String s, byte[] dest, int at) throws DrdaException {
    byte[] bytes = s.getBytes(charset);
    if (at + bytes.length > dest.length)
      throw new DrdaException(1000, "buffer of " + dest.length + " bytes too small");
    System.arraycopy(bytes, 0, dest, at, bytes.length);
    return bytes.length;
  }

  public byte[] toBytes(String s) {
    return encode(s);
  }

  public int getBytesPerChar() {
    return getMaxBytesPerChar();
  }

  public boolean hasFixedWidth() {
    return isFixedWidth();
  }

  /** Whether a character can take more than one byte. */
  public boolean isMultiByte() {
    return getMaxBytesPerChar() > 1;
  }

  public boolean isUtf8() {
    return charset.name().equals("UTF-8");
  }
}
