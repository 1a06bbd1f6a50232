package com.zalmeto.aperturedatastudio.jdbc.hive;

import com.sun.net.httpserver.HttpServer;
import org.apache.hive.service.rpc.thrift.*;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TIOStreamTransport;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Opens connections through DriverManager over the HTTP transport to an in-test TCLIService peer
 * (the real Thrift service definitions) and runs statements on them.
 */
class HiveDriverTest {
    private HttpServer server;
    private final List<String> statements = new ArrayList<>();
    private int fetches;
    private boolean tables;
    private int tableFetches;

    private static THandleIdentifier handle(int n) {
        byte[] b = new byte[16];
        Arrays.fill(b, (byte) n);
        return new THandleIdentifier(ByteBuffer.wrap(b), ByteBuffer.wrap(b.clone()));
    }

    private static TStatus ok() {
        return new TStatus(TStatusCode.SUCCESS_STATUS);
    }

    private Object answer(String method, Object[] args) {
        switch (method) {
            case "OpenSession": {
                TOpenSessionResp r = new TOpenSessionResp(ok(), TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V10);
                r.setSessionHandle(new TSessionHandle(handle(1)));
                return r;
            }
            case "ExecuteStatement": {
                String sql = ((TExecuteStatementReq) args[0]).getStatement();
                statements.add(sql);
                TExecuteStatementResp r = new TExecuteStatementResp(ok());
                r.setOperationHandle(new TOperationHandle(handle(2), TOperationType.EXECUTE_STATEMENT, sql.startsWith("select")));
                return r;
            }
            case "GetOperationStatus": {
                TGetOperationStatusResp r = new TGetOperationStatusResp(ok());
                r.setOperationState(TOperationState.FINISHED_STATE);
                return r;
            }
            case "GetTables": {
                tables = true;
                TGetTablesResp r = new TGetTablesResp(ok());
                r.setOperationHandle(new TOperationHandle(handle(3), TOperationType.GET_TABLES, true));
                return r;
            }
            case "GetResultSetMetadata": {
                TTableSchema schema = new TTableSchema();
                if (tables) {
                    String[] names = {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS"};
                    for (int i = 0; i < names.length; i++) schema.addToColumns(column(names[i], TTypeId.STRING_TYPE, i + 1));
                    TGetResultSetMetadataResp r = new TGetResultSetMetadataResp(ok());
                    r.setSchema(schema);
                    return r;
                }
                schema.addToColumns(column("c1", TTypeId.INT_TYPE, 1));
                schema.addToColumns(column("c2", TTypeId.STRING_TYPE, 2));
                TGetResultSetMetadataResp r = new TGetResultSetMetadataResp(ok());
                r.setSchema(schema);
                return r;
            }
            case "FetchResults": {
                TRowSet rows = new TRowSet(0, new ArrayList<>());
                if (tables) {
                    boolean first = tableFetches++ == 0;
                    String[][] values = {{""}, {"sales"}, {"orders"}, {"VIRTUAL_VIEW"}, {""}};
                    for (String[] v : values) {
                        rows.addToColumns(TColumn.stringVal(new TStringColumn(first ? Arrays.asList(v) : new ArrayList<>(), ByteBuffer.wrap(new byte[first ? 1 : 0]))));
                    }
                } else if (fetches++ == 0) {
                    rows.addToColumns(TColumn.i32Val(new TI32Column(Arrays.asList(7, 8), ByteBuffer.wrap(new byte[] {0}))));
                    rows.addToColumns(TColumn.stringVal(new TStringColumn(Arrays.asList("seven", "eight"), ByteBuffer.wrap(new byte[] {0}))));
                } else {
                    rows.addToColumns(TColumn.i32Val(new TI32Column(new ArrayList<>(), ByteBuffer.wrap(new byte[0]))));
                    rows.addToColumns(TColumn.stringVal(new TStringColumn(new ArrayList<>(), ByteBuffer.wrap(new byte[0]))));
                }
                TFetchResultsResp r = new TFetchResultsResp(ok());
                r.setResults(rows);
                r.setHasMoreRows(false);
                return r;
            }
            case "GetInfo": {
                TGetInfoType t = ((TGetInfoReq) args[0]).getInfoType();
                return new TGetInfoResp(ok(), TGetInfoValue.stringValue(t == TGetInfoType.CLI_DBMS_VER ? "3.1.2" : "Apache Hive"));
            }
            case "CloseOperation":
                return new TCloseOperationResp(ok());
            case "CancelOperation":
                return new TCancelOperationResp(ok());
            case "CloseSession":
                return new TCloseSessionResp(ok());
            default:
                throw new UnsupportedOperationException(method);
        }
    }

    private static TColumnDesc column(String name, TTypeId type, int position) {
        TTypeDesc desc = new TTypeDesc();
        desc.addToTypes(TTypeEntry.primitiveEntry(new TPrimitiveTypeEntry(type)));
        return new TColumnDesc(name, desc, position);
    }

    @BeforeEach
    void start() throws Exception {
        TCLIService.Iface peer = (TCLIService.Iface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {TCLIService.Iface.class}, (p, m, a) -> answer(m.getName(), a));
        TCLIService.Processor<TCLIService.Iface> processor = new TCLIService.Processor<>(peer);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/cliservice", exchange -> {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                processor.process(new TBinaryProtocol(new TIOStreamTransport(exchange.getRequestBody(), out)),
                        new TBinaryProtocol(new TIOStreamTransport(exchange.getRequestBody(), out)));
            } catch (Exception e) {
                throw new java.io.IOException(e);
            }
            exchange.getResponseHeaders().add("Content-Type", "application/x-thrift");
            exchange.sendResponseHeaders(200, out.size());
            exchange.getResponseBody().write(out.toByteArray());
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    @Test
    void queryOverHttpThroughDriverManager() throws Exception {
        String url = "jdbc:zalmeto:hive://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort()
                + ";transportMode=http;httpPath=cliservice;user=u;password=p";
        try (Connection c = DriverManager.getConnection(url);
             Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("select c1, c2 from t")) {
            assertTrue(rs.next());
            assertEquals(7, rs.getInt(1));
            assertEquals("seven", rs.getString(2));
            assertTrue(rs.next());
            assertEquals(8, rs.getInt(1));
            assertEquals("eight", rs.getString("c2"));
            assertFalse(rs.next());
        }
        assertTrue(statements.contains("use `default`"), statements.toString());
    }

