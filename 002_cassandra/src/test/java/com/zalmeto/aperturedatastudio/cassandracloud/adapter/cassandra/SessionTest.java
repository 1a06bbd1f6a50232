package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra;

import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Connect, authenticate and query through the adapter's v3/v4 path against FakeNode.
 */
class SessionTest {

    static CassandraSession session(FakeNode node) {
        CassandraAdapter adapter = new CassandraAdapter("test");
        return (CassandraSession) adapter.createSession(null,
                adapter.getConnection("servername=localhost;portnumber=" + node.port()), null);
    }

    @Test
    void driverStartsUpWithV4AndReadsTheServerVersions() throws Exception {
        try (FakeNode node = new FakeNode(FakeNode::plain);
             Connection c = DriverManager.getConnection(node.url())) {
            assertArrayEquals(new String[] {"4.1.3", "3.4.6"}, c.unwrap(CassandraSession.class).getServerVersions());
            FakeNode.Request startup = node.requests.get(0);
            assertEquals(4, startup.version);
            assertEquals(1, startup.opcode);
            assertTrue(new String(startup.body, StandardCharsets.UTF_8).contains("CQL_VERSION"));
            FakeNode.Request query = node.requests.get(1);
            assertEquals("select release_version, cql_version from system.local", query.query());
            assertEquals(ProtocolAdapter.QUORUM, query.consistency());
        }
    }

    @Test
    void reconnectsWithTheVersionTheNodeAnswers() throws Exception {
        try (FakeNode node = new FakeNode(r -> r.version == 4
                ? Frames.frame(3, 0, new Frames().i(0x000A).str("Invalid or unsupported protocol version").get())
                : FakeNode.plain(r))) {
            CassandraSession s = session(node);
            assertEquals("4.1.3", s.getServerVersions()[0]);
            assertEquals(List.of(4, 3, 3), node.requests.stream().map(r -> r.version).toList());
            assertEquals(List.of(1, 2, 2), node.requests.stream().map(r -> r.connection).toList());
            s.close();
        }
    }

    private static byte[] passwordNode(FakeNode.Request r) {
        if (r.opcode == 1)
            return Frames.frame(r.version, 3, new Frames().str("org.apache.cassandra.auth.PasswordAuthenticator").get());
        if (r.opcode == 15) {
            byte[] token = Arrays.copyOfRange(r.body, 4, r.body.length);
            return Arrays.equals(token, "\0cass\0secret".getBytes(StandardCharsets.UTF_8))
                    ? Frames.frame(r.version, 16, new Frames().i(-1).get())
                    : FakeNode.error(r, 0x0100, "Provided username cass and/or password are incorrect");
        }
        return FakeNode.plain(r);
    }

