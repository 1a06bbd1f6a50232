package com.zalmeto.aperturedatastudio.jdbcx.hive.base;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.sql.DataSource;

/**
 * A DataSource that connects through the driver registered for getUrlPrefix(): the URL is the
 * prefix, "//serverName:portNumber", then ";name=value" settings, the subclass adding its own in
 * implGetPropertyNameValuePairs. As a JNDI Reference it carries the common settings and the
 * subclass's (implAddProperties); getReferenceLoaderName names the factory that rebuilds it.
 */
public abstract class BaseDataSource implements DataSource, Referenceable {
    protected String serverName;
    protected int portNumber;
    protected String databaseName;
    protected String user;
    protected String password;
    protected String description;
    private transient PrintWriter logWriter;
    private int loginTimeout;

    /** The URL prefix of the driver, for example "jdbc:zalmeto:hive:". */
    protected abstract String getUrlPrefix();

    /** The ObjectFactory class that turns the Reference back into this data source. */
    protected abstract String getReferenceLoaderName();

    /** The subclass's settings as "name=value;" pairs. */
    protected abstract String implGetPropertyNameValuePairs() throws SQLException;

    /** Adds the subclass's settings to a JNDI reference. */
    protected abstract void implAddProperties(Reference reference);

    public String getServerName() { return serverName; }
    public void setServerName(String serverName) { this.serverName = serverName; }
    public int getPortNumber() { return portNumber; }
    public void setPortNumber(int portNumber) { this.portNumber = portNumber; }
    public String getDatabaseName() { return databaseName; }
    public void setDatabaseName(String databaseName) { this.databaseName = databaseName; }
    public String getUser() { return user; }
    public void setUser(String user) { this.user = user; }
    public void setPassword(String password) { this.password = password; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    @Override
    public Reference getReference() throws NamingException {
        Reference ref = new Reference(getClass().getName(), getReferenceLoaderName(), null);
        if (serverName != null) ref.add(new StringRefAddr("serverName", serverName));
        if (portNumber != 0) ref.add(new StringRefAddr("portNumber", Integer.toString(portNumber)));
        if (databaseName != null) ref.add(new StringRefAddr("databaseName", databaseName));
        if (user != null) ref.add(new StringRefAddr("user", user));
        if (description != null) ref.add(new StringRefAddr("description", description));
        if (loginTimeout != 0) ref.add(new StringRefAddr("loginTimeout", Integer.toString(loginTimeout)));
        implAddProperties(ref);
        return ref;
    }

    /** The connection URL of the current settings. */
    public String getUrl() throws SQLException {
        StringBuilder url = new StringBuilder(getUrlPrefix()).append("//")
                .append(serverName == null ? "localhost" : serverName);
        if (portNumber > 0) url.append(':').append(portNumber);
        url.append(';');
        if (databaseName != null) url.append("databaseName=").append(databaseName).append(';');
        if (loginTimeout > 0) url.append("loginTimeout=").append(loginTimeout).append(';');
        return url.append(implGetPropertyNameValuePairs()).toString();
    }

    @Override
    public Connection getConnection() throws SQLException {
        return getConnection(user, password);
    }

    @Override
    public Connection getConnection(String user, String password) throws SQLException {
        Properties props = new Properties();
        if (user != null) props.setProperty("user", user);
        if (password != null) props.setProperty("password", password);
        return DriverManager.getConnection(getUrl(), props);
    }

    @Override
    public PrintWriter getLogWriter() { return logWriter; }

    @Override
    public void setLogWriter(PrintWriter out) { logWriter = out; }

    @Override
    public void setLoginTimeout(int seconds) { loginTimeout = seconds; }

    @Override
    public int getLoginTimeout() { return loginTimeout; }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return Logger.getLogger(getClass().getPackage().getName());
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) return iface.cast(this);
        throw new SQLException("Not a wrapper of " + iface.getName());
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) {
        return iface.isInstance(this);
    }
}
