package com.zalmeto.aperturedatastudio.jdbc.googlebigquery;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.p013.BigQueryStandIn;

import java.io.StringReader;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Statements through DriverManager against the BigQuery stand-in: query jobs over REST, rows
 * through the Storage Read service.
 */
class GoogleBigQueryDriverTest {
    private static BigQueryStandIn host;
    private static String url;

    @BeforeAll
    static void start() throws Exception {
        host = new BigQueryStandIn(0, 0, new StringReader("CREATE SCHEMA ds;"
                + "CREATE TABLE ds.t (id INTEGER, name VARCHAR(9), price NUMERIC(10, 2), active BOOLEAN, born DATE);"
                + "INSERT INTO ds.t VALUES (1, 'ann', 10.50, TRUE, DATE '2000-01-02'), (2, 'bob', NULL, FALSE, NULL), (3, 'cy', 1, TRUE, NULL);"));
        url = "jdbc:zalmeto:googlebigquery:Project=p;Dataset=ds;RestURL=http://127.0.0.1:" + host.restPort()
                + "/bigquery/v2/;StorageAPIEndpoint=127.0.0.1:" + host.grpcPort();
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    private static List<String> names(ResultSet rs) throws SQLException {
        List<String> names = new ArrayList<>();
        while (rs.next()) {
            names.add(rs.getString("name"));
        }
        return names;
    }

    @Test
    void statementsRunAsQueryJobs() throws Exception {
        try (Connection c = DriverManager.getConnection(url)) {
            assertTrue(c.getAutoCommit());
            assertEquals("BigQuery", c.getMetaData().getDatabaseProductName());
            assertEquals("SELECT * FROM tbl", c.nativeSQL("SELECT * FROM tbl"));
            assertThrows(SQLFeatureNotSupportedException.class, () -> c.nativeSQL("CALL proc()"));

            Statement s = c.createStatement();
            ResultSet rs = s.executeQuery("SELECT id, name, price, active, born FROM t ORDER BY id");
            assertEquals(5, rs.getMetaData().getColumnCount());
            assertEquals(Types.BIGINT, rs.getMetaData().getColumnType(1));
            assertEquals("NUMERIC", rs.getMetaData().getColumnTypeName(3));
            assertTrue(rs.next());
            assertEquals(1L, rs.getObject(1));
            assertEquals("ann", rs.getString(2));
            assertEquals(0, new BigDecimal("10.5").compareTo(rs.getBigDecimal("price")));
            assertTrue(rs.getBoolean(4));
            assertEquals(Date.valueOf("2000-01-02"), rs.getDate(5));
            assertTrue(rs.next());
            assertEquals(0, rs.getInt(3));
            assertTrue(rs.wasNull());
            assertTrue(rs.next());
            assertFalse(rs.next());

            // A DATETIME on the minute comes with its seconds.
            rs = s.executeQuery("SELECT TIMESTAMP '2024-03-05 10:15:00' AS at");
            assertTrue(rs.next());
            assertEquals(Timestamp.valueOf("2024-03-05 10:15:00"), rs.getTimestamp(1));

            // An empty result has no read stream and is read over REST.
            rs = s.executeQuery("SELECT name FROM ds.t WHERE id > 9");
            assertEquals("name", rs.getMetaData().getColumnName(1));
            assertFalse(rs.next());

            PreparedStatement ps = c.prepareStatement("SELECT name FROM ds.t WHERE id = ? OR name = ? ORDER BY id");
            ps.setLong(1, 1);
            ps.setString(2, "cy");
            assertEquals(List.of("ann", "cy"), names(ps.executeQuery()));
            ps = c.prepareStatement("SELECT name FROM ds.t WHERE active = @on AND id > @min ORDER BY id");
            ps.setBoolean(1, true);
            ps.setInt(2, 1);
            assertEquals(List.of("cy"), names(ps.executeQuery()));

            assertEquals(1, s.executeUpdate("INSERT INTO ds.t (id, name) VALUES (4, 'dee')"));
            assertFalse(s.execute("DELETE FROM ds.t WHERE id = 4"));
            assertEquals(1, s.getUpdateCount());
        }
    }

    @Test
    void bytesReadAsTextAreTheirBase64() throws Exception {
        try (Connection c = DriverManager.getConnection(url)) {
            ResultSet rs = c.createStatement().executeQuery("SELECT X'0102ff' AS raw");
            assertTrue(rs.next());
            assertEquals("AQL/", rs.getString(1));
        }
    }

    @Test
    void aClosedStorageEndpointFailsTheQuery() throws Exception {
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        try (Connection c = DriverManager.getConnection(url.replaceAll("StorageAPIEndpoint=.*", "StorageAPIEndpoint=127.0.0.1:" + closed))) {
            SQLException e = assertTimeoutPreemptively(Duration.ofSeconds(30),
                    () -> assertThrows(SQLException.class, () -> c.createStatement().executeQuery("SELECT name FROM ds.t")));
            assertTrue(e.getMessage().contains("UNAVAILABLE"), e.getMessage());
        }
    }

    @Test
    void failedJobsGiveTheirSQLState() throws Exception {
        try (Connection c = DriverManager.getConnection(url)) {
            SQLException e = assertThrows(SQLException.class, () -> c.createStatement().executeQuery("SELECT * FROM ds.nope"));
            assertEquals("42S02", e.getSQLState());
            assertEquals("42000", assertThrows(SQLException.class, () -> c.createStatement().executeQuery("SELECT FROM ds.t WHERE")).getSQLState());
        }
    }
}
