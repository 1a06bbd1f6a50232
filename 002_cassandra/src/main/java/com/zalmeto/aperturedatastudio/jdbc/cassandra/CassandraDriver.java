package com.zalmeto.aperturedatastudio.jdbc.cassandra;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.CassandraAdapter;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.CassandraSession;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.DriverException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * JDBC entry point: jdbc:cassandra://host[:port][;option=value]... opens a session of the
 * Cassandra adapter. The user and password properties become the userid and password options.
 * The returned Connection opens and closes the session and unwraps to it; the JDBC statement
 * layer is not part of this driver.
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
