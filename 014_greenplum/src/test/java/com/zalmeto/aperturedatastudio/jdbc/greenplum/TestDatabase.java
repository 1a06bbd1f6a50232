package com.zalmeto.aperturedatastudio.jdbc.greenplum;

import com.zalmeto.aperturedatastudio.jdbc.greenplum.base.BaseConnectionProperties;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * The PostgreSQL server of the tests: PGHOST, PGPORT, PGUSER and PGPASSWORD, by default the local
 * server as user postgres.
 */
public final class TestDatabase {
  public static final String HOST = env("PGHOST", "localhost");
  public static final String PORT = env("PGPORT", "5432");
  public static final String USER = env("PGUSER", "postgres");
  public static final String PASSWORD = env("PGPASSWORD", "postgres");

  private TestDatabase() {
  }

  private static String env(String name, String fallback) {
    String value = System.getenv(name);
    return value == null || value.isEmpty() ? fallback : value;
  }

  public static Connection connect() throws SQLException {
    return DriverManager.getConnection("jdbc:postgresql://" + HOST + ":" + PORT + "/postgres", USER, PASSWORD);
  }

  public static BaseConnectionProperties properties() {
    BaseConnectionProperties properties = new BaseConnectionProperties();
    properties.setProperty("serverName", HOST);
    properties.setProperty("portNumber", PORT);
    properties.setProperty("databaseName", "postgres");
    properties.setProperty("user", USER);
    properties.setProperty("password", PASSWORD);
    return properties;
  }
}
