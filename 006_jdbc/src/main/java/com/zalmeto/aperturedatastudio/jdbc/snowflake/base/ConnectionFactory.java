package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Locale;

/**
 * Finds the classes of an adapter by name: for adapter Foo, the connection class
 * com.zalmeto.aperturedatastudio.jdbc.foo.FooImplConnection and the URL parser FooURLParser
 * (without one, a parser of "jdbc:<prefix>:<adapter>:[//server][;name=value]..." URLs).
 */
public final class ConnectionFactory {
    private ConnectionFactory() {
    }

    static String className(String adapter, String suffix) {
        return "com.zalmeto.aperturedatastudio.jdbc." + adapter.toLowerCase(Locale.ROOT) + '.' + adapter + suffix;
    }

    /**
     * The simple class name in a (class or object) name, up to the suffix: Foo for
     * "a.b.FooDriver" or "a.b.FooDriver@1f" with suffix Driver; the simple name when the suffix
     * is not there.
     */
    public static String stripSuffix(String name, String suffix) {
        int start = name.lastIndexOf('.') + 1;
        int end = name.lastIndexOf(suffix);
        return end >= start ? name.substring(start, end) : name.substring(start);
    }

    /** As stripSuffix (the name the portal's schema handler calls it by). */
    public static String removeSuffix(String name, String suffix) {
        return stripSuffix(name, suffix);
    }

    /** A new connection object of the adapter; null when the adapter has no such class. */
    public static Object createConnection(String adapter) {
        try {
            return Class.forName(className(adapter, "ImplConnection")).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }
    }

    /** The adapter's URL parser, or the general one. */
    public static BaseURLParser createParser(String adapter) {
        try {
            return (BaseURLParser) Class.forName(className(adapter, "URLParser")).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError | ClassCastException e) {
            return ConnectionFactory::parseUrl;
        }
    }

    /**
     * Reads "jdbc:<prefix>:<driverCode>:[//server][;name=value]...": the server into SERVERNAME and
     * each option under its upper-cased name (the password as characters). Refuses a URL of another
     * driver.
     */
    static boolean parseUrl(String driverCode, String url, BaseConnectionProperties props) {
        String marker = ':' + driverCode.toLowerCase(Locale.ROOT) + ':';
        int at = url == null ? -1 : url.toLowerCase(Locale.ROOT).indexOf(marker);
        if (url == null || !url.startsWith("jdbc:") || at < 0) {
            return false;
        }
        String rest = url.substring(at + marker.length());
        int semicolon = rest.indexOf(';');
        String server = semicolon < 0 ? rest : rest.substring(0, semicolon);
        if (server.startsWith("//") && server.length() > 2) {
            props.setProperty("SERVERNAME", server.substring(2));
        }
        if (semicolon >= 0) {
            for (String pair : rest.substring(semicolon + 1).split(";")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    String name = pair.substring(0, eq).trim().toUpperCase(Locale.ROOT);
                    String value = pair.substring(eq + 1).trim();
                    if (name.equals("PASSWORD")) {
                        props.setPassword(value.toCharArray());
                    } else {
                        props.setProperty(name, value);
                    }
                }
            }
        }
        return true;
    }

    /** Gives the metadata of a connection for a context. */
    public interface MetaDataProvider {
        DatabaseMetaData getMetaData(BaseConnection connection, ConnectionContext context) throws SQLException;
    }

    /** The provider used for driver metadata; by default the connection's own metadata. */
    public static MetaDataProvider metaDataProvider = new MetaDataProvider() {
        @Override
        public DatabaseMetaData getMetaData(BaseConnection connection, ConnectionContext context) throws SQLException {
            return connection.getMetaData();
        }
    };

    /**
     * A JDBC connection over a new connection object of the adapter, not opened: its metadata
     * answers what needs no session (the driver's name and version). Fails for an adapter without
     * a connection class.
     */
    public static BaseConnection openConnection(String adapter) throws SQLException {
        Object created = createConnection(adapter);
        if (!(created instanceof BaseImplConnection)) {
            throw new SQLException("No connection class " + className(adapter, "ImplConnection"), "08001");
        }
        return new BaseConnection((BaseImplConnection) created);
    }
}
