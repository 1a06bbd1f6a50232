package com.zalmeto.aperturedatastudio.jdbc.postgresql.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

class ClobWrapperTest {

  /** A clob held in memory that cannot search, so ClobWrapper adds searching. */
  static class MemoryClob implements NativeClob {
    final StringBuilder text;

    MemoryClob(String text) {
      this.text = new StringBuilder(text);
    }

    public long getLength() {
      return text.length();
    }

    public boolean isLengthKnown() {
      return true;
    }

    public int read(char[] buf, int off, long pos, int count) {
      int n = (int) Math.min(count, text.length() - pos + 1);
      if (n <= 0) {
        return -1;
      }
      text.getChars((int) pos - 1, (int) pos - 1 + n, buf, off);
      return n;
    }

    public int write(long pos, char[] buf, int off, int count) {
      text.setLength(Math.max(text.length(), (int) pos - 1 + count));
      for (int i = 0; i < count; i++) {
        text.setCharAt((int) pos - 1 + i, buf[off + i]);
      }
      return count;
    }

    public long position(String pattern, long start) {
      throw new UnsupportedOperationException();
    }

    public void truncate(long length) {
      text.setLength((int) length);
    }

    public void close() {
    }

    public long getCacheSize() {
      return 4;
    }

    public boolean supportsSearch() {
      return false;
    }
  }

  @Test
  void readsSearchesAndWrites() throws Exception {
    BaseExceptions ex = new BaseExceptions("PostgreSQL");
    ClobWrapper clob = new ClobWrapper(new MemoryClob("hello world"), null, false, ex);
    assertEquals("world", clob.getSubString(7, 50));
    assertEquals(7, clob.position("wor", 1));
    assertEquals(-1, clob.position("xyz", 1));
    clob.setString(1, "J");
    try (Writer w = clob.setCharacterStream(7)) {
      w.write("there");
    }
    assertEquals("Jello there", clob.getSubString(1, 11));
    clob.truncate(5);
    assertEquals(5, clob.length());
  }

  @Test
  void rejectsBadPositionsAndFreedUse() throws Exception {
    BaseExceptions ex = new BaseExceptions("PostgreSQL");
    ClobWrapper clob = new ClobWrapper(new MemoryClob("abc"), null, false, ex);
    assertEquals("HY000", assertThrows(SQLException.class, () -> clob.getSubString(0, 1)).getSQLState());
    assertThrows(SQLException.class, () -> clob.getSubString(5, 1));
    clob.free();
    SQLException closed = assertThrows(SQLException.class, clob::length);
    assertEquals("[ApertureDataStudio][PostgreSQL JDBC Driver]The object has been closed.", closed.getMessage());
  }
}
