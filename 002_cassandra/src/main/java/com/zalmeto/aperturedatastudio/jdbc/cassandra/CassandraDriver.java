package com.zalmeto.aperturedatastudio.jdbc.cassandra;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.CassandraAdapter;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.CassandraColumn;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.CassandraSession;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.CassandraTable;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.Codec;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.ResultCursor;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.TypeDescriptor;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary2.BinaryV2Session;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.metadata.ReferenceMetadata;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.query.QueryParameter;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.query.TableRef;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.DriverException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.logging.Logger;

/**
 * JDBC entry point: jdbc:cassandra://host[:port][;option=value]... opens a session of the
 * Cassandra adapter. The user and password properties become the userid and password options.
 * The returned Connection opens and closes the session and unwraps to it. Its statements pass CQL
 * to the node as written; its metadata lists the tables and columns of the node's schema tables.
 */
public class CassandraDriver implements Driver {
    static final String PREFIX = "jdbc:cassandra://";

    /** CQL type names by native protocol type id, 0x01 to 0x15. */
    private static final String[] TYPE_IDS = {null, "ascii", "bigint", "blob", "boolean", "counter", "decimal",
            "double", "float", "int", "text", "timestamp", "uuid", "varchar", "varint", "timeuuid", "inet", "date",
            "time", "smallint", "tinyint", "duration"};

    static {
        try {
            DriverManager.registerDriver(new CassandraDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url))
            return null;
        String rest = url.substring(PREFIX.length());
        int semi = rest.indexOf(';');
        String hostPort = semi < 0 ? rest : rest.substring(0, semi);
        StringBuilder options = new StringBuilder();
        int colon = hostPort.lastIndexOf(':');
        options.append("servername=").append(colon < 0 ? hostPort : hostPort.substring(0, colon)).append(';');
        if (colon >= 0)
            options.append("portnumber=").append(hostPort.substring(colon + 1)).append(';');
        if (info != null && info.getProperty("user") != null)
            options.append("userid='").append(info.getProperty("user")).append("';");
        if (info != null && info.getProperty("password") != null)
            options.append("password='").append(info.getProperty("password")).append("';");
        if (semi >= 0)
            options.append(rest.substring(semi + 1));
        try {
            CassandraAdapter adapter = new CassandraAdapter("cassandra");
            CassandraSession session = (CassandraSession) adapter.createSession(null,
                    adapter.getConnection(options.toString()), null);
            return open(session);
        } catch (DriverException e) {
            throw new SQLException(e.getMessage(), e.getSqlState(), e.getErrorCode(), e);
        }
    }

    private static Connection open(CassandraSession session) {
        boolean[] closed = {false};
        InvocationHandler handler = (proxy, method, args) -> {
            switch (method.getName()) {
                case "close":
                    if (!closed[0])
                        session.close();
                    closed[0] = true;
                    return null;
                case "isClosed":
                    return closed[0];
                case "createStatement":
                    if (args == null)
                        return statement(session);
                    throw new SQLFeatureNotSupportedException(method.getName());
                case "getMetaData":
                    return proxy(DatabaseMetaData.class, (p, m, a) -> {
                        if (m.getName().equals("getTables"))
                            return tables(session, a);
                        if (m.getName().equals("getColumns"))
                            return columns(session, a);
                        throw new SQLFeatureNotSupportedException(m.getName());
                    });
                case "isWrapperFor":
                    return ((Class<?>) args[0]).isInstance(session);
                case "unwrap":
                    if (((Class<?>) args[0]).isInstance(session))
                        return session;
                    throw new SQLException("Not a wrapper for " + args[0]);
                case "toString":
                    return "CassandraConnection[" + String.join(" ", session.getServerVersions()) + "]";
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                default:
                    throw new SQLFeatureNotSupportedException(method.getName());
            }
        };
        return (Connection) Proxy.newProxyInstance(CassandraDriver.class.getClassLoader(),
                new Class<?>[] {Connection.class}, handler);
    }

