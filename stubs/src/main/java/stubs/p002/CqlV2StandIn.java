/*
 * Stand-in for a Cassandra node speaking native protocol v2, which today's nodes refuse; used by
 * part 002 for its v2 path. It answers requests of other versions with a protocol error in a v2
 * frame, STARTUP with READY or, given a user, AUTHENTICATE for PasswordAuthenticator, and QUERY by
 * running the CQL on an embedded H2 database, a keyspace being a schema: CREATE KEYSPACE/TABLE,
 * USE, INSERT (an upsert), UPDATE, DELETE and SELECT with ALLOW FILTERING dropped.
 * system.local and system_schema.columns are read from H2. Of the QUERY flags it honours skip
 * metadata (0x02), page size (0x04) and paging state (0x08).
 *
 *   java -cp stubs/target/classes:<h2.jar> stubs.p002.CqlV2StandIn [port [user password]]
 */
package stubs.p002;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.UUID;

public final class CqlV2StandIn implements AutoCloseable {
    private final ServerSocket server;
    private final String user;
    private final String password;
    private final String database = "jdbc:h2:mem:p002v2-" + UUID.randomUUID() + ";DATABASE_TO_LOWER=TRUE;NON_KEYWORDS=KEY,VALUE;DB_CLOSE_DELAY=-1";

    public CqlV2StandIn(int port, String user, String password) throws IOException, SQLException {
        this.user = user;
        this.password = password;
        try (Connection c = DriverManager.getConnection(database); Statement s = c.createStatement()) {
            s.execute("create schema system");
            s.execute("create table system.local (key varchar primary key, release_version varchar, cql_version varchar)");
            s.execute("insert into system.local values ('local', '2.0-standin', '3.0.0')");
            s.execute("create schema system_schema");
            s.execute("create view system_schema.columns as select c.table_schema keyspace_name, c.table_name,"
                    + " c.column_name, case when k.ordinal_position = 1 then 'partition_key' when k.ordinal_position > 1"
                    + " then 'clustering' else 'regular' end kind, case when k.ordinal_position is null then -1"
                    + " when k.ordinal_position = 1 then 0 else k.ordinal_position - 2 end position,"
                    + " case upper(c.data_type) when 'INTEGER' then 'int' when 'BIGINT' then 'bigint' when 'BOOLEAN' then 'boolean'"
                    + " when 'DOUBLE PRECISION' then 'double' when 'REAL' then 'float' when 'NUMERIC' then 'decimal' when 'DECFLOAT' then 'decimal'"
                    + " when 'TIMESTAMP' then 'timestamp' when 'BINARY VARYING' then 'blob' when 'UUID' then 'uuid'"
                    + " else 'text' end type from information_schema.columns c left join information_schema.table_constraints t"
                    + " on t.table_schema = c.table_schema and t.table_name = c.table_name and t.constraint_type = 'PRIMARY KEY'"
                    + " left join information_schema.key_column_usage k on k.constraint_name = t.constraint_name"
                    + " and k.table_schema = c.table_schema and k.column_name = c.column_name"
                    + " where lower(c.table_schema) <> 'information_schema'");
        }
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread t = new Thread(() -> serve(socket));
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void serve(Socket socket) {
        try (socket; Connection db = DriverManager.getConnection(database)) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            while (true) {
                int version = in.readUnsignedByte() & 0x7f;
                in.readByte();
                int stream = version >= 3 ? in.readShort() : in.readByte();
                int opcode = in.readUnsignedByte();
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                DataOutputStream r = new DataOutputStream(reply);
                int op;
                if (version != 2) {
                    op = error(r, 0x000A, "Invalid or unsupported protocol version (" + version + "); supported versions are (2/v2)");
                } else if (opcode == 1) {
                    op = user == null ? 2 : 3;
                    if (user != null)
                        string(r, "org.apache.cassandra.auth.PasswordAuthenticator");
                } else if (opcode == 15) {
                    ByteBuffer b = ByteBuffer.wrap(body);
                    byte[] token = new byte[b.getInt()];
                    b.get(token);
                    if (new String(token, StandardCharsets.UTF_8).equals("\0" + user + "\0" + password)) {
                        op = 16;
                        r.writeInt(-1);
                    } else
                        op = error(r, 0x0100, "Provided username and/or password are incorrect");
                } else if (opcode == 7) {
                    op = query(db, ByteBuffer.wrap(body), r);
                } else
                    op = error(r, 0x000A, "Unsupported opcode " + opcode);
                out.writeByte(0x82);
                out.writeByte(0);
                out.writeByte(stream);
                out.writeByte(op);
                out.writeInt(reply.size());
                reply.writeTo(out);
                out.flush();
                if (version != 2)
                    return;
            }
        } catch (EOFException e) {
            // the client closed the connection
        } catch (IOException | SQLException e) {
            // the connection is gone
        }
    }

