package com.zalmeto.aperturedatastudio.jdbc.postgresql.base;

import java.sql.SQLException;

/**
 * Adds searching to a clob that cannot search itself, by reading it in blocks.
 */
public class SearchableClob extends FilterClob {

  private static final int BLOCK = 8192;

  public SearchableClob(NativeClob wrapped, BaseExceptions exceptions) {
    super(wrapped, exceptions);
  }

  @Override
  public long position(String pattern, long start) throws SQLException {
    long length = wrapped.getLength();
    int plen = pattern.length();
    char[] buf = new char[Math.max(BLOCK, plen * 2)];
    long pos = start;
    while (pos + plen - 1 <= length) {
      int n = wrapped.read(buf, 0, pos, (int) Math.min(buf.length, length - pos + 1));
      if (n <= 0) {
        break;
      }
      int found = new String(buf, 0, n).indexOf(pattern);
      if (found >= 0) {
        return pos + found;
      }
      if (n < plen) {
        break;
      }
      pos += n - plen + 1;
    }
    return -1;
  }

  @Override
  public boolean supportsSearch() {
    return true;
  }
}
