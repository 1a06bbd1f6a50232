package com.zalmeto.aperturedatastudio.jdbc.postgresql.postcore;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The statement engine's own rules, through the driver against the PostgreSQL server on
 * localhost:5432.
 */
class ExtendedStatementTest {

  static Connection connect(String... properties) throws SQLException {
    Properties p = new Properties();
    p.setProperty("user", "postgres");
    p.setProperty("password", "postgres");
    for (int i = 0; i < properties.length; i += 2) {
      p.setProperty(properties[i], properties[i + 1]);
    }
    return DriverManager.getConnection("jdbc:zalmeto:postgresql://localhost:5432;databaseName=postgres", p);
  }

  static long query(Statement st, String sql) throws SQLException {
    try (ResultSet rs = st.executeQuery(sql)) {
      assertTrue(rs.next());
      return rs.getLong(1);
    }
  }

  @Test
  void prepareThresholdNamesTheStatementWhenReachedAndDropsItOnClose() throws SQLException {
    try (Connection con = connect("PrepareThreshold", "2"); Statement st = con.createStatement()) {
      try (PreparedStatement ps = con.prepareStatement("SELECT ?::int + 1")) {
        long[] named = new long[3];
        for (int i = 0; i < 3; i++) {
          ps.setInt(1, i);
          assertEquals(i + 1, first(ps));
          named[i] = query(st, "SELECT count(*) FROM pg_prepared_statements");
        }
        assertArrayEquals(new long[] {0, 1, 1}, named);
      }
      assertEquals(0, query(st, "SELECT count(*) FROM pg_prepared_statements"));
    }
  }

  static long first(PreparedStatement ps) throws SQLException {
    try (ResultSet rs = ps.executeQuery()) {
      assertTrue(rs.next());
      return rs.getLong(1);
    }
  }

  @Test
  void sqlTextsOfABatchRunAsOneQueryWithoutResultSets() throws SQLException {
    try (Connection con = connect(); Statement st = con.createStatement()) {
      st.execute("CREATE TEMP TABLE t(i int)");
      st.addBatch("INSERT INTO t VALUES (1), (2)");
      st.addBatch("UPDATE t SET i = i + 1");
      assertArrayEquals(new int[] {2, 2}, st.executeBatch());
      st.addBatch("SELECT 1");
      assertThrows(BatchUpdateException.class, st::executeBatch);
    }
  }

  @Test
  void aRowThatCannotBeBoundFailsTheBatch() throws SQLException {
    try (Connection con = connect(); Statement st = con.createStatement()) {
      st.execute("CREATE TEMP TABLE t(i int)");
      try (PreparedStatement ps = con.prepareStatement("INSERT INTO t VALUES (?)")) {
        ps.setString(1, "1");
        ps.addBatch();
        ps.setString(1, "x");
        ps.addBatch();
        BatchUpdateException e = assertThrows(BatchUpdateException.class, ps::executeBatch);
        assertEquals(Statement.EXECUTE_FAILED, e.getUpdateCounts()[e.getUpdateCounts().length - 1]);
      }
    }
  }

  @Test
  void copyBatchMechanismSendsTheRowsInCopyTextFormat() throws SQLException {
    try (Connection con = connect("BatchMechanism", "Copy"); Statement st = con.createStatement()) {
      st.execute("CREATE TEMP TABLE t(i int, s text)");
      try (PreparedStatement ps = con.prepareStatement("INSERT INTO t (i, s) VALUES (?, ?)")) {
        for (int i = 0; i < 3; i++) {
          ps.setInt(1, i);
          ps.setString(2, i == 1 ? "a\tb\\c" : null);
          ps.addBatch();
        }
        assertArrayEquals(new int[] {1, 1, 1}, ps.executeBatch());
      }
      try (ResultSet rs = st.executeQuery("SELECT count(*), string_agg(s, '') FROM t")) {
        assertTrue(rs.next());
        assertEquals(3, rs.getInt(1));
        assertEquals("a\tb\\c", rs.getString(2));
      }
    }
  }

  @Test
  void statementsOfOnePreparedTextNumberTheirOwnParameters() throws SQLException {
    try (Connection con = connect(); Statement st = con.createStatement()) {
      st.execute("CREATE TEMP TABLE t(i int)");
      try (PreparedStatement ps = con.prepareStatement("INSERT INTO t VALUES (?); INSERT INTO t VALUES (? * 10)")) {
        ps.setInt(1, 1);
        ps.setInt(2, 2);
        ps.executeUpdate();
      }
      assertEquals(21, query(st, "SELECT sum(i) FROM t"));
    }
  }

  @Test
  void copyNeedsALocalFile() throws SQLException {
    try (Connection con = connect(); Statement st = con.createStatement()) {
      st.execute("CREATE TEMP TABLE t(i int)");
      assertThrows(SQLException.class, () -> st.execute("COPY t TO STDOUT"));
      SQLException e = assertThrows(SQLException.class, () -> st.execute("COPY t FROM STDIN"));
      assertTrue(e.getMessage().contains("LOCALFILE"), e.getMessage());
      assertEquals(0, query(st, "SELECT count(*) FROM t"));
    }
  }
}
