/*
 * Stand-in for an Informix database server, for part 007 (jdbc.informix): it answers the SQLI requests as
 * the driver writes and reads them. The SQL it receives runs on an embedded H2 engine, one in-memory
 * database per database name; fastpath routines are looked up in a table it holds.
 */
package stubs.p007;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.h2.tools.RunScript;

/**
 * Run as: SqliServerStandIn [port [password [database script.sql]]] (port 0: any free port, printed).
 * <p>
 * Logs in any user with the given password (another password gets error -952); the login's database
 * is opened, as is the one of SQ_DBOPEN. A request is a run of tokens up to SQ_EOT, answered as one
 * reply ending in SQ_EOT: SQ_COMMAND and SQ_PREPARE prepare a statement (it becomes the current one),
 * SQ_NDESCRIBE describes it, SQ_ID makes another current, SQ_CURNAM/SQ_BIND/SQ_OPEN open a cursor on
 * it, SQ_EXECUTE runs it, SQ_CLOSE closes its cursor, SQ_RELEASE drops it; SQ_SFETCH fetches from the
 * cursor opened last that is still open. SQ_BEGIN, SQ_CMMTWORK and SQ_RBWORK drive the transaction,
 * SQ_ISOLEVEL the isolation level, SQ_GETROUTINE looks a routine up. After an error the rest of the
 * request is read and not run.
 * <p>
 * Values (bound and in rows) go as the driver writes them: SMALLINT a short, INTEGER an int, INT8 a
 * long, FLOAT a double, SMALLFLOAT a float, DATE an int of days since 1899-12-31, BOOLEAN a short,
 * BYTE an int count and the bytes, and the others (CHAR, VARCHAR, DECIMAL, DATETIME...) as text: a
 * short count and the bytes; text and bytes are padded to an even length. In a row each value follows
 * a short null indicator (-1: null).
 */
public final class SqliServerStandIn implements Closeable {
    static final int LOGIN_PREFIX_LENGTH = 77;
    static final int LOGIN_TAIL_LENGTH = 32;
    static final LocalDate DAY_ZERO = LocalDate.of(1899, 12, 31);
    static final short CHAR = 0, SMINT = 1, INT = 2, FLOAT = 3, SMFLOAT = 4, DECIMAL = 5, DATE = 7, NULL = 9,
            DTIME = 10, BYTES = 11, TEXT = 12, VCHAR = 13, NCHAR = 15, NVCHAR = 16, INT8 = 17, BOOL = 45;
    static final int PREC_TIME = 0x066A, PREC_TS = 0x130F;

    private final ServerSocket listener;
    private final String password;
    private final Connection routines;
    public final List<Integer> commands = Collections.synchronizedList(new ArrayList<>());
    public volatile String database;

    public SqliServerStandIn(int port, String password) throws IOException, SQLException {
        this.listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.password = password;
        routines = DriverManager.getConnection(url("sysmaster"));
        routines.createStatement().execute("CREATE TABLE IF NOT EXISTS ROUTINES(HANDLE INT PRIMARY KEY, SIGNATURE VARCHAR)");
        String[] signatures = { "ifx_lo_open(blob,integer)", "ifx_lo_stat(int, ifx_lo_stat)", "ifx_lo_close(integer)",
                "ifx_lo_seek(integer,int8,integer,int8)", "ifx_lo_create(ifx_lo_spec,integer,blob)", "ifx_lo_truncate(int,int8)" };
        try (PreparedStatement insert = routines.prepareStatement("MERGE INTO ROUTINES KEY(HANDLE) VALUES (?, ?)")) {
            for (int i = 0; i < signatures.length; i++) {
                insert.setInt(1, 101 + i);
                insert.setString(2, "function informix." + signatures[i]);
                insert.execute();
            }
        }
        Thread thread = new Thread(this::serve, "SQLI stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    public static void main(String[] args) throws Exception {
        SqliServerStandIn server = new SqliServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                args.length > 1 ? args[1] : "");
        if (args.length > 3)
            try (Connection connection = DriverManager.getConnection(server.url(args[2])); Reader script = new FileReader(args[3])) {
                RunScript.execute(connection, script);
            }
        System.out.println("SQLI stand-in listening on port " + server.getPort());
        Thread.currentThread().join();
    }

