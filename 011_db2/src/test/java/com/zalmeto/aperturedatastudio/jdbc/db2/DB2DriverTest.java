package com.zalmeto.aperturedatastudio.jdbc.db2;

import org.junit.jupiter.api.Test;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

class DB2DriverTest {

  private static final String URL = "jdbc:zalmeto:db2://dbhost:50000;databaseName=SAMPLE;user=me";

  /** The start: DriverManager finds the driver through META-INF/services and it reads the URL. */
  @Test
  void registeredDriverParsesConnectionUrl() throws SQLException {
    Driver driver = DriverManager.getDriver(URL);
    assertInstanceOf(DB2Driver.class, driver);
    DriverPropertyInfo[] info = driver.getPropertyInfo(URL, null);
    assertEquals("dbhost", info[0].value);
    assertEquals("50000", info[1].value);
    assertEquals("SAMPLE", info[2].value);
  }

  @Test
  void foreignUrlsAreNotAcceptedAndBadPortsNotRead() throws SQLException {
    DB2Driver driver = new DB2Driver();
    assertFalse(driver.acceptsURL("jdbc:zalmeto:oracle://dbhost:1521"));
    assertNull(driver.connect("jdbc:postgresql://dbhost/x", null));
    assertNull(driver.getPropertyInfo("jdbc:zalmeto:db2://dbhost:notaport", null)[0].value);
  }
}
