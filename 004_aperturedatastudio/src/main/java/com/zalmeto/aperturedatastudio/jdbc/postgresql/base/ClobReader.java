package com.zalmeto.aperturedatastudio.jdbc.postgresql.base;

import java.io.IOException;
import java.io.Reader;
import java.sql.SQLException;

/**
 * Reads a clob from a start position (1-based), up to a limit of chars.
 */
public class ClobReader extends Reader {

  /** Set by the owner when the data travels as bytes. */
  public boolean binaryTransfer;
  private final ClobWrapper owner;
  private final NativeClob clob;
  private final BaseExceptions exceptions;
  private long pos;
  private long remaining;

  public ClobReader(ClobWrapper owner, NativeClob clob, BaseExceptions exceptions) {
    this(owner, clob, 1, Long.MAX_VALUE, exceptions);
  }

  public ClobReader(ClobWrapper owner, NativeClob clob, long pos, long length, BaseExceptions exceptions) {
    super(owner);
    this.owner = owner;
    this.clob = clob;
    this.pos = pos;
    this.remaining = length;
    this.exceptions = exceptions;
  }

  @Override
  public int read(char[] cbuf, int off, int len) throws IOException {
    if (remaining <= 0) {
      return -1;
    }
    try {
      int n = clob.read(cbuf, off, pos, (int) Math.min(len, remaining));
      if (n <= 0) {
        remaining = 0;
        return -1;
      }
      pos += n;
      remaining -= n;
      return n;
    } catch (SQLException e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  @Override
  public void close() {
    remaining = 0;
  }
}
