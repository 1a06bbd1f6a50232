package com.zalmeto.aperturedatastudio.jdbc.rightnowcloud;

import com.zalmeto.aperturedatastudio.jdbc.rightnowbase.ConnectionProperties;
import com.zalmeto.aperturedatastudio.jdbc.rightnowbase.ExceptionGenerator;
import com.zalmeto.aperturedatastudio.jdbc.rightnowbase.LoginOptions;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The java.sql.Driver of a cloud driver.  URLs are
 * jdbc:zalmeto:&lt;name&gt;:[//servername][;option=value]..., where &lt;name&gt; is the last part of
 * the driver's package; a driver class XDriver opens connections of class XImplConnection,
 * whose messages are XLocalMessages.
 */
public class CloudDriver implements Driver {

    private static final Properties build = new Properties();

    static {
        try (InputStream in = CloudDriver.class.getResourceAsStream("cloud.properties")) {
            if (in != null)
                build.load(in);
        } catch (IOException e) {
            // the build facts stay unknown
        }
    }

    protected static void register(CloudDriver driver) {
        try {
            DriverManager.registerDriver(driver);
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** Prints the driver's name, version and build, and the Java runtime it runs on. */
    protected static void showDriverInfo(CloudDriver driver) {
        System.out.println(driver.getClass().getName());
        System.out.println("Driver version: " + driver.getDriverVersion() + " (build " + build.getProperty("buildid", "????") + ")");
        System.out.println("URL: " + driver.getUrlPrefix() + "//<servername>[;<option>=<value>]...");
        System.out.println("Java: " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")");
    }

    /** The catalog of a connection: the databasename option, if any. */
    protected String getDefaultCatalog(ConnectionProperties props) {
        return props.getOption("DATABASENAME");
    }

    public String getDriverVersion() {
        return build.getProperty("version", getMajorVersion() + "." + getMinorVersion());
    }

    protected String getUrlPrefix() {
        String pkg = getClass().getPackage().getName();
        return "jdbc:zalmeto:" + pkg.substring(pkg.lastIndexOf('.') + 1) + ":";
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.regionMatches(true, 0, getUrlPrefix(), 0, getUrlPrefix().length());
    }

    /** The connect options of a URL and properties; //host gives the servername option. */
    protected ConnectionProperties parse(String url, Properties info) {
        String rest = url.substring(getUrlPrefix().length());
        if (rest.startsWith("//")) {
            int semi = rest.indexOf(';');
            String host = semi < 0 ? rest.substring(2) : rest.substring(2, semi);
            rest = "servername=" + host + (semi < 0 ? "" : rest.substring(semi));
        }
        return new ConnectionProperties(rest, info);
    }

    protected CloudConnection newConnection(ConnectionProperties props) throws SQLException {
        String name = getClass().getName().replaceFirst("Driver$", "");
        CloudConnection connection;
        CloudMessages messages;
        try {
            connection = (CloudConnection) Class.forName(name + "ImplConnection").getDeclaredConstructor().newInstance();
            messages = (CloudMessages) Class.forName(name + "LocalMessages").getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new SQLException("Cannot load the connection class of " + getClass().getName(), "08001", e);
        }
        connection.connectProps = props;
        connection.exceptions = new ExceptionGenerator(messages);
        connection.revision = this;
        connection.catalog = getDefaultCatalog(props);
        return connection;
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url))
            return null;
        ConnectionProperties props = parse(url, info);
        CloudConnection connection = newConnection(props);
        // an option not given takes its default
        LoginOptions options = new LoginOptions();
        connection.addLoginOptions(options);
        for (DriverPropertyInfo option : options.toPropertyInfo(props))
            if (props.getProperty(option.name) == null && option.value != null)
                props.setOption(option.name, option.value);
        connection.openConnection();
        return connection.session;
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        ConnectionProperties props = acceptsURL(url) ? parse(url, info) : new ConnectionProperties(null, info);
        LoginOptions options = new LoginOptions();
        newConnection(props).addLoginOptions(options);
        return options.toPropertyInfo(props);
    }

    @Override
    public int getMajorVersion() {
        return Integer.parseInt(build.getProperty("majorversion", "1"));
    }

    @Override
    public int getMinorVersion() {
        return Integer.parseInt(build.getProperty("minorversion", "0"));
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() {
        return Logger.getLogger(getClass().getPackage().getName());
    }
}
