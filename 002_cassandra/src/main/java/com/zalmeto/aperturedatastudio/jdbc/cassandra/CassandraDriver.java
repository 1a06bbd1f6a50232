package com.zalmeto.aperturedatastudio.jdbc.cassandra;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.CassandraAdapter;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.CassandraSchemaSettings;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.CassandraSession;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.DriverException;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.SqlDatabase;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.SqlNode;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.SqlParser;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.JDBCType;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * JDBC entry point: jdbc:cassandra://host[:port][;option=value]... opens a session of the
 * Cassandra adapter under the SQL layer. The user and password properties become the userid and
 * password options, the other properties getPropertyInfo names the options of their names, and
 * schemaformat goes to the schema settings; an option in the URL wins over a property. Statements
 * run SQL through the layer, or CQL as written inside {native ...}; the metadata lists the schema
 * map.
 */
public class CassandraDriver implements Driver {
    static final String PREFIX = "jdbc:cassandra://";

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
        StringBuilder schemaOptions = new StringBuilder();
        int colon = hostPort.lastIndexOf(':');
        options.append("servername=").append(colon < 0 ? hostPort : hostPort.substring(0, colon)).append(';');
        if (colon >= 0)
            options.append("portnumber=").append(hostPort.substring(colon + 1)).append(';');
        if (info != null && info.getProperty("user") != null)
            options.append("userid='").append(info.getProperty("user")).append("';");
        if (info != null && info.getProperty("password") != null)
            options.append("password='").append(info.getProperty("password")).append("';");
        for (DriverPropertyInfo property : getPropertyInfo(url, info))
            if (property.value != null && !property.name.matches("user|password"))
                (property.name.equals(CassandraSchemaSettings.SCHEMA_FORMAT_PROPERTY) ? schemaOptions : options)
                        .append(property.name).append("='").append(property.value).append("';");
        for (String option : semi < 0 ? new String[0] : rest.substring(semi + 1).split(";(?=(?:[^']*'[^']*')*[^']*$)"))
            (option.trim().toLowerCase().startsWith(CassandraSchemaSettings.SCHEMA_FORMAT_PROPERTY + "=") ? schemaOptions : options)
                    .append(option).append(';');
        try {
            return open(new SqlDatabase(options.toString(), schemaOptions.toString()));
        } catch (DriverException e) {
            throw new SQLException(e.getMessage(), e.getSqlState(), e.getErrorCode(), e);
        }
    }

    private static Connection open(SqlDatabase db) {
        boolean[] closed = {false};
        InvocationHandler handler = (proxy, method, args) -> {
            switch (method.getName()) {
                case "close":
                    if (!closed[0])
                        db.close();
                    closed[0] = true;
                    return null;
                case "isClosed":
                    return closed[0];
                case "createStatement":
                    return statement((Connection) proxy, db, null);
                case "prepareStatement":
                    return statement((Connection) proxy, db, SqlParser.parse((String) args[0]));
                case "nativeSQL":
                    String cql = SqlParser.nativeCql((String) args[0]);
                    return cql == null ? args[0] : cql;
                case "getAutoCommit":
                    return true;
                case "getMetaData":
                    return metaData((Connection) proxy, db);
                case "isWrapperFor":
                    return ((Class<?>) args[0]).isInstance(db.getSession());
                case "unwrap":
                    if (((Class<?>) args[0]).isInstance(db.getSession()))
                        return db.getSession();
                    throw new SQLException("Not a wrapper for " + args[0]);
                case "toString":
                    return "CassandraConnection[" + String.join(" ", db.getSession().getServerVersions()) + "]";
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                default:
                    throw new SQLFeatureNotSupportedException(method.getName());
            }
        };
        return proxy(Connection.class, handler);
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

    private static DatabaseMetaData metaData(Connection connection, SqlDatabase db) {
        return proxy(DatabaseMetaData.class, (p, m, a) -> {
            switch (m.getName()) {
                case "getTables":
                    return a[3] == null || Arrays.asList((String[]) a[3]).contains("TABLE")
                            ? resultSet(db.getTables((String) a[1], (String) a[2])) : resultSet(db.getTables("", ""));
                case "getColumns":
                    return resultSet(db.getColumns((String) a[1], (String) a[2], (String) a[3]));
                case "getSchemas":
                    return resultSet(db.getSchemas());
                case "getPrimaryKeys":
                    return resultSet(db.getPrimaryKeys((String) a[1], (String) a[2]));
                case "getDatabaseProductName":
                    return CassandraAdapter.FULL_PRODUCT_NAME;
                case "getDatabaseProductVersion":
                    return db.getSession().getServerVersions()[0];
                case "getConnection":
                    return connection;
                default:
                    throw new SQLFeatureNotSupportedException(m.getName());
            }
        });
    }

    /**
     * A statement, or with a parsed statement a prepared one, whose parameters are set by number
     * with any setter (setNull sets null).
     */
    private static Statement statement(Connection connection, SqlDatabase db, SqlParser.Statement prepared) {
        Object[] params = new Object[prepared == null ? 0 : prepared.getParamCount()];
        SqlDatabase.Result[] last = {null};
        return proxy(PreparedStatement.class, (p, m, a) -> {
            String name = m.getName();
            if (name.matches("execute(Query|Update)?")) {
                last[0] = db.execute(a == null ? prepared : SqlParser.parse((String) a[0]), params);
                if (name.equals("executeQuery") && last[0].rows == null)
                    throw new SQLException("The statement returned no result set", "07000");
                if (name.equals("executeUpdate") && last[0].rows != null)
                    throw new SQLException("The statement returned a result set", "07000");
                return name.equals("execute") ? last[0].rows != null
                        : name.equals("executeUpdate") ? last[0].count : resultSet(last[0]);
            }
            if (prepared != null && name.startsWith("set") && a != null && a.length >= 2 && a[0] instanceof Integer) {
                params[(Integer) a[0] - 1] = name.equals("setNull") ? null : a[1];
                return null;
            }
            switch (name) {
                case "clearParameters":
                    Arrays.fill(params, null);
                    return null;
                case "getResultSet":
                    return last[0] == null || last[0].rows == null ? null : resultSet(last[0]);
                case "getUpdateCount":
                    return last[0] == null || last[0].rows != null ? -1 : last[0].count;
                case "getMoreResults":
                    last[0] = null;
                    return false;
                case "getConnection":
                    return connection;
                case "close":
                    return null;
                case "hashCode":
                    return System.identityHashCode(p);
                case "equals":
                    return p == a[0];
                case "toString":
                    return "CassandraStatement@" + Integer.toHexString(System.identityHashCode(p));
                default:
                    throw new SQLFeatureNotSupportedException(name);
            }
        });
    }

    /** A ResultSet over the rows of a result; values reach the caller as java.sql types. */
    private static ResultSet resultSet(SqlDatabase.Result result) {
        String[] names = result.names;
        int[] position = {-1};
        boolean[] state = {false, false}; // closed, wasNull
        ResultSetMetaData md = proxy(ResultSetMetaData.class, (p, m, a) -> {
            switch (m.getName()) {
                case "getColumnCount":
                    return names.length;
                case "getColumnName":
                case "getColumnLabel":
                    return names[(Integer) a[0] - 1];
                case "getColumnType":
                    return result.types[(Integer) a[0] - 1];
                case "getColumnTypeName":
                    return JDBCType.valueOf(result.types[(Integer) a[0] - 1]).getName();
                default:
                    throw new SQLFeatureNotSupportedException(m.getName());
            }
        });
        return proxy(ResultSet.class, (p, m, a) -> {
            String name = m.getName();
            switch (name) {
                case "next":
                    return !state[0] && ++position[0] < result.rows.size();
                case "close":
                    state[0] = true;
                    return null;
                case "isClosed":
                    return state[0];
                case "wasNull":
                    return state[1];
                case "getMetaData":
                    return md;
                case "findColumn":
                    return column(names, a[0]) + 1;
                case "hashCode":
                    return System.identityHashCode(p);
                case "equals":
                    return p == a[0];
                case "toString":
                    return "CassandraResultSet@" + Integer.toHexString(System.identityHashCode(p));
            }
            if (!name.matches("get(Object|String|Int|Long|Short|Byte|Double|Float|BigDecimal|Boolean|Date|Timestamp|Time|Bytes)")
                    || a == null || a.length != 1)
                throw new SQLFeatureNotSupportedException(name);
            if (state[0] || position[0] < 0 || position[0] >= result.rows.size())
                throw new SQLException("No current row");
            Object v = SqlNode.jdbc(result.rows.get(position[0])[column(names, a[0])]);
            state[1] = v == null;
            return value(name.substring(3), v);
        });
    }

    private static int column(String[] names, Object column) throws SQLException {
        if (column instanceof Integer && (Integer) column >= 1 && (Integer) column <= names.length)
            return (Integer) column - 1;
        for (int j = 0; column instanceof String && j < names.length; j++)
            if (names[j].equalsIgnoreCase((String) column))
                return j;
        throw new SQLException("No column " + column);
    }

    /** A value as the getter of the given type returns it. */
    private static Object value(String type, Object v) {
        boolean number = type.matches("Int|Long|Short|Byte|Double|Float");
        if (v == null)
            return number ? value(type, 0) : type.equals("Boolean") ? (Object) false : null;
        if (number || type.equals("BigDecimal")) {
            BigDecimal d = v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
            switch (type) {
                case "Int": return d.intValue();
                case "Long": return d.longValue();
                case "Short": return d.shortValue();
                case "Byte": return d.byteValue();
                case "Double": return d.doubleValue();
                case "Float": return d.floatValue();
                default: return d;
            }
        }
        switch (type) {
            case "String":
                return v instanceof byte[] ? "0x" + HexFormat.of().formatHex((byte[]) v) : v.toString();
            case "Boolean":
                return v instanceof Boolean ? v : Boolean.parseBoolean(v.toString());
            case "Date":
                return v instanceof java.util.Date ? new Date(((java.util.Date) v).getTime()) : Date.valueOf(v.toString());
            case "Timestamp":
                return v instanceof Timestamp ? v : v instanceof java.util.Date ? new Timestamp(((java.util.Date) v).getTime())
                        : Timestamp.valueOf(v.toString());
            case "Time":
                return v instanceof java.util.Date ? new Time(((java.util.Date) v).getTime()) : Time.valueOf(v.toString());
            default:
                return v;
        }
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        String[] names = {"user", "password", "keyspacename", "authenticationmethod", "readconsistency",
            "writeconsistency", "nativefetchsize", CassandraSchemaSettings.SCHEMA_FORMAT_PROPERTY};
        DriverPropertyInfo[] result = new DriverPropertyInfo[names.length];
        for (int i = 0; i < names.length; i++)
            result[i] = new DriverPropertyInfo(names[i], info == null ? null : info.getProperty(names[i]));
        result[7].choices = new String[] {CassandraSchemaSettings.NORMALIZE_ALL, CassandraSchemaSettings.NORMALIZE_NON_FROZEN,
            CassandraSchemaSettings.NORMALIZE_NONE};
        return result;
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
     * versions; then runs the SQL of the further arguments (statements ending with ';' at a line's
     * end) and prints their rows or update counts, e.g.
     * jdbc:cassandra://localhost:9042;userid=cassandra;password=cassandra "select * from ks.t"
     */
    public static void main(String[] args) throws SQLException {
        try (Connection c = DriverManager.getConnection(args[0], new Properties())) {
            String[] versions = c.unwrap(CassandraSession.class).getServerVersions();
            System.out.println("release_version=" + versions[0] + " cql_version=" + versions[1]
                    + " build=" + CassandraAdapter.BUILD_ID);
            for (int i = 1; i < args.length && args[i] != null; i++)
                for (String sql : args[i].split(";\\s*(\\n|$)")) {
                    if (sql.isBlank())
                        continue;
                    try (Statement s = c.createStatement()) {
                        if (!s.execute(sql)) {
                            System.out.println(s.getUpdateCount() + " row(s)");
                            continue;
                        }
                        ResultSet rs = s.getResultSet();
                        int n = rs.getMetaData().getColumnCount();
                        StringBuilder line = new StringBuilder();
                        for (int j = 1; j <= n; j++)
                            line.append(j > 1 ? " | " : "").append(rs.getMetaData().getColumnLabel(j));
                        System.out.println(line);
                        while (rs.next()) {
                            line.setLength(0);
                            for (int j = 1; j <= n; j++)
                                line.append(j > 1 ? " | " : "").append(rs.getString(j));
                            System.out.println(line);
                        }
                    }
                }
        }
    }
}
