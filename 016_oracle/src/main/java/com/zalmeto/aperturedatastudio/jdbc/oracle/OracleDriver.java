package com.zalmeto.aperturedatastudio.jdbc.oracle;

import com.zalmeto.aperturedatastudio.jdbc.oracle.base.BaseDriver;
import com.zalmeto.aperturedatastudio.jdbc.oracle.base.BaseExceptions;
import com.zalmeto.aperturedatastudio.jdbc.oracle.net8.Net8Connection;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The start: takes jdbc:zalmeto:oracle://host:port;ServiceName=name, connects over TNS
 * (CONNECT, then ACCEPT) and sets up the session. The part holds no login or execute/fetch
 * formats, so the Connection it returns can only be closed or unwrapped to its
 * OracleImplConnection.
 */
public class OracleDriver extends BaseDriver {
    static final String PREFIX = "jdbc:zalmeto:oracle://";
    static final int BAD_PORT = 1024;

    static {
        try {
            DriverManager.registerDriver(new OracleDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public OracleDriver() {
        super("oracle", "SELECT 1 FROM DUAL");
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url))
            return null;
        Properties props = new Properties();
        props.putAll(info);
        String[] parts = url.substring(PREFIX.length()).split(";");
        for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            if (eq > 0)
                props.setProperty(parts[i].substring(0, eq).trim(), parts[i].substring(eq + 1).trim());
        }
        int colon = parts[0].lastIndexOf(':');
        String host = colon < 0 ? parts[0] : parts[0].substring(0, colon);
        BaseExceptions exceptions = new BaseExceptions(new OracleLocalMessages());
        int port;
        try {
            port = colon < 0 ? 1521 : Integer.parseInt(parts[0].substring(colon + 1));
        } catch (NumberFormatException e) {
            throw exceptions.createException(BAD_PORT, new String[] { parts[0].substring(colon + 1) }, "08001", 0);
        }
        String service = props.getProperty("ServiceName", "");
        String descriptor = "(DESCRIPTION=(CONNECT_DATA=(SERVICE_NAME=" + service + "))(ADDRESS=(PROTOCOL=TCP)(HOST="
                + host + ")(PORT=" + port + ")))";

        Net8Connection net8 = new Net8Connection(exceptions);
        net8.open(host, port, descriptor);
        OracleImplConnection impl = new OracleImplConnection(net8, exceptions);
        boolean[] closed = { false };
        Connection c = (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
                new Class<?>[] { Connection.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "close":
                        if (!closed[0]) {
                            closed[0] = true;
                            impl.close();
                        }
                        return null;
                    case "isClosed":
                        return closed[0];
                    case "isWrapperFor":
                        return ((Class<?>) args[0]).isInstance(impl);
                    case "unwrap":
                        if (((Class<?>) args[0]).isInstance(impl))
                            return impl;
                        throw new SQLException("not a wrapper for " + args[0]);
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    case "equals":
                        return proxy == args[0];
                    case "toString":
                        return "OracleConnection[" + host + ":" + port + "/" + service + "]";
                    default:
                        throw new SQLFeatureNotSupportedException(method.getName()
                                + " needs the login and execute/fetch formats, which this part does not hold");
                    }
                });
        impl.connection = c;
        return c;
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        DriverPropertyInfo service = new DriverPropertyInfo("ServiceName", info.getProperty("ServiceName"));
        service.description = "The service name of the database";
        return new DriverPropertyInfo[] { service };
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
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("no java.util.logging logger");
    }

    /** Connects to the URL given and reports the session. */
    public static void main(String[] args) throws SQLException {
        if (args.length != 1) {
            System.err.println("usage: OracleDriver jdbc:zalmeto:oracle://host:port;ServiceName=name");
            return;
        }
        try (Connection c = DriverManager.getConnection(args[0])) {
            System.out.println("connected: " + c);
        }
    }
}