    private String url() {
        return "jdbc:zalmeto:hive://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort()
                + ";transportMode=http;httpPath=cliservice;user=u;password=p";
    }

    @Test
    void nativeSqlGoesThroughTheRewriter() throws Exception {
        try (Connection c = DriverManager.getConnection(url())) {
            assertEquals("SELECT a FROM t1 t1 JOIN  t2 t2", c.nativeSQL("SELECT a FROM t1, t2"));
            assertEquals("show tables", c.nativeSQL("show tables"));
        }
    }

    @Test
    void preparedStatementSendsItsParametersAsLiterals() throws Exception {
        fetches = 1; // the peer answers with no rows
        try (Connection c = DriverManager.getConnection(url());
             PreparedStatement ps = c.prepareStatement("select c1, c2 from t where c2 = ? and c1 = ?")) {
            ps.setString(1, "it's");
            ps.setInt(2, 7);
            try (ResultSet rs = ps.executeQuery()) {
                assertFalse(rs.next());
            }
        }
        String sent = statements.get(statements.size() - 1);
        assertTrue(sent.contains("c2 = 'it\\'s'") && sent.contains("c1 = 7"), sent);
    }

    @Test
    void getTablesAsksTheServer() throws Exception {
        try (Connection c = DriverManager.getConnection(url() + ";catalogMode=query");
             ResultSet rs = c.getMetaData().getTables(null, "sales", "%", null)) {
            assertTrue(rs.next());
            assertEquals("sales", rs.getString("TABLE_SCHEM"));
            assertEquals("orders", rs.getString(3));
            assertEquals("VIEW", rs.getString("TABLE_TYPE"));
            assertNull(rs.getString("REMARKS"));
            assertFalse(rs.next());
            assertEquals("3.1.2", c.getMetaData().getDatabaseProductVersion());
        }
    }

