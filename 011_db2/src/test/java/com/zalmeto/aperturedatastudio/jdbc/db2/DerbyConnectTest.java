package com.zalmeto.aperturedatastudio.jdbc.db2;

import org.apache.derby.drda.NetworkServerControl;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ddtek.portal.api.SchemaHandlerAPI;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseClassCreator;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.DirectClassCreator;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.ReflectiveClassCreator;
import com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.config.PortalRequestRouter;
import com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.util.ResponseBuilder;
import org.json.JSONObject;
import org.junit.jupiter.api.Timeout;

import javax.sql.XAConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DerbyConnectTest {

  private static NetworkServerControl server;
  private static String base;
  private static String url;

  @BeforeAll
  static void startServer() throws Exception {
    System.setProperty("derby.stream.error.file", "target/derby.log");
    // logins are checked; "mary" is a case-sensitive (lower-case) user
    System.setProperty("derby.connection.requireAuthentication", "true");
    System.setProperty("derby.authentication.provider", "BUILTIN");
    System.setProperty("derby.user.app", "app");
    System.setProperty("derby.user.\"mary\"", "pw");
    DriverManager.getConnection("jdbc:derby:memory:db;create=true;user=app;password=app").close();
    int port;
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    server = new NetworkServerControl(InetAddress.getLoopbackAddress(), port, "app", "app");
    server.start(null);
    for (int i = 0; i < 100; i++) {
      try {
        server.ping();
        break;
      } catch (Exception notYet) {
        Thread.sleep(100);
      }
    }
    base = "jdbc:zalmeto:db2://localhost:" + port + ";clientProgramID=DNC10160;ProtocolVersion=7;databaseName=";
    url = base + "memory:db;user=app;password=app";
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

  /** A column's display size is its width in characters (bytes as two hex digits), not its type code. */
  @Test
  void describesColumnDisplaySizes() throws Exception {
    try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement();
         ResultSet rs = s.executeQuery("VALUES (42, CAST('abc' AS VARCHAR(10)), CAST(1.5 AS DECIMAL(9, 2)),"
             + " CAST(X'0AFF' AS VARCHAR(8) FOR BIT DATA))")) {
      ResultSetMetaData md = rs.getMetaData();
      assertEquals(11, md.getColumnDisplaySize(1));
      assertEquals(10, md.getColumnDisplaySize(2));
      assertEquals(12, md.getColumnDisplaySize(3));
      assertEquals(16, md.getColumnDisplaySize(4));
    }
  }

  /** Parameters travel as SQLDTA (FDODSC descriptor, FDODTA row) after EXCSQLSTT; NULL too, typed or not. */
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
        ps.setInt(1, 9);
        ps.setObject(2, null);
        ps.setNull(3, java.sql.Types.NULL);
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
        for (int id = 8; id <= 9; id++) {
          ps.setInt(1, id);
          try (ResultSet rs = ps.executeQuery()) {
            assertTrue(rs.next());
            assertNull(rs.getString(1));
            assertNull(rs.getBigDecimal(2));
          }
        }
      }
    }
  }

  /** With auto-commit each statement is committed with it: the rows are there on the next connection. */
  @Test
  void autoCommitCommitsEachStatement() throws Exception {
    try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
      c.prepareStatement("CREATE TABLE ac (id INT)").execute();
      assertEquals(1, s.executeUpdate("INSERT INTO ac VALUES (1)"));
      try (PreparedStatement ps = c.prepareStatement("INSERT INTO ac VALUES (?)")) {
        ps.setInt(1, 2);
        assertEquals(1, ps.executeUpdate());
      }
    }
    try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement();
         ResultSet rs = s.executeQuery("SELECT id FROM ac ORDER BY id")) {
      for (int i = 1; i <= 2; i++) {
        assertTrue(rs.next());
        assertEquals(i, rs.getInt(1));
      }
      assertFalse(rs.next());
    }
  }

  /** TIMESTAMP and TIME parameters travel in the server's text forms and read back unchanged. */
  @Test
  @Timeout(30)
  void timestampAndTimeParameters() throws Exception {
    Timestamp ts = Timestamp.valueOf("2024-05-06 07:08:09.123456");
    try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
      s.executeUpdate("CREATE TABLE dt (ts TIMESTAMP, t TIME)");
      try (PreparedStatement ps = c.prepareStatement("INSERT INTO dt VALUES (?, ?)")) {
        ps.setTimestamp(1, ts);
        ps.setTime(2, Time.valueOf("10:11:12"));
        assertEquals(1, ps.executeUpdate());
      }
      try (ResultSet rs = s.executeQuery("SELECT ts, t FROM dt")) {
        assertTrue(rs.next());
        assertEquals(ts, rs.getTimestamp(1));
        assertEquals(Time.valueOf("10:11:12"), rs.getTime(2));
      }
    }
  }

  /** A TIME parameter given as text keeps its time, not midnight. */
  @Test
  void timeParameterFromText() throws Exception {
    try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
      s.executeUpdate("CREATE TABLE tt (t TIME)");
      try (PreparedStatement ps = c.prepareStatement("INSERT INTO tt VALUES (?)")) {
        ps.setObject(1, "13.45.07", java.sql.Types.TIME);
        assertEquals(1, ps.executeUpdate());
      }
      try (ResultSet rs = s.executeQuery("SELECT t FROM tt")) {
        assertTrue(rs.next());
        assertEquals(Time.valueOf("13:45:07"), rs.getTime(1));
      }
    }
  }

  /** getObject of a TIMESTAMP is a Timestamp; CHAR FOR BIT DATA reads as bytes, and as hex text. */
  @Test
  void valuesReadBackAsJdbcTypes() throws Exception {
    try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement();
         ResultSet rs = s.executeQuery("VALUES (TIMESTAMP('2024-05-06 07:08:09.5'), X'0AFF')")) {
      assertTrue(rs.next());
      assertEquals(Timestamp.valueOf("2024-05-06 07:08:09.5"), rs.getObject(1));
      assertArrayEquals(new byte[] {0x0a, (byte) 0xff}, rs.getBytes(2));
      assertEquals("0aff", rs.getString(2));
    }
  }

  /** BLOB and CLOB values come back whole (sent after the row), NULL as null; parameters over 32 KB go as EXTDTA. */
  @Test
  void lobsReadBack() throws Exception {
    String text = "0123456789".repeat(3000);
    try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
      s.executeUpdate("CREATE TABLE lob (id INT, b BLOB, c CLOB)");
      s.executeUpdate("INSERT INTO lob VALUES (1, CAST(X'0102FF' AS BLOB), 'hello clob'), (2, NULL, NULL)");
      try (PreparedStatement ps = c.prepareStatement("INSERT INTO lob VALUES (3, NULL, ?)")) {
        ps.setString(1, text);
        ps.executeUpdate();
      }
      byte[] bytes = text.repeat(3).getBytes(StandardCharsets.US_ASCII);
      try (PreparedStatement ps = c.prepareStatement("INSERT INTO lob VALUES (4, ?, ?)")) {
        ps.setBytes(1, bytes);
        ps.setString(2, text + text);
        assertEquals(1, ps.executeUpdate());
      }
      try (ResultSet rs = s.executeQuery("SELECT b, c FROM lob ORDER BY id")) {
        assertTrue(rs.next());
        Blob b = rs.getBlob(1);
        assertArrayEquals(new byte[] {1, 2, (byte) 0xff}, b.getBytes(1, (int) b.length()));
        assertEquals(10, rs.getClob(2).length());
        assertEquals("hello clob", rs.getString(2));
        assertTrue(rs.next());
        assertNull(rs.getBlob(1));
        assertNull(rs.getString(2));
        assertTrue(rs.next());
        assertEquals(text, rs.getClob(2).getSubString(1, text.length()));
        assertTrue(rs.next());
        assertArrayEquals(bytes, rs.getBytes(1));
        assertEquals(text + text, rs.getString(2));
      }
    }
  }

  /** Driver and server errors read as texts, the server's tokens parted. */
  @Test
  void errorsReadAsMessages() throws Exception {
    SQLException login = assertThrows(SQLException.class, () -> DriverManager.getConnection(base + "memory:db;user=app;password=no"));
    assertEquals("28000", login.getSQLState());
    assertTrue(login.getMessage().startsWith("[DB2] The security check for the database MEMORY:DB failed: "), login.getMessage());
    SQLException noDb = assertThrows(SQLException.class, () -> DriverManager.getConnection(base + "memory:nodb;user=app;password=app"));
    assertEquals("[DB2] The database MEMORY:NODB was not found.", noDb.getMessage());
    try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
      SQLException server = assertThrows(SQLException.class, () -> s.executeQuery("SELECT * FROM nosuch"));
      assertEquals("42X05", server.getSQLState());
      assertEquals("[DB2] The server returned error -20001: NOSUCH, 42X05", server.getMessage());
      assertEquals("[DB2] The statement does not start with a keyword.", assertThrows(SQLException.class, () -> c.prepareStatement(" VALUES 1")).getMessage());
      try (ResultSet rs = s.executeQuery("VALUES CAST('x' AS CLOB(10))")) {
        assertTrue(rs.next());
        assertEquals("[DB2] The position is past the end of the CLOB.", assertThrows(SQLException.class, () -> rs.getClob(1).getSubString(6, 4)).getMessage());
      }
    }
  }

  /** The user id is sent as given, so a lower-case user logs in. */
  @Test
  void userIdIsSentAsGiven() throws Exception {
    java.util.Properties login = new java.util.Properties();
    login.setProperty("user", "\"mary\"");
    login.setProperty("password", "pw");
    try (Connection c = DriverManager.getConnection(base + "memory:db", login);
         Statement s = c.createStatement(); ResultSet rs = s.executeQuery("VALUES CURRENT_USER")) {
      assertTrue(rs.next());
      assertEquals("mary", rs.getString(1));
    }
  }

  /** The portal: its help page, a connection string checked. */
  @Test
  void portalHelpAndValidate() throws Exception {
    PortalRequestRouter router = new DB2Driver().getRouter();
    ResponseBuilder help = router.handleRequest("/help/", null);
    assertEquals(200, help.getStatus());
    assertTrue(new String((byte[]) help.getEntity(), StandardCharsets.UTF_8).contains("databaseName"));
    assertEquals("{}", body(router.handleRequest("/validate", "dv=databaseName%3D%28a%3Bb%29".getBytes(StandardCharsets.UTF_8))));
    assertTrue(body(router.handleRequest("/validate", "dv=databaseName%3D%28abc".getBytes(StandardCharsets.UTF_8))).contains("databasename"));
  }

  /** A request with the relations flag, on a driver that answers it, gets the schema handler's relations. */
  @Test
  void executeListsRelationsWhenAsked() throws Exception {
    DB2Driver driver = new DB2Driver() {
      @Override
      public boolean isPhoenixDriver() { return true; }

      @Override
      public SchemaHandlerAPI newSchemaHandler() {
        return new SchemaHandlerAPI() {
          public void addEntities(Connection c, JSONObject json, String key, String schema) { json.put(key, "entities"); }

          public void addEntitiesWithRelations(Connection c, JSONObject json, String key, String schema) { json.put(key, "relations"); }

          public void addEntityDetails(Connection c, JSONObject json, String key, String schema, String entity) { }
        };
      }
    };
    driver.getCachedConnection().setCachedConnection(DriverManager.getConnection(url), url);
    String answer = body(driver.getRouter().handleRequest("/execute",
        ("url=" + URLEncoder.encode(url, "UTF-8") + "&arc_relations=true").getBytes(StandardCharsets.UTF_8)));
    assertEquals("relations", new JSONObject(answer).opt("arc_relations"), answer);
    driver.getCachedConnection().closeCachedConnection();
  }

  private static String body(ResponseBuilder response) {
    return new String((byte[]) response.getEntity(), StandardCharsets.UTF_8);
  }

  /** Both class creators hand out an XAConnection whose handle reaches the server. */
  @Test
  void creatorsHandOutXAConnections() throws Exception {
    for (BaseClassCreator creator : new BaseClassCreator[] {new DirectClassCreator(), new ReflectiveClassCreator()}) {
      XAConnection xa = creator.createXAConnection(null, (BaseConnection) DriverManager.getConnection(url));
      try (Connection c = xa.getConnection(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery("VALUES 1")) {
        assertTrue(rs.next());
      } finally {
        xa.close();
      }
    }
  }

  /** A closed handle's statement and result set read as closed, and it sets no client info. */
  @Test
  void closedHandleClosesItsWork() throws Exception {
    XAConnection xa = new DirectClassCreator().createXAConnection(null, (BaseConnection) DriverManager.getConnection(url));
    try {
      Connection c = xa.getConnection();
      Statement s = c.createStatement();
      ResultSet rs = s.executeQuery("VALUES 1");
      c.close();
      assertTrue(s.isClosed());
      assertTrue(rs.isClosed());
      assertThrows(java.sql.SQLClientInfoException.class, () -> c.setClientInfo("ApplicationName", "x"));
    } finally {
      xa.close();
    }
  }
}
