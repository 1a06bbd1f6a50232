package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

/**
 * Writes values in big-endian binary form, as BaseData.write marshals them; a failed write
 * raises SQLSTATE 08S01.
 */
public class ProtocolWriter {

  private final DataOutputStream out;

  public ProtocolWriter(OutputStream out) {
    this.out = new DataOutputStream(out);
  }

  private static SQLException failed(IOException e) {
    return new SQLException(e.getMessage(), "08S01", e);
  }

  public void writeInt(int v) throws SQLException {
    try { out.writeInt(v); } catch (IOException e) { throw failed(e); }
  }

  public void writeLong(long v) throws SQLException {
    try { out.writeLong(v); } catch (IOException e) { throw failed(e); }
  }

  public void writeByte(int v) throws SQLException {
    try { out.writeByte(v); } catch (IOException e) { throw failed(e); }
  }

  public void writeBoolean(boolean v) throws SQLException {
    try { out.writeBoolean(v); } catch (IOException e) { throw failed(e); }
  }

  public void writeBytes(byte[] b, int off, int len) throws SQLException {
    try { out.write(b, off, len); } catch (IOException e) { throw failed(e); }
  }

  public void write(byte[] b, int off, int len) throws SQLException {
    writeBytes(b, off, len);
  }

  public void writeChars(char[] c, int off, int len) throws SQLException {
    try {
      for (int i = off; i < off + len; i++) out.writeChar(c[i]);
    } catch (IOException e) { throw failed(e); }
  }

  /** The characters of reader, as chunks of at most 32767 chars each preceded by its count, then a count of 0. */
  public void writeReader(java.io.Reader reader) throws SQLException {
    char[] chunk = new char[32767];
    try {
      for (int n; (n = reader.read(chunk, 0, chunk.length)) != -1; ) {
        writeInt(n);
        writeChars(chunk, 0, n);
      }
    } catch (IOException e) { throw failed(e); }
    writeInt(0);
  }

  /** The bytes of stream, chunked like writeReader; close closes the stream afterwards. */
  public void writeStream(java.io.InputStream stream, boolean close) throws SQLException {
    byte[] chunk = new byte[32767];
    try {
      for (int n; (n = stream.read(chunk, 0, chunk.length)) != -1; ) {
        writeInt(n);
        writeBytes(chunk, 0, n);
      }
      if (close) stream.close();
    } catch (IOException e) { throw failed(e); }
    finally {
      if (close) try { stream.close(); } catch (IOException ignored) { }
    }
    writeInt(0);
  }

  public void flush() throws SQLException {
    try { out.flush(); } catch (IOException e) { throw failed(e); }
  }
}
