/*
 * Stand-in for a HiveServer2 host (part 003). It serves the real generated TCLIService of
 * hive-service-rpc (libthrift) on one port, either as a socket with SASL PLAIN or over HTTP with
 * Basic auth; the user and password are checked. Statements and the metadata calls run on an
 * embedded H2 database (one in-memory database, one H2 session per Hive session), with the few
 * HiveQL forms H2 does not take (use, show tables in, show functions, describe, insert into table)
 * turned into H2's own. Run: java stubs.p003.HiveServer2StandIn port [user password [binary|http [script.sql]]]
 */
package stubs.p003;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpServer;
import org.apache.hive.service.rpc.thrift.*;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TIOStreamTransport;
import org.apache.thrift.transport.TSaslServerTransport;
import org.apache.thrift.transport.TServerSocket;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;
import javax.security.sasl.SaslServerFactory;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HiveServer2StandIn implements TCLIService.Iface, Closeable {
    private static int databases;
    private final String url = "jdbc:h2:mem:hive" + (++databases) + ";MODE=MySQL;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1";
    private final String user, password;
    private final Connection keeper;
    private final Map<ByteBuffer, Connection> sessions = new ConcurrentHashMap<>();
    private final Map<ByteBuffer, Op> operations = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "hs2-standin");
        t.setDaemon(true);
        return t;
    });
    private Closeable listener;
    /** The port the stand-in listens on. */
    public int port;

    /** An operation: its H2 statement while it runs, then its columns and rows, or its error. */
    private static final class Op {
        volatile TOperationState state = TOperationState.RUNNING_STATE;
        volatile Statement statement;
        String[] names = new String[0];
        String[] hiveTypes = new String[0];
        final List<Object[]> rows = new ArrayList<>();
        int next;
        SQLException error;
    }

    public HiveServer2StandIn(String user, String password, String script) throws SQLException {
        this.user = user;
        this.password = password;
        keeper = DriverManager.getConnection(url);
        try (Statement s = keeper.createStatement()) {
            s.execute("CREATE SCHEMA IF NOT EXISTS `default`");
            s.execute("CREATE DOMAIN IF NOT EXISTS `default`.string AS VARCHAR");
            if (script != null) s.execute("RUNSCRIPT FROM '" + script.replace("'", "''") + "'");
        }
    }

    public static void main(String[] a) throws Exception {
        HiveServer2StandIn s = new HiveServer2StandIn(a.length > 2 ? a[1] : "hive", a.length > 2 ? a[2] : "hive", a.length > 4 ? a[4] : null);
        s.start(Integer.parseInt(a[0]), a.length > 3 && "http".equalsIgnoreCase(a[3]));
        System.out.println("HiveServer2 stand-in on port " + s.port + (a.length > 3 && "http".equalsIgnoreCase(a[3]) ? " (http, path /cliservice)" : " (binary, SASL PLAIN)"));
        new java.util.concurrent.CountDownLatch(1).await();
    }

    /** Listens on the loopback address: a SASL PLAIN socket, or HTTP at /cliservice. */
    public HiveServer2StandIn start(int port, boolean http) throws Exception {
        TProcessor processor = new TCLIService.Processor<>(this);
        if (http) {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.createContext("/cliservice", exchange -> {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try {
                    TIOStreamTransport t = new TIOStreamTransport(exchange.getRequestBody(), out);
                    processor.process(new TBinaryProtocol(t), new TBinaryProtocol(t));
                } catch (Exception e) {
                    throw new java.io.IOException(e);
                }
                exchange.getResponseHeaders().add("Content-Type", "application/x-thrift");
                exchange.sendResponseHeaders(200, out.size());
                exchange.getResponseBody().write(out.toByteArray());
                exchange.close();
            }).setAuthenticator(new BasicAuthenticator("hive") {
                @Override
                public boolean checkCredentials(String u, String p) {
                    return user.equals(u) && password.equals(p);
                }
            });
            server.setExecutor(pool);
            server.start();
            this.port = server.getAddress().getPort();
            listener = () -> server.stop(0);
            return this;
        }
        PlainServer.register();
        ServerSocket socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.port = socket.getLocalPort();
        TSaslServerTransport.Factory sasl = new TSaslServerTransport.Factory();
        sasl.addServerDefinition("PLAIN", "hive", "localhost", new HashMap<>(), callbacks -> {
            for (Callback c : callbacks) {
                if (c instanceof NameCallback && !user.equals(((NameCallback) c).getDefaultName())) throw new SaslException("unknown user");
                if (c instanceof PasswordCallback) ((PasswordCallback) c).setPassword(password.toCharArray());
                if (c instanceof AuthorizeCallback) ((AuthorizeCallback) c).setAuthorized(true);
            }
        });
        TServer server = new TThreadPoolServer(new TThreadPoolServer.Args(new TServerSocket(socket))
                .processor(processor).transportFactory(sasl).executorService(pool));
        pool.execute(server::serve);
        listener = server::stop;
        return this;
    }

    @Override
    public void close() {
        try {
            if (listener != null) listener.close();
            keeper.close();
        } catch (Exception e) {
            // already closed
        }
    }

    /** PLAIN (RFC 4616): authzid NUL user NUL password, the password checked through the callbacks. */
    public static final class PlainServer implements SaslServer, SaslServerFactory {
        private CallbackHandler handler;
        private String authorized;

        static synchronized void register() {
            if (java.security.Security.getProvider("HiveStandInPlain") != null) return;
            java.security.Provider p = new java.security.Provider("HiveStandInPlain", "1.0", "SASL PLAIN server") { };
            p.put("SaslServerFactory.PLAIN", PlainServer.class.getName());
            java.security.Security.addProvider(p);
        }

        @Override
        public SaslServer createSaslServer(String mechanism, String protocol, String serverName, Map<String, ?> props, CallbackHandler cbh) {
            PlainServer s = new PlainServer();
            s.handler = cbh;
            return "PLAIN".equals(mechanism) ? s : null;
        }

        @Override
        public String[] getMechanismNames(Map<String, ?> props) {
            return new String[] {"PLAIN"};
        }

        @Override
        public byte[] evaluateResponse(byte[] response) throws SaslException {
            String[] parts = new String(response, StandardCharsets.UTF_8).split("\u0000", -1);
            if (parts.length != 3) throw new SaslException("malformed PLAIN message");
            PasswordCallback pc = new PasswordCallback("password", false);
            try {
                handler.handle(new Callback[] {new NameCallback("user", parts[1]), pc});
            } catch (Exception e) {
                throw new SaslException("authentication failed", e);
            }
            if (pc.getPassword() == null || !new String(pc.getPassword()).equals(parts[2])) throw new SaslException("authentication failed");
            authorized = parts[0].isEmpty() ? parts[1] : parts[0];
            return null;
        }

        @Override public String getMechanismName() { return "PLAIN"; }
        @Override public boolean isComplete() { return authorized != null; }
        @Override public String getAuthorizationID() { return authorized; }
        @Override public byte[] unwrap(byte[] b, int o, int l) { throw new IllegalStateException("no security layer"); }
        @Override public byte[] wrap(byte[] b, int o, int l) { throw new IllegalStateException("no security layer"); }
        @Override public Object getNegotiatedProperty(String name) { return null; }
        @Override public void dispose() { }
    }

    private static TStatus ok() {
        return new TStatus(TStatusCode.SUCCESS_STATUS);
    }

    private static TStatus error(Exception e) {
        TStatus s = new TStatus(TStatusCode.ERROR_STATUS);
        s.setErrorMessage(String.valueOf(e.getMessage()));
        if (e instanceof SQLException) {
            s.setSqlState(((SQLException) e).getSQLState());
            s.setErrorCode(((SQLException) e).getErrorCode());
        }
        return s;
    }

    private static THandleIdentifier newHandle() {
        UUID id = UUID.randomUUID(), secret = UUID.randomUUID();
        ByteBuffer a = ByteBuffer.allocate(16).putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits());
        ByteBuffer b = ByteBuffer.allocate(16).putLong(secret.getMostSignificantBits()).putLong(secret.getLeastSignificantBits());
        return new THandleIdentifier(a.flip(), b.flip());
    }

    private Connection session(TSessionHandle h) throws SQLException {
        Connection c = sessions.get(h.getSessionId().bufferForGuid());
        if (c == null) throw new SQLException("Invalid SessionHandle", "08S01");
        return c;
    }

    private Op op(TOperationHandle h) throws SQLException {
        Op o = operations.get(h.getOperationId().bufferForGuid());
        if (o == null) throw new SQLException("Invalid OperationHandle", "HY000");
        return o;
    }

    private TOperationHandle register(Op o, TOperationType type) {
        THandleIdentifier id = newHandle();
        operations.put(id.bufferForGuid(), o);
        return new TOperationHandle(id, type, true);
    }

    @Override
    public TOpenSessionResp OpenSession(TOpenSessionReq req) {
        TProtocolVersion v = req.getClient_protocol().getValue() < TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V10.getValue()
                ? req.getClient_protocol() : TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V10;
        TOpenSessionResp r = new TOpenSessionResp(ok(), v);
        try {
            Connection c = DriverManager.getConnection(url);
            try (Statement s = c.createStatement()) {
                s.execute("SET SCHEMA `default`");
            }
            THandleIdentifier id = newHandle();
            sessions.put(id.bufferForGuid(), c);
            r.setSessionHandle(new TSessionHandle(id));
            r.setConfiguration(new HashMap<>());
        } catch (SQLException e) {
            r.setStatus(error(e));
        }
        return r;
    }

    @Override
    public TCloseSessionResp CloseSession(TCloseSessionReq req) {
        Connection c = sessions.remove(req.getSessionHandle().getSessionId().bufferForGuid());
        try {
            if (c != null) c.close();
        } catch (SQLException e) {
            return new TCloseSessionResp(error(e));
        }
        return new TCloseSessionResp(ok());
    }

    @Override
    public TGetInfoResp GetInfo(TGetInfoReq req) {
        switch (req.getInfoType()) {
            case CLI_DBMS_NAME: return new TGetInfoResp(ok(), TGetInfoValue.stringValue("Apache Hive"));
            case CLI_DBMS_VER: return new TGetInfoResp(ok(), TGetInfoValue.stringValue("3.1.3"));
            case CLI_SERVER_NAME: return new TGetInfoResp(ok(), TGetInfoValue.stringValue("Hive"));
            default: return new TGetInfoResp(ok(), TGetInfoValue.stringValue(""));
        }
    }

    private static final Pattern USE = Pattern.compile("(?is)use\\s+(.+)");
    private static final Pattern SHOW_TABLES = Pattern.compile("(?is)show\\s+tables\\s+in\\s+(\\S+)");
    private static final Pattern DESCRIBE = Pattern.compile("(?is)(?:describe|desc)\\s+(formatted\\s+|extended\\s+)?(?:(`[^`]+`|\\w+)\\.)?(`[^`]+`|\\w+)");
    private static final Pattern INSERT_TABLE = Pattern.compile("(?is)insert\\s+into\\s+table\\s+");

    /** The HiveQL text in H2's words; show functions and describe are answered from H2's metadata. */
    private void run(Connection c, String sql, Op o) throws SQLException {
        sql = literals(sql.trim());
        if (sql.endsWith(";")) sql = sql.substring(0, sql.length() - 1).trim();
        Matcher m;
        if ((m = USE.matcher(sql)).matches()) sql = "SET SCHEMA " + m.group(1);
        else if (sql.matches("(?is)show\\s+databases.*")) sql = "SHOW SCHEMAS";
        else if (sql.matches("(?is)set\\s+[\\w.]+\\s*=.*")) return;
        else if ((m = INSERT_TABLE.matcher(sql)).lookingAt()) sql = "INSERT INTO " + sql.substring(m.end());
        else if (sql.matches("(?is)show\\s+functions")) {
            DatabaseMetaData md = c.getMetaData();
            o.names = new String[] {"tab_name"};
            o.hiveTypes = new String[] {"string"};
            TreeSet<String> names = new TreeSet<>();
            for (String list : new String[] {md.getStringFunctions(), md.getNumericFunctions(), md.getSystemFunctions(), md.getTimeDateFunctions()}) {
                for (String f : list.split(",")) if (!f.isEmpty()) names.add(f.toLowerCase(Locale.ROOT));
            }
            for (String f : names) o.rows.add(new Object[] {f});
            return;
        } else if ((m = SHOW_TABLES.matcher(sql)).matches()) {
            // Hive answers with the one column tab_name
            try (PreparedStatement p = c.prepareStatement("SELECT table_name AS tab_name FROM information_schema.tables WHERE table_schema = ? ORDER BY 1")) {
                p.setString(1, unquote(m.group(1)));
                try (ResultSet rs = p.executeQuery()) {
                    read(rs, o, null);
                }
            }
            return;
        } else if ((m = DESCRIBE.matcher(sql)).matches()) {
            describe(c, m.group(1) != null, unquote(m.group(2) != null ? m.group(2) : c.getSchema()), unquote(m.group(3)), o);
            return;
        }
        Statement s = c.createStatement();
        o.statement = s;
        if (s.execute(sql)) {
            try (ResultSet rs = s.getResultSet()) {
                read(rs, o, null);
            }
        }
    }

    /** Hive's string literals take backslash escapes ('it\'s'); H2's double the quote ('it''s'). */
    static String literals(String sql) {
        StringBuilder b = new StringBuilder();
        boolean in = false;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (in && c == '\\' && i + 1 < sql.length()) {
                c = sql.charAt(++i);
                b.append(c == '\'' ? "''" : c == 'n' ? "\n" : c == 't' ? "\t" : String.valueOf(c));
                continue;
            }
            if (c == '\'') in = !in;
            b.append(c);
        }
        return b.toString();
    }

    private static String unquote(String name) {
        return name.startsWith("`") ? name.substring(1, name.length() - 1) : name;
    }

    /** describe [formatted] db.table: name, type, comment per column; formatted adds the table's type and comment. */
    private void describe(Connection c, boolean formatted, String schema, String table, Op o) throws SQLException {
        o.names = new String[] {"col_name", "data_type", "comment"};
        o.hiveTypes = new String[] {"string", "string", "string"};
        DatabaseMetaData md = c.getMetaData();
        try (ResultSet rs = md.getColumns(null, schema, table, "%")) {
            while (rs.next()) o.rows.add(new Object[] {rs.getString(4), hiveType(rs.getInt(5), rs.getInt(7), rs.getInt(9))[1], rs.getString(12)});
        }
        if (o.rows.isEmpty()) throw new SQLException("Table not found " + schema + "." + table, "42S02", 10001);
        if (!formatted) return;
        try (ResultSet rs = md.getTables(null, schema, table, null)) {
            rs.next();
            o.rows.add(new Object[] {"", null, null});
            o.rows.add(new Object[] {"# Detailed Table Information", null, null});
            o.rows.add(new Object[] {"Database:", schema, null});
            o.rows.add(new Object[] {"Table Type:", "VIEW".equals(rs.getString(4)) ? "VIRTUAL_VIEW" : "MANAGED_TABLE", null});
            o.rows.add(new Object[] {"Table Parameters:", null, null});
            if (rs.getString(5) != null && !rs.getString(5).isEmpty()) o.rows.add(new Object[] {"", "comment", rs.getString(5)});
        }
    }

    /** A JDBC type as HiveServer2 names and sends it: {TTypeId, type name}. */
    static Object[] hiveType(int sqlType, int precision, int scale) {
        switch (sqlType) {
            case Types.INTEGER: return new Object[] {TTypeId.INT_TYPE, "int"};
            case Types.BIGINT: return new Object[] {TTypeId.BIGINT_TYPE, "bigint"};
            case Types.SMALLINT: return new Object[] {TTypeId.SMALLINT_TYPE, "smallint"};
            case Types.TINYINT: return new Object[] {TTypeId.TINYINT_TYPE, "tinyint"};
            case Types.BOOLEAN: case Types.BIT: return new Object[] {TTypeId.BOOLEAN_TYPE, "boolean"};
            case Types.REAL: return new Object[] {TTypeId.FLOAT_TYPE, "float"};
            case Types.FLOAT: case Types.DOUBLE: return new Object[] {TTypeId.DOUBLE_TYPE, "double"};
            case Types.DECIMAL: case Types.NUMERIC: return new Object[] {TTypeId.DECIMAL_TYPE, "decimal(" + precision + "," + scale + ")"};
            case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE: return new Object[] {TTypeId.TIMESTAMP_TYPE, "timestamp"};
            case Types.DATE: return new Object[] {TTypeId.DATE_TYPE, "date"};
            case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB: return new Object[] {TTypeId.BINARY_TYPE, "binary"};
            case Types.CHAR: return new Object[] {TTypeId.CHAR_TYPE, "char(" + precision + ")"};
            case Types.VARCHAR:
                if (precision > 0 && precision <= 65535) return new Object[] {TTypeId.VARCHAR_TYPE, "varchar(" + precision + ")"};
                return new Object[] {TTypeId.STRING_TYPE, "string"};
            default: return new Object[] {TTypeId.STRING_TYPE, "string"};
        }
    }

    /** Copies a result into the operation; renames, when given, are the HiveServer2 column names and types. */
    private static void read(ResultSet rs, Op o, String[][] layout) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int n = layout != null ? layout.length : md.getColumnCount();
        o.names = new String[n];
        o.hiveTypes = new String[n];
        for (int i = 0; i < n; i++) {
            o.names[i] = layout != null ? layout[i][0] : md.getColumnLabel(i + 1);
            o.hiveTypes[i] = layout != null ? layout[i][1] : (String) hiveType(md.getColumnType(i + 1), md.getPrecision(i + 1), md.getScale(i + 1))[1];
        }
        while (rs.next()) {
            Object[] row = new Object[n];
            for (int i = 0; i < n; i++) {
                String column = layout != null ? layout[i][2] : null;
                row[i] = column == null ? (layout != null ? null : rs.getObject(i + 1)) : rs.getObject(column);
            }
            o.rows.add(row);
        }
    }

    private TStatus start(Connection c, String sql, boolean async, Op o) {
        Runnable work = () -> {
            try {
                run(c, sql, o);
                if (o.state == TOperationState.RUNNING_STATE) o.state = TOperationState.FINISHED_STATE;
            } catch (SQLException e) {
                o.error = e;
                if (o.state == TOperationState.RUNNING_STATE) o.state = TOperationState.ERROR_STATE;
            }
        };
        if (async) {
            pool.execute(work);
            return ok();
        }
        work.run();
        return o.error != null ? error(o.error) : ok();
    }

    @Override
    public TExecuteStatementResp ExecuteStatement(TExecuteStatementReq req) {
        Op o = new Op();
        try {
            TExecuteStatementResp r = new TExecuteStatementResp(start(session(req.getSessionHandle()), req.getStatement(), req.isRunAsync(), o));
            if (r.getStatus().getStatusCode() == TStatusCode.SUCCESS_STATUS) {
                TOperationHandle h = register(o, TOperationType.EXECUTE_STATEMENT);
                h.setHasResultSet(req.isRunAsync() || o.names.length > 0);
                r.setOperationHandle(h);
            }
            return r;
        } catch (SQLException e) {
            return new TExecuteStatementResp(error(e));
        }
    }

    /** A metadata call: the H2 metadata rows in HiveServer2's column layout {name, type, H2 column or null}. */
    private interface Rows {
        ResultSet get(DatabaseMetaData md) throws SQLException;
    }

    private TOperationHandle metadata(TSessionHandle session, TOperationType type, String[][] layout, Rows rows) throws SQLException {
        Op o = new Op();
        try (ResultSet rs = rows.get(session(session).getMetaData())) {
            read(rs, o, layout);
        }
        o.state = TOperationState.FINISHED_STATE;
        return register(o, type);
    }

    private static String pattern(String p) {
        return p == null || p.isEmpty() ? "%" : p;
    }

    @Override
    public TGetTablesResp GetTables(TGetTablesReq req) {
        TGetTablesResp r = new TGetTablesResp(ok());
        List<String> wanted = req.getTableTypes();
        try {
            String[][] layout = {{"TABLE_CAT", "string", null}, {"TABLE_SCHEM", "string", "TABLE_SCHEM"}, {"TABLE_NAME", "string", "TABLE_NAME"},
                {"TABLE_TYPE", "string", "TABLE_TYPE"}, {"REMARKS", "string", "REMARKS"}, {"TYPE_CAT", "string", null}, {"TYPE_SCHEM", "string", null},
                {"TYPE_NAME", "string", null}, {"SELF_REFERENCING_COL_NAME", "string", null}, {"REF_GENERATION", "string", null}};
            TOperationHandle h = metadata(req.getSessionHandle(), TOperationType.GET_TABLES, layout,
                    md -> md.getTables(null, pattern(req.getSchemaName()), pattern(req.getTableName()), new String[] {"BASE TABLE", "VIEW"}));
            Op o = op(h);
            for (Iterator<Object[]> it = o.rows.iterator(); it.hasNext(); ) {
                Object[] row = it.next();
                row[3] = "VIEW".equals(row[3]) ? "VIEW" : "TABLE";
                if (wanted != null && !wanted.isEmpty() && !wanted.contains(row[3])) it.remove();
            }
            r.setOperationHandle(h);
        } catch (SQLException e) {
            r.setStatus(error(e));
        }
        return r;
    }

    @Override
    public TGetColumnsResp GetColumns(TGetColumnsReq req) {
        TGetColumnsResp r = new TGetColumnsResp(ok());
        String[][] layout = {{"TABLE_CAT", "string", null}, {"TABLE_SCHEM", "string", "TABLE_SCHEM"}, {"TABLE_NAME", "string", "TABLE_NAME"},
            {"COLUMN_NAME", "string", "COLUMN_NAME"}, {"DATA_TYPE", "int", "DATA_TYPE"}, {"TYPE_NAME", "string", "TYPE_NAME"},
            {"COLUMN_SIZE", "int", "COLUMN_SIZE"}, {"BUFFER_LENGTH", "tinyint", null}, {"DECIMAL_DIGITS", "int", "DECIMAL_DIGITS"},
            {"NUM_PREC_RADIX", "int", "NUM_PREC_RADIX"}, {"NULLABLE", "int", "NULLABLE"}, {"REMARKS", "string", "REMARKS"},
            {"COLUMN_DEF", "string", null}, {"SQL_DATA_TYPE", "int", null}, {"SQL_DATETIME_SUB", "int", null},
            {"CHAR_OCTET_LENGTH", "int", null}, {"ORDINAL_POSITION", "int", "ORDINAL_POSITION"}, {"IS_NULLABLE", "string", "IS_NULLABLE"},
            {"SCOPE_CATALOG", "string", null}, {"SCOPE_SCHEMA", "string", null}, {"SCOPE_TABLE", "string", null},
            {"SOURCE_DATA_TYPE", "smallint", null}, {"IS_AUTO_INCREMENT", "string", "IS_AUTOINCREMENT"}};
        try {
            TOperationHandle h = metadata(req.getSessionHandle(), TOperationType.GET_COLUMNS, layout,
                    md -> md.getColumns(null, pattern(req.getSchemaName()), pattern(req.getTableName()), pattern(req.getColumnName())));
            for (Object[] row : op(h).rows) {
                Object[] t = hiveType((Integer) row[4], (Integer) row[6], row[8] == null ? 0 : (Integer) row[8]);
                row[5] = ((String) t[1]).replaceAll("\\(.*", "").toUpperCase(Locale.ROOT);
                row[4] = ((TTypeId) t[0]) == TTypeId.STRING_TYPE ? Types.VARCHAR : row[4];
            }
            r.setOperationHandle(h);
        } catch (SQLException e) {
            r.setStatus(error(e));
        }
        return r;
    }

    @Override
    public TGetPrimaryKeysResp GetPrimaryKeys(TGetPrimaryKeysReq req) {
        TGetPrimaryKeysResp r = new TGetPrimaryKeysResp(ok());
        String[][] layout = {{"TABLE_CAT", "string", null}, {"TABLE_SCHEM", "string", "TABLE_SCHEM"}, {"TABLE_NAME", "string", "TABLE_NAME"},
            {"COLUMN_NAME", "string", "COLUMN_NAME"}, {"KEY_SEQ", "int", "KEY_SEQ"}, {"PK_NAME", "string", "PK_NAME"}};
        try {
            r.setOperationHandle(metadata(req.getSessionHandle(), TOperationType.UNKNOWN, layout,
                    md -> md.getPrimaryKeys(null, req.getSchemaName(), req.getTableName())));
        } catch (SQLException e) {
            r.setStatus(error(e));
        }
        return r;
    }

    @Override
    public TGetCatalogsResp GetCatalogs(TGetCatalogsReq req) {
        TGetCatalogsResp r = new TGetCatalogsResp(ok());
        try {
            session(req.getSessionHandle());
            // HiveServer2 has no catalogs: the answer is its one column and no row.
            Op o = new Op();
            o.names = new String[] {"TABLE_CAT"};
            o.hiveTypes = new String[] {"string"};
            o.state = TOperationState.FINISHED_STATE;
            r.setOperationHandle(register(o, TOperationType.GET_CATALOGS));
        } catch (SQLException e) {
            r.setStatus(error(e));
        }
        return r;
    }

    @Override
    public TGetOperationStatusResp GetOperationStatus(TGetOperationStatusReq req) {
        try {
            Op o = op(req.getOperationHandle());
            TGetOperationStatusResp r = new TGetOperationStatusResp(ok());
            r.setOperationState(o.state);
            if (o.error != null && o.state == TOperationState.ERROR_STATE) {
                r.setErrorMessage(String.valueOf(o.error.getMessage()));
                r.setSqlState(o.error.getSQLState());
                r.setErrorCode(o.error.getErrorCode());
            }
            r.setHasResultSet(o.names.length > 0);
            return r;
        } catch (SQLException e) {
            return new TGetOperationStatusResp(error(e));
        }
    }

    @Override
    public TCancelOperationResp CancelOperation(TCancelOperationReq req) {
        try {
            Op o = op(req.getOperationHandle());
            if (o.state == TOperationState.RUNNING_STATE || o.state == TOperationState.PENDING_STATE) {
                o.state = TOperationState.CANCELED_STATE;
                Statement s = o.statement;
                if (s != null) s.cancel();
            }
            return new TCancelOperationResp(ok());
        } catch (SQLException e) {
            return new TCancelOperationResp(error(e));
        }
    }

    @Override
    public TCloseOperationResp CloseOperation(TCloseOperationReq req) {
        Op o = operations.remove(req.getOperationHandle().getOperationId().bufferForGuid());
        try {
            if (o != null && o.statement != null) o.statement.close();
        } catch (SQLException e) {
            return new TCloseOperationResp(error(e));
        }
        return new TCloseOperationResp(ok());
    }

    @Override
    public TGetResultSetMetadataResp GetResultSetMetadata(TGetResultSetMetadataReq req) {
        try {
            Op o = op(req.getOperationHandle());
            TTableSchema schema = new TTableSchema(new ArrayList<>());
            for (int i = 0; i < o.names.length; i++) {
                String t = o.hiveTypes[i];
                TPrimitiveTypeEntry entry = new TPrimitiveTypeEntry(typeId(t));
                Matcher m = Pattern.compile("\\((\\d+)(?:,(\\d+))?\\)").matcher(t);
                if (m.find()) {
                    Map<String, TTypeQualifierValue> q = new HashMap<>();
                    if (t.startsWith("decimal")) {
                        q.put("precision", TTypeQualifierValue.i32Value(Integer.parseInt(m.group(1))));
                        q.put("scale", TTypeQualifierValue.i32Value(Integer.parseInt(m.group(2))));
                    } else {
                        q.put("characterMaximumLength", TTypeQualifierValue.i32Value(Integer.parseInt(m.group(1))));
                    }
                    entry.setTypeQualifiers(new TTypeQualifiers(q));
                }
                schema.addToColumns(new TColumnDesc(o.names[i], new TTypeDesc(Collections.singletonList(TTypeEntry.primitiveEntry(entry))), i + 1));
            }
            TGetResultSetMetadataResp r = new TGetResultSetMetadataResp(ok());
            r.setSchema(schema);
            return r;
        } catch (SQLException e) {
            return new TGetResultSetMetadataResp(error(e));
        }
    }

    private static TTypeId typeId(String hiveType) {
        for (TTypeId t : TTypeId.values()) {
            if (t.name().equals(hiveType.replaceAll("\\(.*", "").toUpperCase(Locale.ROOT) + "_TYPE")) return t;
        }
        return TTypeId.STRING_TYPE;
    }

    @Override
    public TFetchResultsResp FetchResults(TFetchResultsReq req) {
        try {
            Op o = op(req.getOperationHandle());
            if (req.getOrientation() == TFetchOrientation.FETCH_FIRST) o.next = 0;
            int from = req.getFetchType() == 1 ? o.rows.size() : o.next;
            int to = (int) Math.min(o.rows.size(), from + Math.max(req.getMaxRows(), 1));
            TRowSet set = new TRowSet(from, new ArrayList<>());
            for (int c = 0; c < o.names.length; c++) set.addToColumns(column(typeId(o.hiveTypes[c]), o.rows.subList(from, to), c));
            if (req.getFetchType() != 1) o.next = to;
            TFetchResultsResp r = new TFetchResultsResp(ok());
            r.setResults(set);
            r.setHasMoreRows(to < o.rows.size());
            return r;
        } catch (SQLException e) {
            return new TFetchResultsResp(error(e));
        }
    }

    /** One column of rows as HiveServer2 sends it: typed values and a null bitmap, lowest bit first. */
    private static TColumn column(TTypeId type, List<Object[]> rows, int c) {
        byte[] nulls = new byte[(rows.size() + 7) / 8];
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            Object v = rows.get(i)[c];
            if (v == null) nulls[i / 8] |= (byte) (1 << (i % 8));
            values.add(v);
        }
        ByteBuffer n = ByteBuffer.wrap(nulls);
        switch (type) {
            case BOOLEAN_TYPE: return TColumn.boolVal(new TBoolColumn(map(values, v -> v == null ? false : (Boolean) v), n));
            case TINYINT_TYPE: return TColumn.byteVal(new TByteColumn(map(values, v -> v == null ? (byte) 0 : ((Number) v).byteValue()), n));
            case SMALLINT_TYPE: return TColumn.i16Val(new TI16Column(map(values, v -> v == null ? (short) 0 : ((Number) v).shortValue()), n));
            case INT_TYPE: return TColumn.i32Val(new TI32Column(map(values, v -> v == null ? 0 : ((Number) v).intValue()), n));
            case BIGINT_TYPE: return TColumn.i64Val(new TI64Column(map(values, v -> v == null ? 0L : ((Number) v).longValue()), n));
            case FLOAT_TYPE: case DOUBLE_TYPE: return TColumn.doubleVal(new TDoubleColumn(map(values, v -> v == null ? 0d : ((Number) v).doubleValue()), n));
            case BINARY_TYPE: return TColumn.binaryVal(new TBinaryColumn(map(values, v -> ByteBuffer.wrap(v == null ? new byte[0] : (byte[]) v)), n));
            default: return TColumn.stringVal(new TStringColumn(map(values, v -> v == null ? "" : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v)), n));
        }
    }

    private static <T> List<T> map(List<Object> values, java.util.function.Function<Object, T> f) {
        List<T> out = new ArrayList<>();
        for (Object v : values) out.add(f.apply(v));
        return out;
    }

    @Override
    public TGetDelegationTokenResp GetDelegationToken(TGetDelegationTokenReq req) {
        TGetDelegationTokenResp r = new TGetDelegationTokenResp(ok());
        try {
            session(req.getSessionHandle());
            String token = Base64.getUrlEncoder().withoutPadding().encodeToString(newHandle().getSecret());
            tokens.put(token, req.getOwner() + "/" + req.getRenewer());
            r.setDelegationToken(token);
        } catch (SQLException e) {
            r.setStatus(error(e));
        }
        return r;
    }

    private TStatus token(TSessionHandle session, String token, boolean cancel) {
        try {
            session(session);
            if ((cancel ? tokens.remove(token) : tokens.get(token)) == null) throw new SQLException("token is not known: " + token, "HY000");
            return ok();
        } catch (SQLException e) {
            return error(e);
        }
    }

    @Override
    public TCancelDelegationTokenResp CancelDelegationToken(TCancelDelegationTokenReq req) {
        return new TCancelDelegationTokenResp(token(req.getSessionHandle(), req.getDelegationToken(), true));
    }

    @Override
    public TRenewDelegationTokenResp RenewDelegationToken(TRenewDelegationTokenReq req) {
        return new TRenewDelegationTokenResp(token(req.getSessionHandle(), req.getDelegationToken(), false));
    }

    private static TStatus unsupported(String call) {
        TStatus s = new TStatus(TStatusCode.ERROR_STATUS);
        s.setErrorMessage(call + " is not served by this stand-in");
        return s;
    }

    @Override public TGetTypeInfoResp GetTypeInfo(TGetTypeInfoReq req) { return new TGetTypeInfoResp(unsupported("GetTypeInfo")); }
    @Override public TGetSchemasResp GetSchemas(TGetSchemasReq req) { return new TGetSchemasResp(unsupported("GetSchemas")); }
    @Override public TGetTableTypesResp GetTableTypes(TGetTableTypesReq req) { return new TGetTableTypesResp(unsupported("GetTableTypes")); }
    @Override public TGetFunctionsResp GetFunctions(TGetFunctionsReq req) { return new TGetFunctionsResp(unsupported("GetFunctions")); }
    @Override public TGetCrossReferenceResp GetCrossReference(TGetCrossReferenceReq req) { return new TGetCrossReferenceResp(unsupported("GetCrossReference")); }
    @Override public TGetQueryIdResp GetQueryId(TGetQueryIdReq req) { return new TGetQueryIdResp(""); }
    @Override public TSetClientInfoResp SetClientInfo(TSetClientInfoReq req) { return new TSetClientInfoResp(ok()); }
    @Override public TUploadDataResp UploadData(TUploadDataReq req) { TUploadDataResp r = new TUploadDataResp(); r.setStatus(unsupported("UploadData")); return r; }
    @Override public TDownloadDataResp DownloadData(TDownloadDataReq req) { TDownloadDataResp r = new TDownloadDataResp(); r.setStatus(unsupported("DownloadData")); return r; }
}
