package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Helper methods for locating driver specific classes.
 *
  */
public class DriverNames {

    /** Factory used to create connections and wrappers. */
	public static BaseClassCreator factory = null;

    /** Selects the factory from the DDTEK.includeFinalizers system property. */
    static {
        // Finalizer choice comes only from the DDTEK.includeFinalizers property; when it is
        // missing or unreadable the default of true is kept.
        boolean includeDefaultFinalizers = true;
        String val = getSystemProperty("DDTEK.includeFinalizers");

        // Only the word FALSE, in any letter case, turns the default off. Any other value keeps it
        // on.
        if ("FALSE".equalsIgnoreCase(val)) {
        	includeDefaultFinalizers = false;
        }

        if (includeDefaultFinalizers) {
            factory = new PlainWrapperFactory();
        } else {
            factory = new DefaultClassCreator();
        }
    }

    /**
     * Retrieve system property without throwing security exception.
     * @param key system property key
     */
    private static String getSystemProperty(final String key) {
        // Any failure, including a SecurityException, gives null, so the static block falls back
        // to its default instead of failing class loading.
        try {
            String value = AccessController.doPrivileged(
                                            (PrivilegedAction<String>) () -> System.getProperty(key));
            return value;
        } catch (Throwable exception) {
            return null;
        }
    }

    /**
     * Determine driver name based on driver class - e.g. x.y.FooDriver -> Foo
     * @param driver BaseDriver derived driver
     */
    protected static String getDriverName(BaseDriver driver) {
        // Example: a driver class x.y.FooDriver gives "Foo". The class name must contain "Driver".
        return getSimpleNameWithoutSuffix(driver.getClass().getName(), "Driver");
    }

    /**
     * Create a connection object for the given driver.
     * @param driver BaseDriver derived driver
     */
    protected static BaseConnection createConnection(BaseDriver driver) {
        // The driver name chosen here also selects the package and class name of the impl that is
        // loaded.
        String driverName = DriverNames.getDriverName(driver);
        return DriverNames.newConnection(driverName);
    }

    /**
     * Create a connection object through the factory and attach the driver's ConnectionImpl.
     * @param driverName  name of JDBC driver
     */
    public static BaseConnection newConnection(String driverName) {
        // Create driver connection object
        BaseConnection connection = DriverNames.factory.createConnection();

        // Create driver connectionImpl
        ConnectionImpl connectionImpl = DriverNames.loadConnectionImpl(driverName);

        // Point back to the impl and driverName
        connection.impl = connectionImpl;
        // connectionImpl can be null when no impl class is found. ClobImpl treats a connection
        // with a null impl as closed and throws 6009.
        connection.driverName = driverName;

        return connection;
    }

    /**
     * Create driver connectionImpl object - e.g. new {driver}ImplConnection().
     * @param driverName  name of JDBC driver
     */
    public static ConnectionImpl loadConnectionImpl(String driverName) {
        // Create driver specific impl
        ConnectionImpl connectionImpl = null;

        try {
            // Example: driverName "Foo" loads
            // com.zalmeto.aperturedatastudio.jdbc.foo.FooImplConnection. The class needs a public
            // no-arg constructor.
            Class<?> cls = Class.forName("com.zalmeto.aperturedatastudio.jdbc." + driverName.toLowerCase() + "."
                    + driverName + "ImplConnection");
            // Any Exception, including a failed cast, gives null. Errors such as
            // NoClassDefFoundError are not caught.
            connectionImpl = (ConnectionImpl) cls.newInstance();
        } catch (Exception e) {
            // no impl found
            connectionImpl = null;
        }

        return connectionImpl;
    }

    /**
     * Create driver URL parser object - e.g. new {driver}URLParser() or use default parser.
     * @param driverName  name of JDBC driver
     */
    public static BaseURLParser loadURLParser(String driverName) {
        // Check if driver implements its own URLParser
        // otherwise use BaseURLParserConnectDrivers
        BaseURLParser urlParser = null;

        try {
            // Example: driverName "Foo" looks for
            // com.zalmeto.aperturedatastudio.jdbc.foo.FooURLParser.
            Class<?> cls = Class.forName("com.zalmeto.aperturedatastudio.jdbc." + driverName.toLowerCase() + "."
                    + driverName + "URLParser");
            // Only ClassNotFoundException selects the default parser. A class that is not a
            // BaseURLParser throws ClassCastException to the caller.
            urlParser = (BaseURLParser) cls.newInstance();
        } catch (ClassNotFoundException e) {
            // no specific parser available, use BaseURLParserConnectDrivers
            urlParser = new BaseURLParserConnectDrivers();
        } catch (InstantiationException ignore) {
            // XXX Ignore really?
        } catch (IllegalAccessException ignore) {
            // XXX Ignore really?
        }

        return urlParser;
    }

    /**
     * Strip fully qualified package and suffix off classname - e.g. x.y.FooDriver -> Foo.
     * @param className  name of class - fully qualified package - xxx.Driver
     */
    public static String getSimpleNameWithoutSuffix(String className, String suffix) {
        // Takes the text after the last '.' and before the last occurrence of suffix. Example:
        // ("x.y.FooDriver", "Driver") gives "Foo". If suffix is absent, lastIndexOf returns -1 and
        // substring throws StringIndexOutOfBoundsException.
        return className.substring(className.lastIndexOf('.') + 1, className.lastIndexOf(suffix));
    }

    /**
     *
     * @return true if we are packaged as sun.sql
     */
    public static boolean isSunSql() {
        // Tests a fixed package string, so the result is the same on every call: false here.
        return "com.zalmeto.aperturedatastudio".indexOf("sun.sql") != -1;
    }

    /**
     *
     * @return true if we are not packaged as sun.sql
     */
    public static boolean isNotSunSql() {
        // Always the negation of isSunSql.
        return "com.zalmeto.aperturedatastudio".indexOf("sun.sql") == -1;
    }
}
