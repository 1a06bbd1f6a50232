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
}