    private static int error(DataOutputStream r, int code, String message) throws IOException {
        r.writeInt(code);
        string(r, message);
        return 0;
    }

    private static void string(DataOutputStream r, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        r.writeShort(b.length);
        r.write(b);
    }

    private static void bytes(DataOutputStream r, byte[] b) throws IOException {
        if (b == null)
            r.writeInt(-1);
        else {
            r.writeInt(b.length);
            r.write(b);
        }
    }

    /** Runs a QUERY: [long string] query, [short] consistency, [byte] flags, then what the flags say. */
    private static int query(Connection db, ByteBuffer b, DataOutputStream r) throws IOException {
        byte[] q = new byte[b.getInt()];
        b.get(q);
        String cql = new String(q, StandardCharsets.UTF_8).trim();
        b.getShort();
        int flags = b.get();
        int pageSize = (flags & 0x04) != 0 ? b.getInt() : Integer.MAX_VALUE;
        int offset = 0;
        if ((flags & 0x08) != 0) {
            b.getInt();
            offset = b.getInt();
        }
        String lower = cql.toLowerCase();
        try (Statement s = db.createStatement()) {
            if (lower.startsWith("create keyspace")) {
                s.execute("create schema " + (lower.contains(" if not exists ") ? "if not exists " : "")
                        + cql.replaceFirst("(?is)create keyspace\\s+(if not exists\\s+)?(\\S+).*", "$2"));
                return schemaChange(r);
            }
            if (lower.startsWith("create table")) {
                s.execute(cql.replaceAll("\\(\\(([^)]*)\\)", "($1").replaceAll("(?i)\\b(text|ascii)\\b", "varchar")
                        .replaceAll("(?i)\\bblob\\b", "varbinary").replaceAll("(?i)\\bdouble\\b", "double precision")
                        .replaceAll("(?i)\\bfloat\\b", "real").replaceAll("(?i)\\btimeuuid\\b", "uuid")
                        .replaceAll("(?i)\\bvarint\\b", "numeric").replaceAll("(?i)\\bdecimal\\b", "decfloat"));
                return schemaChange(r);
            }
            if (lower.startsWith("drop") || lower.startsWith("alter")) {
                s.execute(cql);
                return schemaChange(r);
            }
            if (lower.startsWith("use ")) {
                String keyspace = cql.substring(4).trim();
                s.execute("set schema " + keyspace);
                r.writeInt(3);
                string(r, keyspace.replace("\"", ""));
                return 8;
            }
            if (!lower.startsWith("select")) {
                s.executeUpdate(lower.startsWith("insert") ? "merge" + cql.substring(6) : cql);
                r.writeInt(1);
                return 8;
            }
            ResultSet rs = s.executeQuery(cql.replaceAll("(?i)\\s+allow\\s+filtering\\s*$", ""));
            ResultSetMetaData md = rs.getMetaData();
            int n = md.getColumnCount();
            ByteArrayOutputStream rows = new ByteArrayOutputStream();
            DataOutputStream w = new DataOutputStream(rows);
            int count = 0;
            boolean more = false;
            for (int skip = 0; skip < offset && rs.next(); skip++)
                ;
            while (rs.next()) {
                if (count == pageSize) {
                    more = true;
                    break;
                }
                count++;
                for (int i = 1; i <= n; i++)
                    bytes(w, value(rs, i, md.getColumnType(i)));
            }
            r.writeInt(2);
            boolean skipMetadata = (flags & 0x02) != 0;
            r.writeInt((skipMetadata ? 0x0004 : 0x0001) | (more ? 0x0002 : 0));
            r.writeInt(n);
            if (more) {
                r.writeInt(4);
                r.writeInt(offset + count);
            }
            if (!skipMetadata) {
                string(r, md.getSchemaName(1));
                string(r, md.getTableName(1));
                for (int i = 1; i <= n; i++) {
                    string(r, md.getColumnLabel(i).toLowerCase());
                    r.writeShort(typeId(md.getColumnType(i)));
                }
            }
            r.writeInt(count);
            rows.writeTo(r);
            return 8;
        } catch (SQLException e) {
            return error(r, e.getErrorCode() == 42001 || e.getSQLState().startsWith("42") ? 0x2000 : 0x2200, e.getMessage());
        }
    }

