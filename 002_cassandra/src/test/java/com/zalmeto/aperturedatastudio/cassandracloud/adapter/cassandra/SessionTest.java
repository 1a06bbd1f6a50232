package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.metadata.ReferenceMetadata;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.query.QueryParameter;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.query.TableRef;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.SqlException;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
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

    /** A query reading the given columns. */
    static QueryParameter query(CassandraColumn... columns) {
        return new QueryParameter() {
            public String getName() { return "q"; }
            public TableRef getSource() { return null; }
            public String[] getColumnNames() { return Arrays.stream(columns).map(c -> c.name).toArray(String[]::new); }
            public ReferenceMetadata[] getColumns() { return columns; }
            public int getGroupCount() { return 0; }
            public int getChildCount() { return 0; }
            public QueryParameter getChild(int index) { return null; }
            public Object getHeader() { return null; }
            public boolean isInternal() { return true; }
        };
    }

    @Test
    void pagesThroughRowsWithTheCodecs() throws Exception {
        byte[] state = "page-2".getBytes(StandardCharsets.US_ASCII);
        try (FakeNode node = new FakeNode(r -> {
            if (r.opcode == 7 && r.query().equals("select k, v from ks.t"))
                return r.pagingState() == null
                        ? FakeNode.rows(r, state, 2, Frames.intValue(1), "a".getBytes(), Frames.intValue(2), "b".getBytes())
                        : FakeNode.rows(r, null, 2, Frames.intValue(3), null);
            return FakeNode.plain(r);
        })) {
            CassandraSession s = session(node);
            CassandraTable t = new CassandraTable("ks", "t", null);
            CassandraColumn k = new CassandraColumn(t, "k", "int", 0, s.getTypes().lookup("int"), null);
            CassandraColumn v = new CassandraColumn(t, "v", "text", 0, s.getTypes().lookup("text"), null);
            ResultCursor cursor = new ResultCursor(s, s.getProtocol(), query(k, v), false);

            cursor.reset(s.getProtocol().executeUpdate("select k, v from ks.t", false), 0);
            List<List<Object>> rows = new ArrayList<>();
            while (cursor.next())
                rows.add(Arrays.asList(cursor.values.clone()));

            assertEquals(List.of(List.of(1, "a"), List.of(2, "b"), Arrays.asList(3, null)), rows);
            assertArrayEquals(state, node.requests.get(node.requests.size() - 1).pagingState());
            assertTrue(cursor.isDone());
            s.close();
        }
    }

    @Test
    void serverErrorBecomesSqlException() throws Exception {
        try (FakeNode node = new FakeNode(r -> r.opcode == 7 && r.query().startsWith("select x")
                ? FakeNode.error(r, 0x2200, "unconfigured table t") : FakeNode.plain(r))) {
            CassandraSession s = session(node);
            SqlException e = assertThrows(SqlException.class, () -> s.getProtocol().executeUpdate("select x from ks.t", false));
            assertEquals("Cassandra code 8704 - unconfigured table t", e.getMessage());
            assertEquals(CassandraError.SERVER_ERROR_CODE, e.getErrorCode());
            s.close();
        }
    }
}
