package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * Reads values that a ProtocolWriter wrote; a failed or short read raises SQLSTATE 08S01.
 */
public class ProtocolReader {

  private final DataInputStream in;

  public ProtocolReader(InputStream in) {
    this.in = new DataInputStream(in);
  }

  private static SQLException failed(IOException e) {
    return new SQLException(e.getMessage(), "08S01", e);
  }

  public int readInt() throws SQLException {
    try { return in.readInt(); } catch (IOException e) { throw failed(e); }
  }

  public long readLong() throws SQLException {
    try { return in.readLong(); } catch (IOException e) { throw failed(e); }
  }

  public byte readByte() throws SQLException {
    try { return in.readByte(); } catch (IOException e) { throw failed(e); }
  }

  public boolean readBoolean() throws SQLException {
    try { return in.readBoolean(); } catch (IOException e) { throw failed(e); }
  }

  public void readBytes(byte[] b, int off, int len) throws SQLException {
    try { in.readFully(b, off, len); } catch (IOException e) { throw failed(e); }
  }

  public void readFully(byte[] b, int off, int len) throws SQLException {
    readBytes(b, off, len);
  }

  public void readChars(char[] c, int off, int len) throws SQLException {
    try {
      for (int i = off; i < off + len; i++) c[i] = in.readChar();
    } catch (IOException e) { throw failed(e); }
  }

  /** What writeReader wrote, as a Reader over the characters. */
  public java.io.Reader readReader() throws SQLException {
    StringBuilder text = new StringBuilder();
    for (int n; (n = readInt()) != 0; ) {
      char[] chunk = new char[n];
      readChars(chunk, 0, n);
      text.append(chunk);
    }
    return new java.io.StringReader(text.toString());
  }

  /** What writeStream wrote, as an InputStream over the bytes. */
  public java.io.InputStream readStream() throws SQLException {
    java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
    for (int n; (n = readInt()) != 0; ) {
      byte[] chunk = new byte[n];
      readBytes(chunk, 0, n);
      bytes.write(chunk, 0, n);
    }
    return new java.io.ByteArrayInputStream(bytes.toByteArray());
  }
}