    String url(String name) {
        return "jdbc:h2:mem:sqli" + listener.getLocalPort() + "_" + name + ";DB_CLOSE_DELAY=-1";
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        listener.close();
    }

    private void serve() {
        while (!listener.isClosed()) {
            try {
                Socket socket = listener.accept();
                Thread client = new Thread(() -> session(socket), "SQLI stand-in session");
                client.setDaemon(true);
                client.start();
            } catch (IOException e) {
                // the listener was closed
            }
        }
    }

    private void session(Socket socket) {
        try (socket; Session session = new Session()) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            String name = login(in, out);
            if (name != null) {
                session.open(name);
                session.serve(in, out);
            }
        } catch (IOException | SQLException e) {
            // the client went away
        }
    }

    private static String cString(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readUnsignedShort()];
        in.readFully(bytes);
        return new String(bytes, 0, bytes.length - 1, StandardCharsets.ISO_8859_1);
    }

    private static void countedString(DataOutputStream out, String text) throws IOException {
        out.writeShort(text.length() + 1);
        out.write(text.getBytes(StandardCharsets.ISO_8859_1));
        out.write(0);
    }

    static String paddedString(DataInputStream in) throws IOException {
        return new String(paddedBytes(in, in.readUnsignedShort()), StandardCharsets.ISO_8859_1);
    }

    static byte[] paddedBytes(DataInputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        if (length % 2 == 1)
            in.readByte();
        return bytes;
    }

    static void padded(DataOutputStream out, byte[] bytes, boolean shortCount) throws IOException {
        if (shortCount)
            out.writeShort(bytes.length);
        else
            out.writeInt(bytes.length);
        out.write(bytes);
        if (bytes.length % 2 == 1)
            out.write(0);
    }

    /** Reads the login packet and answers it; returns the database to open, null if refused. */
    private String login(DataInputStream in, DataOutputStream out) throws IOException {
        in.readUnsignedShort();
        in.skipBytes(LOGIN_PREFIX_LENGTH);
        cString(in); // user
        cString(in); // credential
        in.skipBytes(LOGIN_TAIL_LENGTH);
        boolean accepted = password.equals(cString(in));
        database = cString(in);
        in.skipBytes(8 + 2);
        int pairs = in.readUnsignedShort();
        for (int i = 0; i < 2 * pairs; i++)
            cString(in);
        in.readUnsignedShort(); // 127

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream reply = new DataOutputStream(body);
        reply.write(new byte[34]);
        countedString(reply, "Stand-in Server Version 1.0");
        countedString(reply, "1");
        countedString(reply, "stand-in");
        reply.write(new byte[50]);
        reply.writeShort(accepted ? 0 : -952);
        reply.writeShort(0);
        reply.writeShort(3); // transactions and row locks
        out.writeShort(2 + body.size());
        body.writeTo(out);
        out.flush();
        return accepted ? database : null;
    }

    /** A prepared statement of a session, with the cursor opened on it. */
    static final class Statement {
        final PreparedStatement prepared;
        final int inputs;
        ResultSet cursor;

        Statement(PreparedStatement prepared) throws SQLException {
            this.prepared = prepared;
            this.inputs = prepared.getParameterMetaData().getParameterCount();
        }

        void closeCursor() throws SQLException {
            if (cursor != null)
                cursor.close();
            cursor = null;
        }
    }

    /** One client: its H2 connection, its statements and open cursors. */
    final class Session implements Closeable {
        private Connection connection;
        private final Map<Integer, Statement> statements = new HashMap<>();
        private final Deque<Statement> cursors = new ArrayDeque<>();
        private int nextId;
        private int currentId;
        private SQLException error;

        void open(String name) throws SQLException {
            if (connection != null)
                close();
            connection = name.isEmpty() ? null : DriverManager.getConnection(url(name));
            database = name;
        }

        @Override
        public void close() {
            try {
                if (connection != null)
                    connection.close();
            } catch (SQLException ignore) {
            }
            statements.clear();
            cursors.clear();
        }

        private Connection connection() throws SQLException {
            if (connection == null)
                throw new SQLException("No database is open", "HY000", -349);
            return connection;
        }

        private Statement current() throws SQLException {
            Statement statement = statements.get(currentId);
            if (statement == null)
                throw new SQLException("Statement " + currentId + " is not prepared", "HY000", -410);
            return statement;
        }

        private void xactstat(DataOutputStream reply, int token, int level) throws IOException {
            reply.writeShort(99); // SQ_XACTSTAT: event, new level, old level
            reply.writeShort(token);
            reply.writeShort(level);
            reply.writeShort(level == 0 ? 1 : 0);
        }

        private void done(DataOutputStream reply, int rows, int rowId) throws IOException {
            reply.writeShort(15); // SQ_DONE: warnings, rows, row id, serial
            reply.writeShort(0);
            reply.writeInt(rows);
            reply.writeInt(rowId);
            reply.writeInt(0);
        }

        void serve(DataInputStream in, DataOutputStream out) throws IOException {
            ByteArrayOutputStream pending = new ByteArrayOutputStream();
            DataOutputStream reply = new DataOutputStream(pending);
            while (true) {
                int token = in.readUnsignedShort();
                commands.add(token);
                if (token != 12 && served(token, in, reply)) // up to SQ_EOT
                    continue;
                if (error != null) {
                    reply.writeShort(13); // SQ_ERR: SQL code, ISAM code, offset, text
                    reply.writeShort(error.getErrorCode() < 0 ? error.getErrorCode() : errorCode(error.getSQLState()));
                    reply.writeShort(0);
                    reply.writeInt(0);
                    padded(reply, String.valueOf(error.getMessage()).getBytes(StandardCharsets.ISO_8859_1), true);
                }
                error = null;
                reply.writeShort(12);
                pending.writeTo(out);
                pending.reset();
                out.flush();
            }
        }

        /** Runs a token; false for one it does not know, whose request is then dropped and answered. */
        private boolean served(int token, DataInputStream in, DataOutputStream reply) throws IOException {
            try {
                if (request(token, in, reply))
                    return true;
                error = new SQLException("Request " + token + " is not served", "HY000", -999);
                in.skipBytes(in.available());
                return false;
            } catch (SQLException e) {
                if (error == null)
                    error = e;
                return true;
            }
        }

        /** Reads one token's values and, unless an earlier token failed, runs it; false if unknown. */
        private boolean request(int token, DataInputStream in, DataOutputStream reply) throws IOException, SQLException {
            boolean run = error == null;
            switch (token) {
            case 1: // SQ_COMMAND
            case 2: // SQ_PREPARE: inputs, padded SQL
                in.readUnsignedShort();
                String sql = paddedString(in);
                if (run) {
                    Statement statement = new Statement(
                            connection().prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY));
                    currentId = ++nextId;
                    statements.put(currentId, statement);
                }
                return true;
            case 22: // SQ_NDESCRIBE
                if (run)
                    describe(current(), reply);
                return true;
            case 4: // SQ_ID
                currentId = in.readInt();
                return true;
            case 3: // SQ_CURNAM
                paddedString(in);
                return true;
            case 5: // SQ_BIND: count, then each value after its type
                int count = in.readUnsignedShort();
                List<Object> values = new ArrayList<>();
                for (int i = 0; i < count; i++)
                    values.add(readValue(in, in.readShort()));
                if (run)
                    for (int i = 0; i < values.size(); i++)
                        current().prepared.setObject(i + 1, values.get(i));
                return true;
            case 6: // SQ_OPEN
                if (run) {
                    Statement statement = current();
                    statement.closeCursor();
                    cursors.remove(statement);
                    statement.cursor = statement.prepared.executeQuery();
                    cursors.push(statement);
                }
                return true;
            case 7: // SQ_EXECUTE
                if (run) {
                    PreparedStatement prepared = current().prepared;
                    done(reply, prepared.execute() ? 0 : prepared.getUpdateCount(), 0);
                }
                return true;
            case 10: // SQ_CLOSE
            case 11: // SQ_RELEASE
                if (run && statements.containsKey(currentId)) {
                    current().closeCursor();
                    cursors.remove(current());
                    if (token == 11)
                        statements.remove(currentId).prepared.close();
                }
                return true;
            case 23: // SQ_SFETCH: mode (6 absolute, 4 last, 2 previous), row, buffer size
                int mode = in.readUnsignedShort();
                int row = in.readInt();
                in.readUnsignedShort();
                if (run)
                    fetch(mode, row, reply);
                return true;
            case 35: // SQ_BEGIN
                if (run) {
                    connection().setAutoCommit(false);
                    xactstat(reply, token, 1);
                }
                return true;
            case 19: // SQ_CMMTWORK
            case 20: // SQ_RBWORK
                if (run && connection != null) {
                    if (!connection.getAutoCommit()) {
                        if (token == 19)
                            connection.commit();
                        else
                            connection.rollback();
                        connection.setAutoCommit(true);
                    }
                    xactstat(reply, token, 0);
                }
                return true;
            case 36: // SQ_DBOPEN: padded name, mode
                String name = paddedString(in);
                in.readUnsignedShort();
                if (run)
                    open(name);
                return true;
            case 47: // SQ_ISOLEVEL: the JDBC isolation level
                int level = in.readUnsignedShort();
                if (run)
                    connection().setTransactionIsolation(level);
                return true;
            case 49: // SQ_WANTDONE
            case 43: // SQ_HOLD
                return true;
            case 101: // SQ_GETROUTINE: padded signature, procedure flag
                String signature = paddedString(in);
                in.readUnsignedShort();
                if (run)
                    routine(signature, reply);
                return true;
            default:
                return false;
            }
        }

        private void routine(String signature, DataOutputStream reply) throws SQLException, IOException {
            try (PreparedStatement lookup = routines.prepareStatement("SELECT HANDLE FROM ROUTINES WHERE SIGNATURE = ?")) {
                lookup.setString(1, signature);
                try (ResultSet found = lookup.executeQuery()) {
                    if (!found.next())
                        throw new SQLException("Routine (" + signature + ") can not be resolved", "HY000", -674);
                    reply.writeShort(103); // SQ_FPROUTINE
                    reply.writeInt(found.getInt(1));
                }
            }
        }

        /** SQ_DESCRIBE: statement id, column count, input count, then each column's type, length and name. */
        private void describe(Statement statement, DataOutputStream reply) throws SQLException, IOException {
            ResultSetMetaData columns = statement.prepared.getMetaData();
            int count = columns == null ? 0 : columns.getColumnCount();
            ByteArrayOutputStream description = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(description);
            out.writeShort(8);
            out.writeInt(currentId);
            out.writeShort(count);
            out.writeShort(statement.inputs);
            for (int i = 1; i <= count; i++) {
                short type = type(columns.getColumnType(i));
                out.writeShort(type);
                out.writeInt(type == DECIMAL ? columns.getPrecision(i) << 8 | columns.getScale(i)
                        : type == DTIME ? (columns.getColumnType(i) == Types.TIME ? PREC_TIME : PREC_TS) : columns.getPrecision(i));
                padded(out, columns.getColumnLabel(i).getBytes(StandardCharsets.ISO_8859_1), true);
            }
            description.writeTo(reply);
        }

        private void fetch(int mode, int row, DataOutputStream reply) throws SQLException, IOException {
            Statement statement = cursors.peek();
            if (statement == null)
                throw new SQLException("The cursor is not open", "HY000", -404);
            ResultSet cursor = statement.cursor;
            boolean found = mode == 6 ? cursor.absolute(row) : mode == 4 ? cursor.last() : cursor.relative(-row);
            if (found) {
                ResultSetMetaData columns = cursor.getMetaData();
                ByteArrayOutputStream tuple = new ByteArrayOutputStream();
                DataOutputStream values = new DataOutputStream(tuple);
                for (int i = 1; i <= columns.getColumnCount(); i++) {
                    short type = type(columns.getColumnType(i));
                    Object value = type == BYTES ? cursor.getBytes(i) : type == DECIMAL ? cursor.getBigDecimal(i)
                            : type == CHAR || type >= TEXT && type <= NVCHAR ? cursor.getString(i) : cursor.getObject(i);
                    values.writeShort(value == null ? -1 : 0);
                    if (value != null)
                        writeValue(values, type, value);
                }
                reply.writeShort(14); // SQ_TUPLE
                padded(reply, tuple.toByteArray(), false);
            }
            done(reply, found ? 1 : 0, found ? cursor.getRow() : 0);
        }
    }

    /** The Informix type a column of the JDBC type is sent as. */
    static short type(int jdbcType) {
        switch (jdbcType) {
        case Types.CHAR: return CHAR;
        case Types.NCHAR: return NCHAR;
        case Types.NVARCHAR: return NVCHAR;
        case Types.LONGVARCHAR: case Types.CLOB: return TEXT;
        case Types.TINYINT: case Types.SMALLINT: return SMINT;
        case Types.INTEGER: return INT;
        case Types.BIGINT: return INT8;
        case Types.FLOAT: case Types.DOUBLE: return FLOAT;
        case Types.REAL: return SMFLOAT;
        case Types.NUMERIC: case Types.DECIMAL: return DECIMAL;
        case Types.DATE: return DATE;
        case Types.TIME: case Types.TIMESTAMP: return DTIME;
        case Types.BOOLEAN: return BOOL;
        case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB: return BYTES;
        default: return VCHAR;
        }
    }

    static int errorCode(String sqlState) {
        switch (String.valueOf(sqlState)) {
        case "42S02": case "42S04": return -206; // table not found
        case "42S22": return -217; // column not found
        case "23505": return -268; // unique constraint
        case "23502": return -391; // null into a not-null column
        default: return -201; // syntax and the rest
        }
    }

    static Object readValue(DataInputStream in, short type) throws IOException {
        switch (type) {
        case NULL: return null;
        case SMINT: return in.readShort();
        case INT: return in.readInt();
        case INT8: return in.readLong();
        case FLOAT: return in.readDouble();
        case SMFLOAT: return in.readFloat();
        case BOOL: return in.readShort() != 0;
        case DATE: return java.sql.Date.valueOf(DAY_ZERO.plusDays(in.readInt()));
        case BYTES: return paddedBytes(in, in.readInt());
        case DECIMAL: return new BigDecimal(paddedString(in));
        case DTIME:
            String text = paddedString(in);
            return text.indexOf('-') < 0 ? Time.valueOf(text) : Timestamp.valueOf(text);
        default: return paddedString(in);
        }
    }

    static void writeValue(DataOutputStream out, short type, Object value) throws IOException {
        switch (type) {
        case SMINT: out.writeShort(((Number) value).shortValue()); break;
        case INT: out.writeInt(((Number) value).intValue()); break;
        case INT8: out.writeLong(((Number) value).longValue()); break;
        case FLOAT: out.writeDouble(((Number) value).doubleValue()); break;
        case SMFLOAT: out.writeFloat(((Number) value).floatValue()); break;
        case BOOL: out.writeShort((Boolean) value ? 1 : 0); break;
        case DATE: out.writeInt((int) ChronoUnit.DAYS.between(DAY_ZERO, ((java.sql.Date) value).toLocalDate())); break;
        case BYTES: padded(out, (byte[]) value, false); break;
        case DECIMAL: padded(out, ((BigDecimal) value).toPlainString().getBytes(StandardCharsets.ISO_8859_1), true); break;
        default: padded(out, value.toString().getBytes(StandardCharsets.ISO_8859_1), true); break;
        }
    }
}
