package com.zalmeto.aperturedatastudio.jdbc.postgresql;

import com.zalmeto.aperturedatastudio.jdbc.postgresql.base.NativeClob;

/**
 * A PostgreSQL character value as a clob. The server sends a text value whole and keeps no
 * locator for it, so the clob holds the characters; writes change this copy, which a statement
 * sends as text.
 */
public class PostgreSQLClob implements NativeClob {

  private final StringBuilder text;

  public PostgreSQLClob(String text) {
    this.text = new StringBuilder(text);
  }

  @Override
  public long getLength() {
    return text.length();
  }

  @Override
  public boolean isLengthKnown() {
    return true;
  }

  @Override
  public int read(char[] buf, int off, long pos, int count) {
    int n = (int) Math.min(count, text.length() - pos + 1);
    if (n <= 0) {
      return -1;
    }
    text.getChars((int) pos - 1, (int) pos - 1 + n, buf, off);
    return n;
  }

  @Override
  public int write(long pos, char[] buf, int off, int count) {
    int start = (int) pos - 1;
    text.setLength(Math.max(text.length(), start));
    text.replace(start, Math.min(text.length(), start + count), new String(buf, off, count));
    return count;
  }

  @Override
  public long position(String pattern, long start) {
    int found = text.indexOf(pattern, (int) start - 1);
    return found < 0 ? -1 : found + 1;
  }

  @Override
  public void truncate(long length) {
    text.setLength((int) length);
  }

  @Override
  public void close() {
  }

  @Override
  public long getCacheSize() {
    return 0;
  }

  @Override
  public boolean supportsSearch() {
    return true;
  }
}
