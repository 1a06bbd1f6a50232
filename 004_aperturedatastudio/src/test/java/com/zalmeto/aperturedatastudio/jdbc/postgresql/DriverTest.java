package com.zalmeto.aperturedatastudio.jdbc.postgresql;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.sql.SQLSyntaxErrorException;
import java.sql.Statement;
import java.sql.Types;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the driver, as DriverManager finds it, against the PostgreSQL server on localhost:5432.
 */
class DriverTest {

  static final String URL = "jdbc:zalmeto:postgresql://localhost:5432;databaseName=postgres";

  static Connection connect() throws SQLException {
    return DriverManager.getConnection(URL, "postgres", "postgres");
  }

  @Test
  void connectsWithScramAndRunsSql() throws SQLException {
    try (Connection con = connect(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT 1 + 1 AS two, 'x' AS s, NULL AS n")) {
      assertTrue(rs.next());
      assertEquals(2, rs.getInt("two"));
      assertEquals("x", rs.getString(2));
      assertNull(rs.getString(3));
      assertFalse(rs.next());
    }
  }

  @Test
  void preparedStatementBindsMarkersButNotQuotedOnes() throws SQLException {
    try (Connection con = connect(); PreparedStatement ps = con.prepareStatement("SELECT ?::int * 2, '?' AS q, ?::text -- ?")) {
      ps.setInt(1, 21);
      ps.setNull(2, java.sql.Types.VARCHAR);
      try (ResultSet rs = ps.executeQuery()) {
        assertTrue(rs.next());
        assertEquals(42, rs.getInt(1));
        assertEquals("?", rs.getString(2));
        assertNull(rs.getString(3));
      }
    }
  }

  @Test
  void batchRunsEachEntryAndTransactionsRollBack() throws SQLException {
    try (Connection con = connect(); Statement st = con.createStatement()) {
      st.execute("CREATE TEMP TABLE b(i int)");
      try (PreparedStatement ps = con.prepareStatement("INSERT INTO b VALUES (?), (?)")) {
        for (int i = 0; i < 3; i++) {
          ps.setInt(1, i);
          ps.setInt(2, i + 10);
          ps.addBatch();
        }
        assertArrayEquals(new int[] {2, 2, 2}, ps.executeBatch());
      }
      con.setAutoCommit(false);
      st.executeUpdate("DELETE FROM b");
      con.rollback();
      con.setAutoCommit(true);
      try (ResultSet rs = st.executeQuery("SELECT count(*) FROM b")) {
        assertTrue(rs.next());
        assertEquals(6, rs.getLong(1));
      }
    }
  }

  @Test
  void copiesInAndOutThroughLocalFiles(@TempDir Path dir) throws Exception {
    File in = dir.resolve("in.csv").toFile();
    File out = dir.resolve("out.csv").toFile();
    Files.writeString(in.toPath(), "1,a\n2,b\n");
    try (Connection con = connect(); Statement st = con.createStatement()) {
      st.execute("CREATE TEMP TABLE c(i int, s text)");
      assertEquals(2, st.executeUpdate("COPY c FROM {LOCALFILE '" + in + "'} (FORMAT csv)"));
      st.execute("COPY (SELECT * FROM c ORDER BY i DESC) TO {LOCALFILE '" + out + "'} (FORMAT csv)");
      assertEquals("2,b\n1,a\n", Files.readString(out.toPath(), StandardCharsets.UTF_8));
    }
  }

  @Test
  void copiesATableWhoseNameHoldsADoubledQuote(@TempDir Path dir) throws Exception {
    File in = dir.resolve("in.csv").toFile();
    Files.writeString(in.toPath(), "1\n");
    try (Connection con = connect(); Statement st = con.createStatement()) {
      st.execute("CREATE TEMP TABLE \"it\"\"s\"(i int)");
      assertEquals(1, st.executeUpdate("COPY \"it\"\"s\" FROM {LOCALFILE '" + in + "'}"));
    }
  }

  @Test
  void aTextOfSeveralStatementsGivesItsResultSet() throws SQLException {
    try (Connection con = connect(); Statement st = con.createStatement()) {
      st.execute("CREATE TEMP TABLE m(i int)");
      try (ResultSet rs = st.executeQuery("INSERT INTO m VALUES (5); SELECT i FROM m")) {
        assertTrue(rs.next());
        assertEquals(5, rs.getInt(1));
      }
    }
  }

  @Test
  void parametersOutOfRangeFailAndSpecialFloatsAreSent() throws SQLException {
    try (Connection con = connect(); PreparedStatement ps = con.prepareStatement("SELECT ?::int4, ?::float8")) {
      ps.setString(1, "7");
      ps.setString(2, "NaN");
      try (ResultSet rs = ps.executeQuery()) {
        assertTrue(rs.next());
        assertTrue(Double.isNaN(rs.getDouble(2)));
      }
      ps.setString(1, "3000000000");
      assertThrows(SQLException.class, ps::executeQuery);
    }
  }

  @Test
  @Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
  void aStatementEndingInACommentRunsAlone() throws SQLException {
    try (Connection con = connect(); PreparedStatement ps = con.prepareStatement("SELECT ?::int; -- one")) {
      ps.setInt(1, 1);
      try (ResultSet rs = ps.executeQuery()) {
        assertTrue(rs.next());
        assertEquals(1, rs.getInt(1));
      }
    }
  }

  @Test
  void serverErrorsAreTypedBySqlState() throws SQLException {
    try (Connection con = connect(); Statement st = con.createStatement()) {
      SQLException e = assertThrows(SQLSyntaxErrorException.class, () -> st.execute("SELEC 1"));
      assertEquals("42601", e.getSQLState());
      try (ResultSet rs = st.executeQuery("SELECT 1")) {
        assertTrue(rs.next());
      }
    }
    SQLException auth = assertThrows(SQLInvalidAuthorizationSpecException.class, () -> DriverManager.getConnection(URL, "postgres", "wrong"));
    assertEquals("28P01", auth.getSQLState());
  }

  @Test
  void rowsComeInTheServersOrder() throws SQLException {
    try (Connection con = connect(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM generate_series(1, 3)")) {
      for (int i = 1; i <= 3; i++) {
        assertTrue(rs.next());
        assertEquals(i, rs.getInt(1));
      }
    }
  }

  @Test
  void timesAndTimestampsWithTimeZoneReadAsTheirTypes() throws SQLException {
    try (Connection con = connect(); Statement st = con.createStatement()) {
      st.execute("SET TIME ZONE 'Asia/Kolkata'");
      try (ResultSet rs = st.executeQuery("SELECT TIMESTAMPTZ '2024-05-06 07:08:09.5+00', TIME '10:11:12.345'")) {
        assertTrue(rs.next());
        assertEquals(java.time.Instant.parse("2024-05-06T07:08:09.500Z"), rs.getTimestamp(1).toInstant());
        assertEquals(java.sql.Time.valueOf("10:11:12").getTime() + 345, rs.getTime(2).getTime());
      }
    }
  }

  @Test
  void resultsWithoutRowsLeaveTheStatementUsable() throws SQLException {
    try (Connection con = connect(); Statement st = con.createStatement()) {
      assertFalse(st.executeQuery("SELECT 1 WHERE false").next());
      assertFalse(con.getMetaData().getTables(null, "p004_none", "%", null).next());
      try (ResultSet rs = st.executeQuery("SELECT 1")) {
        assertTrue(rs.next());
      }
    }
  }

  @Test
  void getSchemasWithoutArgumentsListsEverySchema() throws SQLException {
    try (Connection con = connect(); ResultSet rs = con.getMetaData().getSchemas()) {
      java.util.List<String> names = new java.util.ArrayList<>();
      while (rs.next()) {
        names.add(rs.getString("TABLE_SCHEM"));
      }
      assertTrue(names.containsAll(java.util.List.of("pg_catalog", "public")), names.toString());
    }
  }

  @Test
  void callEscapesRunFunctionsWithOutputParameters() throws SQLException {
    try (Connection con = connect(); Statement st = con.createStatement()) {
      st.execute("CREATE FUNCTION pg_temp.p004_split(a int, OUT b int, OUT c text) AS 'SELECT a * 2, ''x'' || a' LANGUAGE sql");
      st.execute("CREATE FUNCTION pg_temp.p004_add(a int, b int) RETURNS int AS 'SELECT a + b' LANGUAGE sql");
      try (CallableStatement cs = con.prepareCall("{call pg_temp.p004_split(?, ?, ?)}")) {
        cs.setInt(1, 21);
        cs.registerOutParameter(2, Types.INTEGER);
        cs.registerOutParameter(3, Types.VARCHAR);
        cs.execute();
        assertEquals(42, cs.getInt(2));
        assertEquals("x21", cs.getString(3));
      }
      try (CallableStatement cs = con.prepareCall("{? = call pg_temp.p004_add(?, ?)}", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
        ParameterMetaData md = cs.getParameterMetaData();
        assertEquals(ParameterMetaData.parameterModeOut, md.getParameterMode(1));
        assertEquals("int4", md.getParameterTypeName(3));
        cs.registerOutParameter(1, Types.INTEGER);
        cs.setInt(2, 2);
        cs.setInt(3, 40);
        cs.execute();
        assertEquals(42, cs.getInt(1));
      }
      try (PreparedStatement ps = con.prepareStatement("{call pg_temp.p004_add(?, 1)}", ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY)) {
        ps.setInt(1, 1);
        try (ResultSet rs = ps.executeQuery()) {
          assertTrue(rs.next());
          assertEquals(2, rs.getInt(1));
        }
      }
    }
  }

  @Test
  void clobsAreSentAndReadAsText() throws SQLException {
    try (Connection con = connect(); Statement st = con.createStatement()) {
      st.execute("CREATE TEMP TABLE d(body text)");
      Clob clob = con.createClob();
      clob.setString(1, "hello world");
      try (PreparedStatement ps = con.prepareStatement("INSERT INTO d VALUES (?)")) {
        ps.setClob(1, clob);
        ps.executeUpdate();
      }
      try (ResultSet rs = st.executeQuery("SELECT body FROM d")) {
        assertTrue(rs.next());
        Clob read = rs.getClob(1);
        assertEquals(7, read.position("world", 1));
        assertEquals("world", read.getSubString(7, 5));
      }
    }
  }
}
