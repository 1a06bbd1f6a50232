package com.zalmeto.aperturedatastudio.jdbc.db2;

import org.apache.derby.drda.NetworkServerControl;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DerbyConnectTest {

  private static NetworkServerControl server;
  private static String url;

  @BeforeAll
  static void startServer() throws Exception {
    System.setProperty("derby.stream.error.file", "target/derby.log");
    DriverManager.getConnection("jdbc:derby:memory:db;create=true").close();
    int port;
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    server = new NetworkServerControl(InetAddress.getLoopbackAddress(), port);
    server.start(null);
    for (int i = 0; i < 100; i++) {
      try {
        server.ping();
        break;
      } catch (Exception notYet) {
        Thread.sleep(100);
      }
    }
    url = "jdbc:zalmeto:db2://localhost:" + port
        + ";databaseName=memory:db;user=app;password=app;clientProgramID=DNC10160;ProtocolVersion=7";
  }

  @AfterAll
  static void stopServer() throws Exception {
    server.shutdown();
  }

  /**
   * The start against a DRDA server in this JVM: DriverManager -> DB2Driver -> ConnectionFactory ->
   * DB2ImplConnection -> DrdaConnection logs in (EXCSAT, ACCSEC, SECCHK, ACCRDB); a query is
   * prepared and opened, its result is described (SQLDARD, SQLCINRD, QRYDSC) and its rows read
   * (QRYDTA, CNTQRY); a table is created, filled and read back.
   */
  @Test
  void connectsAndDescribesAQuery() throws Exception {
    try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement();
         ResultSet rs = s.executeQuery("VALUES 42")) {
      assertFalse(c.isClosed());
      ResultSetMetaData md = rs.getMetaData();
      assertEquals(1, md.getColumnCount());
      assertEquals("INTEGER", md.getColumnTypeName(1));
      assertEquals(java.sql.Types.INTEGER, md.getColumnType(1));
      assertTrue(rs.next());
      assertEquals(42, rs.getInt(1));
      assertFalse(rs.next());
    }
    try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement();
         ResultSet rs = s.executeQuery("VALUES (42, 'abc')")) {
      assertTrue(rs.next());
      assertEquals(42, rs.getInt(1));
      assertEquals("abc", rs.getString(2));
      assertFalse(rs.next());
    }
    try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
      s.executeUpdate("CREATE TABLE t (id INT, name VARCHAR(10))");
      c.setAutoCommit(false);
      assertEquals(3, s.executeUpdate("INSERT INTO t VALUES (1, 'n1'), (2, 'n2'), (3, 'n3')"));
      c.commit();
      s.executeUpdate("DELETE FROM t");
      c.rollback();
      try (ResultSet rs = s.executeQuery("SELECT id, name FROM t ORDER BY id")) {
        for (int i = 1; i <= 3; i++) {
          assertTrue(rs.next());
          assertEquals(i, rs.getInt(1));
          assertEquals("n" + i, rs.getString(2));
        }
        assertFalse(rs.next());
      }
    }
  }

  /** Parameters travel as SQLDTA (FDODSC descriptor, FDODTA row) after EXCSQLSTT; NULL too. */
  @Test
  void preparedStatementsSendParameters() throws Exception {
    try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
      s.executeUpdate("CREATE TABLE p (id INT, name VARCHAR(10), amount DECIMAL(9, 2))");
      try (PreparedStatement ps = c.prepareStatement("INSERT INTO p VALUES (?, ?, ?)")) {
        ps.setInt(1, 7);
        ps.setString(2, "seven");
        ps.setBigDecimal(3, new java.math.BigDecimal("-1234.5"));
        assertEquals(1, ps.executeUpdate());
        ps.setInt(1, 8);
        ps.setNull(2, java.sql.Types.VARCHAR);
        ps.setNull(3, java.sql.Types.DECIMAL);
        assertEquals(1, ps.executeUpdate());
      }
      try (PreparedStatement ps = c.prepareStatement("SELECT name, amount FROM p WHERE id = ?")) {
        ps.setInt(1, 7);
        try (ResultSet rs = ps.executeQuery()) {
          assertTrue(rs.next());
          assertEquals("seven", rs.getString(1));
          assertEquals(new java.math.BigDecimal("-1234.50"), rs.getBigDecimal(2));
          assertFalse(rs.next());
        }
        ps.setInt(1, 8);
        try (ResultSet rs = ps.executeQuery()) {
          assertTrue(rs.next());
          assertNull(rs.getString(1));
          assertNull(rs.getBigDecimal(2));
        }
      }
    }
  }
}
