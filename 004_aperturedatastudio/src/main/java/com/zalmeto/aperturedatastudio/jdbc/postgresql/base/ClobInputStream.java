package com.zalmeto.aperturedatastudio.jdbc.postgresql.base;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * Reads a clob as ASCII bytes: one byte per char, '?' for chars outside ASCII unless the data
 * travels as bytes (binaryTransfer), when the low byte of each char is passed.
 */
public class ClobInputStream extends InputStream {

  public boolean binaryTransfer;
  private final ClobWrapper owner;
  private final NativeClob clob;
  private final BaseExceptions exceptions;
  private final char[] chars = new char[4096];
  private long pos = 1;

  public ClobInputStream(ClobWrapper owner, NativeClob clob, BaseExceptions exceptions) {
    this.owner = owner;
    this.clob = clob;
    this.exceptions = exceptions;
  }

  @Override
  public int read() throws IOException {
    byte[] one = new byte[1];
    return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    if (len == 0) {
      return 0;
    }
    try {
      int n = clob.read(chars, 0, pos, Math.min(len, chars.length));
      if (n <= 0) {
        return -1;
      }
      for (int i = 0; i < n; i++) {
        char c = chars[i];
        b[off + i] = (byte) (binaryTransfer || c < 0x80 ? c : '?');
      }
      pos += n;
      return n;
    } catch (SQLException e) {
      throw new IOException(e.getMessage(), e);
    }
  }
}
