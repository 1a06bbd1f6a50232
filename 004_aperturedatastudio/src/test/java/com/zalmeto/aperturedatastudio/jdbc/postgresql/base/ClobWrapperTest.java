package com.zalmeto.aperturedatastudio.jdbc.postgresql.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zalmeto.aperturedatastudio.jdbc.postgresql.PostgreSQLClob;

import java.io.StringWriter;
import java.io.Writer;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

class ClobWrapperTest {

  /** A clob held in memory that cannot search, so ClobWrapper adds searching, and has a cache. */
  static class MemoryClob extends PostgreSQLClob {
    MemoryClob(String text) {
      super(text);
    }

    @Override
    public long position(String pattern, long start) {
      throw new UnsupportedOperationException();
    }

    @Override
    public long getCacheSize() {
      return 4;
    }

    @Override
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
