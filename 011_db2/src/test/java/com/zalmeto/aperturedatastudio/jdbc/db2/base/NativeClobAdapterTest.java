package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.Reader;
import java.io.StringReader;
import java.sql.SQLException;
import org.junit.jupiter.api.Test;

class NativeClobAdapterTest {

  @Test
  void clobValueIsReadSearchedAndChangedThroughTheAdapter() throws SQLException {
    BaseExceptions exceptions = new BaseExceptions("DB2");
    NativeClobAdapter clob = new NativeClobAdapter(new BufferedClob(exceptions, new StringReader("hello world")), null, exceptions);
    assertEquals(11, clob.length());
    assertEquals(7, clob.position("world", 1));
    clob.setString(1, "J");
    assertEquals("Jello", clob.getSubString(1, 5));
  }

  @Test
  void characterStreamSkipsMarksAndReadsToTheEnd() throws Exception {
    BaseExceptions exceptions = new BaseExceptions("DB2");
    NativeClobAdapter clob = new NativeClobAdapter(new BufferedClob(exceptions, new StringReader("hello world")), null, exceptions);
    try (Reader reader = clob.getCharacterStream()) {
      assertEquals(6, reader.skip(6));
      reader.mark(5);
      assertEquals('w', reader.read());
      reader.reset();
      char[] chars = new char[16];
      assertEquals("world", new String(chars, 0, reader.read(chars)));
      assertEquals(-1, reader.read());
    }
  }
}
