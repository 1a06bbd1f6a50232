package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import org.junit.jupiter.api.Test;

import java.io.StringReader;
import java.sql.SQLException;

import static org.junit.jupiter.api.Assertions.assertEquals;

class BufferedClobTest {

  @Test
  void writesReadsAndTruncatesTwoBytesPerChar() throws SQLException {
    BufferedClob clob = new BufferedClob(new BaseExceptions("DB2"), new StringReader("h\u00e9llo w\u20acrld"));
    assertEquals(11, clob.length());
    clob.write(7, "W".toCharArray(), 0, 1);
    char[] out = new char[5];
    assertEquals(5, clob.read(out, 0, 7, 5));
    assertEquals("W\u20acrld", new String(out));
    clob.truncate(5);
    assertEquals(5, clob.length());
    assertEquals(5, clob.read(out, 0, 1, 10));
    assertEquals("h\u00e9llo", new String(out));
  }
}
