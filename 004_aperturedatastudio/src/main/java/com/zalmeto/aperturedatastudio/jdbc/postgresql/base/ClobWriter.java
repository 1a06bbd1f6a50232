package com.zalmeto.aperturedatastudio.jdbc.postgresql.base;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;

/**
 * Writes chars into a clob from a start position (1-based), under the owner's lock.
 */
public class ClobWriter extends Writer {

  private final ClobWrapper owner;
  private final NativeClob clob;
  private final BaseExceptions exceptions;
  private long pos;
  private boolean closed;

  public ClobWriter(ClobWrapper owner, NativeClob clob, long pos, Object lock, BaseExceptions exceptions) {
    super(lock);
    this.owner = owner;
    this.clob = clob;
    this.pos = pos;
    this.exceptions = exceptions;
  }

  @Override
  public void write(char[] cbuf, int off, int len) throws IOException {
    synchronized (lock) {
      if (closed) {
        throw new IOException("Writer closed");
      }
      try {
        pos += clob.write(pos, cbuf, off, len);
      } catch (SQLException e) {
        throw new IOException(e.getMessage(), e);
      }
    }
  }

  @Override
  public void flush() {
  }

  @Override
  public void close() {
    closed = true;
  }
}
