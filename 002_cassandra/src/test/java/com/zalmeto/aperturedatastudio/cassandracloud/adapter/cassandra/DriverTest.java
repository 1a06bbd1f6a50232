package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra;

import com.zalmeto.aperturedatastudio.jdbc.cassandra.CassandraDriver;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.p002.CqlV2StandIn;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The jobs of the driver through DriverManager against a real node (v3/v4) and the v2 stand-in.
 */
class DriverTest {

    @BeforeAll
    static void keyspace() throws Exception {
        try (Connection c = DriverManager.getConnection(Node.url()); Statement s = c.createStatement()) {
            s.executeUpdate("{native create keyspace if not exists p002t with replication = {'class': 'SimpleStrategy', 'replication_factor': 1}}");
            s.executeUpdate("{native create type if not exists p002t.addr (street text, zip int)}");
        }
    }

    /** Each row's columns joined by ':', rows in order. */
    static List<String> rows(ResultSet rs) throws SQLException {
        List<String> rows = new ArrayList<>();
        int n = rs.getMetaData().getColumnCount();
        while (rs.next()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 1; i <= n; i++)
                sb.append(i > 1 ? ":" : "").append(rs.getString(i));
            rows.add(sb.toString());
        }
        rs.close();
        return rows;
    }

    static List<String> query(Connection c, String sql) throws SQLException {
        return rows(c.createStatement().executeQuery(sql));
    }

    @Test
    void queriesReturnRowsAndTheSchemaMapListsTables() throws Exception {
        try (Connection c = DriverManager.getConnection(Node.url())) {
            Statement s = c.createStatement();
            s.executeUpdate("{native create table p002t.q (k int, c text, v text, primary key (k, c))}");
            assertEquals(1, s.executeUpdate("insert into p002t.q (k, c, v) values (1, 'a', 'x')"));
            assertEquals(1, s.executeUpdate("insert into p002t.q (k, c, v) values (1, 'b', null)"));
            assertEquals(List.of("1:a:x", "1:b:null"), query(c, "select k, c, v from p002t.q where k = 1"));
            try (ResultSet rs = s.executeQuery("select v from p002t.q where k = 1 and c = 'b'")) {
                assertTrue(rs.next());
                assertEquals(0L, rs.getLong(1));
            }

            DatabaseMetaData md = c.getMetaData();
            assertEquals(List.of("null:p002t:q:TABLE:null"), rows(md.getTables(null, "p002t", "q", null)));
            List<String> columns = new ArrayList<>();
            try (ResultSet rs = md.getColumns(null, "p002t", "q", null)) {
                while (rs.next())
                    columns.add(rs.getString("COLUMN_NAME") + ":" + rs.getInt("DATA_TYPE") + ":" + rs.getInt("NULLABLE"));
            }
            assertEquals(List.of("k:" + Types.INTEGER + ":0", "c:" + Types.VARCHAR + ":0", "v:" + Types.VARCHAR + ":1"), columns);
        }
    }

    @Test
    void collectionsTuplesUserTypesAndJdbcValues() throws Exception {
        try (Connection c = DriverManager.getConnection(Node.url())) {
            Statement s = c.createStatement();
            s.executeUpdate("{native create table p002t.types (k int primary key, l list<int>, m map<text, int>, s set<text>,"
                    + " tp tuple<int, text>, a frozen<addr>, ts timestamp, d date, b blob)}");
            s.executeUpdate("{native insert into p002t.types (k, l, m, s, tp, a, ts, d, b) values (1, [1, 2], {'x': 3},"
                    + " {'p', 'q'}, (4, 'w'), {street: 'main', zip: 7}, '2024-01-02 03:04:05+0000', '2024-05-06', 0x0aff)}");
            s.executeUpdate("insert into p002t.types (k) values (2)");
            try (ResultSet rs = s.executeQuery("select * from p002t.types order by k")) {
                assertTrue(rs.next());
                assertEquals(Timestamp.from(java.time.Instant.parse("2024-01-02T03:04:05Z")), rs.getObject("ts"));
                assertEquals(Date.valueOf("2024-05-06"), rs.getObject("d"));
                assertArrayEquals(new byte[] {0x0a, (byte) 0xff}, (byte[]) rs.getObject("b"));
                assertEquals(4, rs.getObject("tp_1"));
                assertEquals("w", rs.getObject("tp_2"));
                assertEquals("{street: 'main', zip: 7}", rs.getString("a"));
                // a row without a tuple has null members, not the row before's
                assertTrue(rs.next());
                assertNull(rs.getObject("tp_1"));
            }
            assertEquals(List.of("1:1:0", "1:2:1"), query(c, "select k, l, l_index from p002t.types_l order by l_index"));
            assertEquals(List.of("x:3"), query(c, "select m, m_value from p002t.types_m"));
            assertEquals(List.of("p", "q"), query(c, "select s from p002t.types_s order by s"));
            s.executeUpdate("insert into p002t.types (k, tp_2) values (3, 'z')");
            assertEquals(List.of("null:z"), query(c, "select tp_1, tp_2 from p002t.types where k = 3"));
        }
    }

    @Test
    void keyspaceNameAndSchemaFormat() throws Exception {
        try (Connection c = DriverManager.getConnection(Node.url() + ";keyspacename=p002t;schemaformat=NormalizeNone")) {
            Statement s = c.createStatement();
            s.executeUpdate("{native create table if not exists lists (k int primary key, l list<int>, m map<text, int>)}");
            s.executeUpdate("{native insert into lists (k, l, m) values (1, [1, 2], {'x': 3})}");
            assertEquals(List.of("1:[1, 2]:{'x': 3}"), query(c, "select k, l, m from lists"));
        }
        // the same options as connect properties, as getPropertyInfo names them
        Properties info = new Properties();
        info.setProperty("keyspacename", "p002t");
        info.setProperty("schemaformat", "NormalizeNone");
        try (Connection c = DriverManager.getConnection(Node.url(), info)) {
            assertEquals(List.of("1:[1, 2]:{'x': 3}"), query(c, "select k, l, m from lists"));
        }
    }

    @Test
    void sqlRunsAboveTheNode() throws Exception {
        try (Connection c = DriverManager.getConnection(Node.url() + ";keyspacename=p002t")) {
            Statement s = c.createStatement();
            s.executeUpdate("{native create table emp (id int primary key, name text, dept int)}");
            s.executeUpdate("{native create table dept (id int primary key, title text)}");
            s.executeUpdate("{native create table marks (k int primary key, l list<int>)}");
            for (String v : new String[] {"1, 'Ann', 1", "2, 'Bob', 1", "3, 'Alf', 2"})
                s.executeUpdate("insert into emp (id, name, dept) values (" + v + ")");
            s.executeUpdate("insert into dept (id, title) values (1, 'Sales')");
            s.executeUpdate("insert into dept values (2, 'Ops')");

            assertEquals(List.of("2"), query(c, "select count(*) from emp where name like 'A%'"));
            assertEquals(List.of("Alf:Ops", "Ann:Sales", "Bob:Sales"),
                    query(c, "select e.name, d.title from emp e join dept d on e.dept = d.id order by e.name"));
            assertEquals(List.of("1:2", "2:1"), query(c, "select dept, count(*) from emp group by dept order by 1"));
            assertEquals(List.of("Ann"), query(c, "select name from emp order by name desc limit 1 offset 1"));
            assertEquals(1, s.executeUpdate("update emp set dept = 2 where name = 'Bob'"));
            assertEquals(1, s.executeUpdate("delete from emp where id = 1"));
            assertEquals(List.of("2:2:Bob", "3:2:Alf"), query(c, "select * from emp order by id"));

            SQLException e = assertThrows(SQLException.class, () -> s.executeUpdate("insert into emp (name) values ('Nobody')"));
            assertEquals(CassandraError.NULL_VALUE_CODE, e.getErrorCode());
            assertEquals("23000", e.getSQLState());
            e = assertThrows(SQLException.class, () -> s.executeUpdate("update emp set id = 9 where id = 2"));
            assertEquals(CassandraError.PRIMARY_KEY_CODE, e.getErrorCode());
            s.executeUpdate("insert into marks_l (k, l) values (1, 5)");
            s.executeUpdate("insert into marks_l (k, l) values (1, 6)");
            e = assertThrows(SQLException.class, () -> s.executeUpdate("delete from marks_l where k = 1 and l_index = 0"));
            assertEquals(CassandraError.POSITION_CODE, e.getErrorCode());
            assertEquals(1, s.executeUpdate("delete from marks_l where k = 1 and l = 5 and l_index = 0"));
            assertEquals(List.of("6:0"), query(c, "select l, l_index from marks_l"));
            e = assertThrows(SQLException.class, () -> s.executeUpdate("create table x (k int primary key)"));
            assertTrue(e.getMessage().contains("native escape"), e.getMessage());
        }
    }

    @Test
    void jdbcSurface() throws Exception {
        try (Connection c = DriverManager.getConnection(Node.url())) {
            c.createStatement().execute("{native create table p002t.people (k int primary key, name text, born date, seen timestamp)}");
            PreparedStatement insert = c.prepareStatement("insert into p002t.people (k, name, born, seen) values (?, ?, ?, ?)");
            insert.setInt(1, 1);
            insert.setString(2, "Ann");
            insert.setDate(3, Date.valueOf("1990-02-03"));
            insert.setTimestamp(4, Timestamp.valueOf("2024-01-02 03:04:05"));
            assertFalse(insert.execute());
            assertEquals(1, insert.getUpdateCount());
            PreparedStatement select = c.prepareStatement("select born, seen from p002t.people where name = ?");
            select.setString(1, "Ann");
            assertTrue(select.execute());
            try (ResultSet rs = select.getResultSet()) {
                assertTrue(rs.next());
                assertEquals(Date.valueOf("1990-02-03"), rs.getDate(1));
                assertEquals(Timestamp.valueOf("2024-01-02 03:04:05"), rs.getTimestamp("seen"));
            }
            assertTrue(c.getAutoCommit());
            assertEquals("select now() from system.local", c.nativeSQL("{native select now() from system.local}"));
            assertTrue(rows(c.getMetaData().getSchemas()).contains("p002t:null"));
            assertEquals(List.of("null:p002t:people:k:1:people_pkey"), rows(c.getMetaData().getPrimaryKeys(null, "p002t", "people")));
            DriverPropertyInfo[] info = DriverManager.getDriver(Node.url()).getPropertyInfo(Node.url(), new Properties());
            assertTrue(Arrays.stream(info).anyMatch(p -> p.name.equals("schemaformat") && p.choices.length == 3));
        }
    }

    @Test
    void mainRunsWithoutSql() throws Exception {
        // the start passes an empty -Dcassandra.sql as a null argument
        assertDoesNotThrow(() -> CassandraDriver.main(new String[] {Node.url(), null}));
    }

    @Test
    void protocolV2ThroughTheStandIn() throws Exception {
        try (CqlV2StandIn node = new CqlV2StandIn(0, "u", "p");
             Connection c = DriverManager.getConnection("jdbc:cassandra://127.0.0.1:" + node.getPort()
                     + ";userid=u;password=p;nativefetchsize=2")) {
            Statement s = c.createStatement();
            s.executeUpdate("{native create keyspace ks with replication = {'class': 'SimpleStrategy', 'replication_factor': 1}}");
            s.executeUpdate("{native create table ks.t (k int, c text, v double, primary key (k, c))}");
            for (String v : new String[] {"1, 'a', 1.5", "1, 'b', 2.5", "2, 'a', 3.5"})
                s.executeUpdate("insert into ks.t (k, c, v) values (" + v + ")");
            assertEquals(List.of("2:a:3.5", "1:b:2.5", "1:a:1.5"), query(c, "select * from ks.t order by v desc"));
            s.executeUpdate("{native create table ks.d (k int primary key, d decimal)}");
            for (String v : new String[] {"1, 0.25", "2, 12.5", "3, 100"})
                s.executeUpdate("insert into ks.d (k, d) values (" + v + ")");
            assertEquals(List.of("1:0.25", "2:12.5", "3:100"), query(c, "select * from ks.d order by k"));
        }
    }
}
