package com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.jdbcx;

import com.zalmeto.aperturedatastudio.jdbcx.sharepoint.base.BaseDataSource;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.StringRefAddr;

/**
 * Base of the drivers' data sources. Connections come from the driver registered for
 * "jdbc:zalmeto:&lt;last segment of the data source's package&gt;:", given the data source's properties;
 * the JNDI Reference names the data source class and its factory (the class name plus "Factory").
 */
public abstract class PhoenixDataSource implements BaseDataSource {
    private static final long serialVersionUID = 1L;

    protected String description;
    protected String user;
    protected String password;
    private int loginTimeout;
    private transient PrintWriter logWriter;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /** The URL of the driver this data source connects through. */
    public String getURL() {
        String pkg = getClass().getPackage().getName();
        return "jdbc:zalmeto:" + pkg.substring(pkg.lastIndexOf('.') + 1) + ":";
    }

    @Override
    public Connection getConnection() throws SQLException {
        return getConnection(user, password);
    }

    @Override
    public Connection getConnection(String username, String pwd) throws SQLException {
        Properties props = new Properties();
        for (String pair : implGetPropertyNameValuePairs().split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                props.setProperty(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        if (username != null) {
            props.setProperty("User", username);
        }
        if (pwd != null) {
            props.setProperty("Password", pwd);
        }
        return DriverManager.getConnection(getURL(), props);
    }

    @Override
    public Reference getReference() {
        Reference ref = new Reference(getClass().getName(), getClass().getName() + "Factory", null);
        implAddProperties(ref);
        return ref;
    }

    /** Stores the properties in the Reference; subclasses add theirs after these. */
    protected void implAddProperties(Reference ref) {
        upsertReference(ref, "Description", description);
        upsertReference(ref, "User", user);
        upsertReference(ref, "Password", password);
    }

    /** The properties as "Name=value;" pairs; unset properties are left out. */
    protected String implGetPropertyNameValuePairs() throws SQLException {
        StringBuilder sb = new StringBuilder();
        append(sb, "User", user);
        append(sb, "Password", password);
        return sb.toString();
    }

    /** Replaces the address of that name in the Reference, or adds it. */
    protected static void upsertReference(Reference ref, String name, String value) {
        for (int i = 0; i < ref.size(); i++) {
            RefAddr addr = ref.get(i);
            if (addr.getType().equals(name)) {
                ref.remove(i);
                break;
            }
        }
        ref.add(new StringRefAddr(name, value));
    }

    protected static void append(StringBuilder sb, String name, String value) {
        if (value != null) {
            sb.append(name).append('=').append(value).append(';');
        }
    }

    protected static void append(StringBuilder sb, String name, Integer value) {
        append(sb, name, value == null ? null : value.toString());
    }

    protected static void append(StringBuilder sb, String name, Boolean value) {
        append(sb, name, value == null ? null : value.toString());
    }

    @Override
    public PrintWriter getLogWriter() {
        return logWriter;
    }

    @Override
    public void setLogWriter(PrintWriter out) {
        this.logWriter = out;
    }

    @Override
    public void setLoginTimeout(int seconds) {
        this.loginTimeout = seconds;
    }

    @Override
    public int getLoginTimeout() {
        return loginTimeout;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return Logger.getLogger(getClass().getPackage().getName());
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new SQLException("Not a wrapper for " + iface.getName());
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) {
        return iface.isInstance(this);
    }
}
