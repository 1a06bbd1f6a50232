package com.zalmeto.aperturedatastudio.jdbc.postgresql.base;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads at most length bytes, and only while the connection is open.
 */
public class GuardedInputStream extends FilterInputStream {

  private final BaseConnection connection;
  private final BaseExceptions exceptions;
  private long remaining;

  public GuardedInputStream(InputStream in, long length, BaseConnection connection, BaseExceptions exceptions) {
    super(in);
    this.remaining = length;
    this.connection = connection;
    this.exceptions = exceptions;
  }

  @Override
  public int read() throws IOException {
    byte[] one = new byte[1];
    return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    if (connection != null && (connection.implConnection == null || connection.implConnection.connectionState == 1)) {
      throw new IOException(exceptions.createException(6009).getMessage());
    }
    if (remaining <= 0) {
      return -1;
    }
    int n = super.read(b, off, (int) Math.min(len, remaining));
    if (n > 0) {
      remaining -= n;
    }
    return n;
  }
}
