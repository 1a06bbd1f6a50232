package com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.props;

import org.junit.jupiter.api.Test;

import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ConnectionStringParserTest {

  @Test
  void parsesKeysValuesAndQuotes() throws ConnectionStringException {
    Properties p = ConnectionStringParser.parse("ServerName=dbhost; PortNumber = 50000;Password='a;b';Note=\"it\"\"s\";Empty=;");
    assertEquals("dbhost", p.getProperty("servername"));
    assertEquals("50000", p.getProperty("portnumber"));
    assertEquals("a;b", p.getProperty("password"));
    assertEquals("it\"s", p.getProperty("note"));
    assertNull(p.getProperty("empty"));
  }

  @Test
  void errorsCarryTheirOffset() {
    assertEquals(7, assertThrows(ConnectionStringException.class, () -> ConnectionStringParser.parse("a=1;bad")).getOffset());
    assertEquals(0, assertThrows(ConnectionStringException.class, () -> ConnectionStringParser.parse("=x")).getOffset());
    assertThrows(ConnectionStringException.class, () -> ConnectionStringParser.parse("a='open"));
  }

  @Test
  void serializeQuotesWhatParseReadsBack() throws ConnectionStringException {
    Properties p = new Properties();
    p.setProperty("password", "x;y");
    assertEquals("x;y", ConnectionStringParser.parse(ConnectionStringParser.serialize(p)).getProperty("password"));
  }
}
