package com.zalmeto.aperturedatastudio.jdbc.postgresql.base;

import java.sql.SQLException;

/**
 * Keeps one window of up to cacheSize chars of the wrapped clob, so that small reads near each
 * other need no round trip. Writes and truncation drop the window.
 */
public class CachedClob extends FilterClob {

  private final char[] cache;
  private long cacheStart = -1;
  private int cacheCount;

  public CachedClob(int cacheSize, NativeClob wrapped, BaseExceptions exceptions) {
    super(wrapped, exceptions);
    this.cache = new char[cacheSize];
  }

  @Override
  public int read(char[] buf, int off, long pos, int count) throws SQLException {
    if (count > cache.length) {
      return wrapped.read(buf, off, pos, count);
    }
    if (cacheStart < 0 || pos < cacheStart || pos + count > cacheStart + cacheCount) {
      cacheCount = Math.max(0, wrapped.read(cache, 0, pos, cache.length));
      cacheStart = pos;
    }
    int n = (int) Math.min(count, cacheStart + cacheCount - pos);
    System.arraycopy(cache, (int) (pos - cacheStart), buf, off, n);
    return n;
  }

  @Override
  public int write(long pos, char[] buf, int off, int count) throws SQLException {
    cacheStart = -1;
    return wrapped.write(pos, buf, off, count);
  }

  @Override
  public void truncate(long length) throws SQLException {
    cacheStart = -1;
    wrapped.truncate(length);
  }
}
