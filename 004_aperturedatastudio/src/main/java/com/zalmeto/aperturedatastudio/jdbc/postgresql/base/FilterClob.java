package com.zalmeto.aperturedatastudio.jdbc.postgresql.base;

import java.sql.SQLException;

/**
 * A clob that passes every call to the clob it wraps.
 */
public class FilterClob implements NativeClob {

  protected final NativeClob wrapped;
  protected final BaseExceptions exceptions;

  public FilterClob(NativeClob wrapped, BaseExceptions exceptions) {
    this.wrapped = wrapped;
    this.exceptions = exceptions;
  }

  public NativeClob getWrapped() {
    return wrapped;
  }

  @Override
  public long getLength() throws SQLException {
    return wrapped.getLength();
  }

  @Override
  public boolean isLengthKnown() {
    return wrapped.isLengthKnown();
  }

  @Override
  public int read(char[] buf, int off, long pos, int count) throws SQLException {
    return wrapped.read(buf, off, pos, count);
  }

  @Override
  public int write(long pos, char[] buf, int off, int count) throws SQLException {
    return wrapped.write(pos, buf, off, count);
  }

  @Override
  public long position(String pattern, long start) throws SQLException {
    return wrapped.position(pattern, start);
  }

  @Override
  public void truncate(long length) throws SQLException {
    wrapped.truncate(length);
  }

  @Override
  public void close() throws SQLException {
    wrapped.close();
  }

  @Override
  public long getCacheSize() {
    return 0;
  }

  @Override
  public boolean supportsSearch() {
    return wrapped.supportsSearch();
  }
}