    /** A PLAIN SASL server: the JDK has none, so the test registers this one. */
    public static final class PlainServer implements javax.security.sasl.SaslServer {
        private String user;
        public String getMechanismName() { return "PLAIN"; }
        public byte[] evaluateResponse(byte[] r) {
            String[] parts = new String(r, java.nio.charset.StandardCharsets.UTF_8).split("\u0000", -1);
            user = parts[1];
            return null;
        }
        public boolean isComplete() { return user != null; }
        public String getAuthorizationID() { return user; }
        public byte[] unwrap(byte[] b, int o, int l) { throw new IllegalStateException(); }
        public byte[] wrap(byte[] b, int o, int l) { throw new IllegalStateException(); }
        public Object getNegotiatedProperty(String n) { return null; }
        public void dispose() { }
    }

    public static final class PlainFactory implements javax.security.sasl.SaslServerFactory {
        public javax.security.sasl.SaslServer createSaslServer(String m, String p, String s, java.util.Map<String, ?> props,
                javax.security.auth.callback.CallbackHandler h) {
            return "PLAIN".equals(m) ? new PlainServer() : null;
        }
        public String[] getMechanismNames(java.util.Map<String, ?> props) { return new String[] {"PLAIN"}; }
    }

    @Test
    void queryOverSaslPlainSocketThroughDriverManager() throws Exception {
        if (java.security.Security.getProvider("TestPlain") == null) {
            java.security.Provider provider = new java.security.Provider("TestPlain", "1.0", "PLAIN for tests") { };
            provider.put("SaslServerFactory.PLAIN", PlainFactory.class.getName());
            java.security.Security.addProvider(provider);
        }
        TCLIService.Iface peer = (TCLIService.Iface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {TCLIService.Iface.class}, (p, m, a) -> answer(m.getName(), a));
        TCLIService.Processor<TCLIService.Iface> processor = new TCLIService.Processor<>(peer);
        try (java.net.ServerSocket listener = new java.net.ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread serverThread = new Thread(() -> {
                try (java.net.Socket s = listener.accept()) {
                    org.apache.thrift.transport.TSaslServerTransport t = new org.apache.thrift.transport.TSaslServerTransport(
                            "PLAIN", "hive", "localhost", new java.util.HashMap<>(), callbacks -> { },
                            new org.apache.thrift.transport.TSocket(s));
                    t.open();
                    while (true) processor.process(new TBinaryProtocol(t), new TBinaryProtocol(t));
                } catch (Exception e) {
                    // the connection ends
                }
            });
            serverThread.setDaemon(true);
            serverThread.start();
            String url = "jdbc:zalmeto:hive://" + listener.getInetAddress().getHostAddress() + ":" + listener.getLocalPort()
                    + ";user=u;password=p;loginTimeout=10;defaultNetworkTimeout=10000";
            assertTimeoutPreemptively(java.time.Duration.ofSeconds(20), () -> {
                try (Connection c = DriverManager.getConnection(url);
                     Statement st = c.createStatement();
                     ResultSet rs = st.executeQuery("select c1, c2 from t")) {
                    assertTrue(rs.next());
                    assertEquals(7, rs.getInt(1));
                    assertEquals("seven", rs.getString(2));
                }
            });
            assertTrue(statements.contains("use `default`"), statements.toString());
        }
    }
}