    @Test
    void authenticatesWithSaslPlain() throws Exception {
        try (FakeNode node = new FakeNode(SessionTest::passwordNode)) {
            Properties info = new Properties();
            info.setProperty("user", "cass");
            info.setProperty("password", "secret");
            try (Connection c = DriverManager.getConnection(node.url(), info)) {
                assertFalse(c.isClosed());
            }
            assertEquals(List.of(1, 15, 7), node.requests.stream().map(r -> r.opcode).toList());

            info.setProperty("password", "wrong");
            SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(node.url(), info));
            assertTrue(e.getMessage().contains("password are incorrect"), e.getMessage());
        }
    }

    private static final String[] KV = {"k", "v"};
    private static final int[] INT_TEXT = {0x0009, 0x000D};

    @Test
    void statementPassesCqlThroughAndPagesThroughRowsWithTheCodecs() throws Exception {
        byte[] state = "page-2".getBytes(StandardCharsets.US_ASCII);
        try (FakeNode node = new FakeNode(r -> {
            if (r.opcode == 7 && r.query().equals("select k, v from ks.t where k > 0 allow filtering"))
                return r.pagingState() == null
                        ? FakeNode.rows(r, state, KV, INT_TEXT, Frames.intValue(1), "a".getBytes(), Frames.intValue(2), "b".getBytes())
                        : FakeNode.rows(r, null, KV, INT_TEXT, Frames.intValue(3), null);
            if (r.opcode == 7 && r.query().startsWith("select x"))
                return FakeNode.error(r, 0x2200, "unconfigured table t");
            return FakeNode.plain(r);
        }); Connection c = DriverManager.getConnection(node.url() + ";nativefetchsize=2;readconsistency=one")) {
            List<String> rows = new ArrayList<>();
            try (ResultSet rs = c.createStatement().executeQuery("select k, v from ks.t where k > 0 allow filtering")) {
                while (rs.next())
                    rows.add(rs.getInt(1) + ":" + rs.getString("V"));
            }
            assertEquals(List.of("1:a", "2:b", "3:null"), rows);
            FakeNode.Request last = node.requests.get(node.requests.size() - 1);
            assertArrayEquals(state, last.pagingState());
            assertEquals(ProtocolAdapter.ONE, last.consistency());
            SQLException e = assertThrows(SQLException.class, () -> c.createStatement().executeQuery("select x from ks.t"));
            assertEquals("Cassandra code 8704 - unconfigured table t", e.getMessage());
            assertEquals(CassandraError.SERVER_ERROR_CODE, e.getErrorCode());
        }
    }

    @Test
    void executeUpdateWritesAndMapsTheNullRule() throws Exception {
        try (FakeNode node = new FakeNode(r -> {
            if (r.opcode == 7 && r.query().startsWith("insert"))
                return r.query().contains("[null]") ? FakeNode.error(r, 0x2200, "null is not supported inside collections")
                        : Frames.frame(r.version, 8, Frames.intValue(1));
            return FakeNode.plain(r);
        }); Connection c = DriverManager.getConnection(node.url() + ";writeconsistency=all")) {
            Statement s = c.createStatement();
            assertEquals(1, s.executeUpdate("insert into ks.t (k, v) values (1, 'a')"));
            assertEquals(ProtocolAdapter.ALL, node.requests.get(node.requests.size() - 1).consistency());
            SQLException e = assertThrows(SQLException.class, () -> s.executeUpdate("insert into ks.t (k, l) values (2, [null])"));
            assertEquals("23000", e.getSQLState());
            assertEquals(CassandraError.NULL_VALUE_MESSAGE, e.getMessage());
        }
    }

    @Test
    void metadataListsTablesAndColumnsOfTheSchemaTables() throws Exception {
        int[] text = {0x000D, 0x000D, 0x000D, 0x000D, 0x000D};
        try (FakeNode node = new FakeNode(r -> {
            if (r.opcode == 7 && r.query().endsWith("from system_schema.tables"))
                return FakeNode.rows(r, null, new String[] {"keyspace_name", "table_name"}, text,
                        "ks".getBytes(), "t".getBytes(), "system".getBytes(), "local".getBytes());
            if (r.opcode == 7 && r.query().endsWith("from system_schema.columns"))
                return FakeNode.rows(r, null, new String[] {"keyspace_name", "table_name", "column_name", "kind", "type"}, text,
                        "ks".getBytes(), "t".getBytes(), "k".getBytes(), "partition_key".getBytes(), "int".getBytes(),
                        "ks".getBytes(), "t".getBytes(), "v".getBytes(), "regular".getBytes(), "frozen<list<text>>".getBytes(),
                        "system".getBytes(), "local".getBytes(), "key".getBytes(), "partition_key".getBytes(), "text".getBytes());
            return FakeNode.plain(r);
        }); Connection c = DriverManager.getConnection(node.url())) {
            DatabaseMetaData md = c.getMetaData();
            try (ResultSet rs = md.getTables(null, "k_", "%", null)) {
                assertTrue(rs.next());
                assertEquals("ks.t", rs.getString("TABLE_SCHEM") + "." + rs.getString(3));
                assertFalse(rs.next());
            }
            List<String> columns = new ArrayList<>();
            try (ResultSet rs = md.getColumns(null, "ks", "t", null)) {
                while (rs.next())
                    columns.add(rs.getString(4) + ":" + rs.getInt(5) + ":" + rs.getString(6) + ":" + rs.getInt(11));
            }
            assertEquals(List.of("k:" + Types.INTEGER + ":int:0", "v:" + Types.LONGVARCHAR + ":frozen<list<text>>:1"), columns);
        }
    }
}