    /** A proxy whose adapter errors reach the caller as SQLExceptions. */
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(CassandraDriver.class.getClassLoader(), new Class<?>[] {type},
                (p, m, a) -> {
                    try {
                        return handler.invoke(p, m, a);
                    } catch (DriverException e) {
                        throw new SQLException(e.getMessage(), e.getSqlState(), e.getErrorCode(), e);
                    }
                }));
    }

    /** executeQuery reads with the read consistency, page by page; executeUpdate writes with the write consistency. */
    private static Statement statement(CassandraSession session) {
        return proxy(Statement.class, (p, m, a) -> {
            switch (m.getName()) {
                case "executeQuery":
                    return query(session, (String) a[0]);
                case "executeUpdate":
                    int count = session.getProtocol().executeQuery((String) a[0], false);
                    session.getProtocol().begin();
                    return count;
                case "close":
                    return null;
                default:
                    throw new SQLFeatureNotSupportedException(m.getName());
            }
        });
    }

    /**
     * Runs CQL as given and reads its rows through a ResultCursor; the columns come from the metadata
     * of the rows result.
     */
    private static ResultSet query(CassandraSession session, String cql) throws SQLException {
        BinaryV2Session protocol = (BinaryV2Session) session.getProtocol();
        protocol.resultNames = null;
        int count = protocol.executeUpdate(cql, false);
        String[] names = protocol.resultNames;
        if (names == null) {
            protocol.begin();
            throw new SQLException("The statement returned no rows with metadata: " + cql);
        }
        CassandraTable table = new CassandraTable(null, "result", null);
        CassandraColumn[] columns = new CassandraColumn[names.length];
        for (int i = 0; i < names.length; i++) {
            int id = protocol.resultTypes[i];
            String type = id < TYPE_IDS.length ? TYPE_IDS[id] : null;
            Codec codec = type == null ? null : session.getTypes().lookup(type);
            if (codec == null) {
                protocol.begin();
                throw new SQLFeatureNotSupportedException("Column " + names[i] + " has type id " + id);
            }
            columns[i] = new CassandraColumn(table, names[i], type, 0, codec, null);
        }
        ResultCursor cursor = new ResultCursor(session, protocol, new QueryParameter() {
            public String getName() { return cql; }
            public TableRef getSource() { return null; }
            public String[] getColumnNames() { return names; }
            public ReferenceMetadata[] getColumns() { return columns; }
            public int getGroupCount() { return 0; }
            public int getChildCount() { return 0; }
            public QueryParameter getChild(int index) { return null; }
            public Object getHeader() { return null; }
            public boolean isInternal() { return false; }
        }, false);
        cursor.reset(count, 0);
        return resultSet(names, () -> cursor.next() ? cursor.getRow() : null, cursor::close);
    }

    /** A ResultSet over rows, which returns null after the last row. */
    private static ResultSet resultSet(String[] names, Callable<Object[]> rows, Runnable close) {
        Object[][] row = {null};
        boolean[] state = {false, false}; // closed, wasNull
        return proxy(ResultSet.class, (p, m, a) -> {
            String name = m.getName();
            if (name.equals("next"))
                return !state[0] && (row[0] = rows.call()) != null;
            if (name.equals("close")) {
                if (!state[0])
                    close.run();
                state[0] = true;
                row[0] = null;
                return null;
            }
            if (name.equals("wasNull"))
                return state[1];
            if (name.matches("get(Object|String|Int|Long)") && a.length == 1 && row[0] != null) {
                int i = a[0] instanceof Integer ? (Integer) a[0] - 1 : -1;
                for (int j = 0; a[0] instanceof String && j < names.length && i < 0; j++)
                    i = names[j].equalsIgnoreCase((String) a[0]) ? j : -1;
                if (i < 0 || i >= names.length)
                    throw new SQLException("No column " + a[0]);
                Object v = row[0][i];
                state[1] = v == null;
                if (name.equals("getObject"))
                    return v;
                if (name.equals("getString"))
                    return v == null ? null : v.toString();
                if (name.equals("getInt"))
                    return v == null ? 0 : ((Number) v).intValue();
                return v == null ? 0L : ((Number) v).longValue();
            }
            throw new SQLFeatureNotSupportedException(name);
        });
    }

    private static ResultSet list(String[] names, List<Object[]> rows) {
        Iterator<Object[]> it = rows.iterator();
        return resultSet(names, () -> it.hasNext() ? it.next() : null, () -> { });
    }

    /** A LIKE pattern (% and _) as a match; a null pattern matches everything. */
    private static boolean like(String value, Object pattern) {
        return pattern == null || value.matches(((String) pattern).replaceAll("[^%_]+", "\\\\Q$0\\\\E")
                .replace("%", ".*").replace("_", "."));
    }

    /** getTables(catalog, schemaPattern, tableNamePattern, types) over system_schema.tables. */
    private static ResultSet tables(CassandraSession session, Object[] a) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        if (a[3] == null || Arrays.asList((String[]) a[3]).contains("TABLE"))
            try (ResultSet rs = query(session, "select keyspace_name, table_name from system_schema.tables")) {
                while (rs.next())
                    if (like(rs.getString(1), a[1]) && like(rs.getString(2), a[2]))
                        rows.add(new Object[] {null, rs.getString(1), rs.getString(2), "TABLE", null});
            }
        return list(new String[] {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS"}, rows);
    }

    /**
     * getColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern) over system_schema.columns,
     * the SQL types from the session's TypeDescriptors; key columns are not nullable.
     */
    private static ResultSet columns(CassandraSession session, Object[] a) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        try (ResultSet rs = query(session,
                "select keyspace_name, table_name, column_name, kind, type from system_schema.columns")) {
            while (rs.next()) {
                if (!like(rs.getString(1), a[1]) || !like(rs.getString(2), a[2]) || !like(rs.getString(3), a[3]))
                    continue;
                String type = rs.getString(5);
                TypeDescriptor d = session.getTypes().getType(type.replaceFirst("^frozen<", "").replaceFirst("<.*", ""));
                rows.add(new Object[] {null, rs.getString(1), rs.getString(2), rs.getString(3),
                        d == null ? Types.OTHER : d.getJdbcType(), type, d == null ? null : d.getSize(), null,
                        d == null ? null : d.getMaximumScale(), null, rs.getString(4).equals("regular")
                        ? DatabaseMetaData.columnNullable : DatabaseMetaData.columnNoNulls});
            }
        }
        return list(new String[] {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME",
                "COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS", "NUM_PREC_RADIX", "NULLABLE"}, rows);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() {
        return Logger.getLogger("com.zalmeto.aperturedatastudio.cassandracloud");
    }

    /**
     * Connects to the URL given as the first argument and prints the node's release and CQL
     * versions, e.g. jdbc:cassandra://localhost:9042;authenticationmethod=none
     */
    public static void main(String[] args) throws SQLException {
        Properties info = new Properties();
        if (args.length > 2) {
            info.setProperty("user", args[1]);
            info.setProperty("password", args[2]);
        }
        try (Connection c = DriverManager.getConnection(args[0], info)) {
            String[] versions = c.unwrap(CassandraSession.class).getServerVersions();
            System.out.println("release_version=" + versions[0] + " cql_version=" + versions[1]
                    + " build=" + CassandraAdapter.BUILD_ID);
        }
    }
}
