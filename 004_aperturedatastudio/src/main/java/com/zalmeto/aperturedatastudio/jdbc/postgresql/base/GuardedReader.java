package com.zalmeto.aperturedatastudio.jdbc.postgresql.base;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Reads at most length chars, and only while the connection is open.
 */
public class GuardedReader extends FilterReader {

  private final BaseConnection connection;
  private final BaseExceptions exceptions;
  private long remaining;

  public GuardedReader(Reader in, long length, BaseConnection connection, BaseExceptions exceptions) {
    super(in);
    this.remaining = length;
    this.connection = connection;
    this.exceptions = exceptions;
  }

  @Override
  public int read() throws IOException {
    char[] one = new char[1];
    return read(one, 0, 1) < 0 ? -1 : one[0];
  }

  @Override
  public int read(char[] cbuf, int off, int len) throws IOException {
    if (connection != null && (connection.implConnection == null || connection.implConnection.connectionState == 1)) {
      throw new IOException(exceptions.createException(6009).getMessage());
    }
    if (remaining <= 0) {
      return -1;
    }
    int n = super.read(cbuf, off, (int) Math.min(len, remaining));
    if (n > 0) {
      remaining -= n;
    }
    return n;
  }
}
