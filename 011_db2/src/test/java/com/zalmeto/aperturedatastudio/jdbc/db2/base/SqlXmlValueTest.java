package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class SqlXmlValueTest {

  private static final String XML = "<a>caf\u00e9</a>";

  @Test
  void fetchedStringReadsOnceAsUtf8Bytes() throws Exception {
    SqlXmlValue xml = new SqlXmlValue(new BaseExceptions("DB2"));
    xml.setValue(XML);
    assertArrayEquals(XML.getBytes(StandardCharsets.UTF_8), xml.getBinaryStream().readAllBytes());
    assertEquals(6148, assertThrows(SQLException.class, xml::getString).getErrorCode());
  }

  @Test
  void fetchedStreamIsDecodedByItsByteOrderMark() throws SQLException, IOException {
    SqlXmlValue xml = new SqlXmlValue(new BaseExceptions("DB2"));
    byte[] utf16 = ("\uFEFF" + XML).getBytes(StandardCharsets.UTF_16BE);
    xml.setValue(new ByteArrayInputStream(utf16));
    try (Reader r = xml.getCharacterStream()) {
      char[] buf = new char[64];
      int n = r.read(buf);
      assertEquals(XML, new String(buf, 0, n).replace("\uFEFF", ""));
    }
  }
}