    private static int schemaChange(DataOutputStream r) throws IOException {
        r.writeInt(5);
        string(r, "CREATED");
        string(r, "");
        string(r, "");
        return 8;
    }

    private static int typeId(int type) {
        switch (type) {
            case Types.INTEGER: return 0x0009;
            case Types.BIGINT: return 0x0002;
            case Types.BOOLEAN: return 0x0004;
            case Types.DOUBLE: return 0x0007;
            case Types.REAL: return 0x0008;
            case Types.NUMERIC: case Types.DECIMAL: return 0x0006;
            case Types.TIMESTAMP: return 0x000B;
            case Types.VARBINARY: case Types.BINARY: return 0x0003;
            case Types.OTHER: return 0x000C;
            default: return 0x000D;
        }
    }

    /** A value in the protocol's serialization of its type. */
    private static byte[] value(ResultSet rs, int i, int type) throws SQLException {
        if (rs.getObject(i) == null)
            return null;
        ByteBuffer b;
        switch (typeId(type)) {
            case 0x0009: return ByteBuffer.allocate(4).putInt(rs.getInt(i)).array();
            case 0x0002: return ByteBuffer.allocate(8).putLong(rs.getLong(i)).array();
            case 0x0004: return new byte[] {(byte) (rs.getBoolean(i) ? 1 : 0)};
            case 0x0007: return ByteBuffer.allocate(8).putDouble(rs.getDouble(i)).array();
            case 0x0008: return ByteBuffer.allocate(4).putFloat(rs.getFloat(i)).array();
            case 0x000B: return ByteBuffer.allocate(8).putLong(rs.getTimestamp(i).getTime()).array();
            case 0x0003: return rs.getBytes(i);
            case 0x000C:
                UUID u = (UUID) rs.getObject(i);
                return ByteBuffer.allocate(16).putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits()).array();
            case 0x0006:
                BigDecimal d = new BigDecimal(rs.getBigDecimal(i).toPlainString());
                byte[] unscaled = d.unscaledValue().toByteArray();
                b = ByteBuffer.allocate(4 + unscaled.length).putInt(d.scale()).put(unscaled);
                return b.array();
            default: return rs.getString(i).getBytes(StandardCharsets.UTF_8);
        }
    }

    public static void main(String[] args) throws Exception {
        CqlV2StandIn standIn = new CqlV2StandIn(args.length > 0 ? Integer.parseInt(args[0]) : 9042,
                args.length > 2 ? args[1] : null, args.length > 2 ? args[2] : null);
        System.out.println("CQL v2 stand-in on 127.0.0.1:" + standIn.getPort());
        Thread.currentThread().join();
    }
}
