package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
}
