package com.zalmeto.aperturedatastudio.jdbc.redshift;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Statements: RedshiftImplStatement over PostgresStatement and the wire messages.
 */
class RedshiftStatementTest
{
    private Connection connection;

    @BeforeEach
    void open() throws SQLException
    {
        connection = RedshiftDriverTest.connect();
        try (Statement s = connection.createStatement()) {
            s.execute("DROP TABLE IF EXISTS p008_rows");
            s.execute("CREATE TABLE p008_rows (id int PRIMARY KEY, name varchar(20), amount numeric(8,2))");
        }
    }

    @AfterEach
    void close() throws SQLException
    {
        try (Statement s = connection.createStatement()) {
            s.execute("DROP TABLE p008_rows");
        }
        connection.close();
    }

    private static int count(ResultSet rs) throws SQLException
    {
        int n = 0;
        while (rs.next()) n++;
        return n;
    }

    @Test
    void preparedBatchInsertsAndQueryReadsTypedValues() throws SQLException
    {
        try (PreparedStatement ps = connection.prepareStatement("INSERT INTO p008_rows VALUES (?, ?, ?)")) {
            for (int i = 1; i <= 3; i++) {
                ps.setInt(1, i);
                ps.setString(2, i == 2 ? null : "n'" + i);
                ps.setBigDecimal(3, new BigDecimal(i + ".25"));
                ps.addBatch();
            }
            assertArrayEquals(new int[] { 1, 1, 1 }, ps.executeBatch());
        }
        try (Statement s = connection.createStatement();
             ResultSet rs = s.executeQuery("SELECT id, name, amount FROM p008_rows ORDER BY id;  ;")) {
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
            assertEquals("n'1", rs.getString("name"));
            assertEquals(new BigDecimal("1.25"), rs.getBigDecimal(3));
            assertTrue(rs.next());
            assertNull(rs.getString(2));
            assertTrue(rs.wasNull());
        }
    }

    @Test
    void markersAfterAQuotedQualifiedNameAreNumbered() throws SQLException
    {
        try (Statement s = connection.createStatement()) {
            s.execute("CREATE TEMP TABLE \"p008 rows (old)\" (id int)");
        }
        try (PreparedStatement ps = connection.prepareStatement("INSERT INTO pg_temp.\"p008 rows (old)\" VALUES (?)")) {
            ps.setInt(1, 7);
            assertEquals(1, ps.executeUpdate());
        }
    }

    @Test
    void maxRowsWrapsSelectsWithLimit() throws SQLException
    {
        try (Statement s = connection.createStatement()) {
            assertEquals(3, s.executeUpdate("INSERT INTO p008_rows VALUES (1, 'a', 1), (2, 'b', 2), (3, 'c', 3)"));
            String sql = "SELECT * FROM p008_rows ORDER BY id";
            assertEquals(3, count(s.executeQuery(sql)));
            s.setMaxRows(2);
            assertEquals(2, count(s.executeQuery(sql)));
            // a query with its own LIMIT keeps it
            assertEquals(1, count(s.executeQuery("SELECT * FROM p008_rows ORDER BY id LIMIT 1")));
            assertEquals(2, count(s.executeQuery(sql)));
            s.setMaxRows(0);
            assertEquals(3, count(s.executeQuery(sql)));
        }
    }

    @Test
    void serverErrorsAndTransactions() throws SQLException
    {
        try (Statement s = connection.createStatement()) {
            SQLException e = assertThrows(SQLException.class, () -> s.executeQuery("SELECT * FROM p008_missing"));
            assertEquals("42P01", e.getSQLState());
            // the connection stays usable after an error
            connection.setAutoCommit(false);
            s.executeUpdate("INSERT INTO p008_rows VALUES (9, 'x', 0)");
            connection.rollback();
            connection.setAutoCommit(true);
            ResultSet rs = s.executeQuery("SELECT count(*) FROM p008_rows");
            assertTrue(rs.next());
            assertEquals(0, rs.getLong(1));
            assertFalse(s.execute("DELETE FROM p008_rows"));
        }
    }
}
