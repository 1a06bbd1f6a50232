package com.zalmeto.aperturedatastudio.jdbc.hive.base;

import com.zalmeto.aperturedatastudio.jdbc.base.BaseConnectionInternal;
import com.zalmeto.aperturedatastudio.jdbc.extensions.DDBulkLoad;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Properties;

/**
 * The java.sql.Connection the application holds. It owns the settings, the messages and the
 * warnings, and hands the server work to its AbstractConnection.
 */
public class BaseConnection implements java.sql.Connection, BaseConnectionInternal {
    public final AbstractConnection owner;
    public final BaseExceptions exceptions;
    public final ConnectionContext warnings;
    protected final BaseConnectionProperties properties;
    /** Servers are found through ZooKeeper (serviceDiscoveryMode=zooKeeper). */
    public boolean zooKeeperEnabled;
    /** The socket read timeout and the connect timeout, in seconds (0 waits without end). */
    public int socketTimeout, connectionTimeout;
    protected ArrayList<String> alternateServers = new ArrayList<>();
    private boolean closed, readOnly, autoCommit = true;
    private String catalog;
    private int holdability = java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT, networkTimeout;
    private java.util.Map<String, Class<?>> typeMap = new java.util.HashMap<>();
    private final Properties clientInfo = new Properties();

    /** Connects: the owner reads the settings and opens its session with the server. */
    public BaseConnection(AbstractConnection owner, Properties info, String driverName) throws SQLException {
        this.owner = owner;
        this.exceptions = new BaseExceptions(driverName);
        this.warnings = new ConnectionContext(exceptions);
        this.properties = new BaseConnectionProperties(info);
        this.zooKeeperEnabled = "zookeeper".equalsIgnoreCase(properties.getProperty("serviceDiscoveryMode"));
        this.socketTimeout = seconds(properties.getProperty("socketTimeout"));
        this.connectionTimeout = seconds(properties.getProperty("loginTimeout"));
        owner.attach(this, properties, exceptions, warnings);
        owner.applyProperties(info);
        owner.applyDefaultOrderByLimit(properties, this, exceptions);
        owner.open();
    }

    public BaseExceptions getExceptions() { return exceptions; }

    private static int seconds(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The read timeout of the connection's socket, in milliseconds. */
    public void setNetworkTimeout(int milliseconds) throws SQLException {
        setNetworkTimeout(null, milliseconds);
    }

    public BaseConnectionProperties getConnectionProperties() { return properties; }

    /** The alternate servers of a comma separated "host:port" list; empty entries are skipped. */
    public ArrayList<String> createAlternateServers(Object previous, BaseConnectionProperties props, String list, boolean replace) {
        ArrayList<String> servers = new ArrayList<>();
        if (!replace && previous instanceof ArrayList) {
            for (Object o : (ArrayList<?>) previous) servers.add(String.valueOf(o));
        }
        if (list != null) {
            for (String s : list.split(",")) if (!s.trim().isEmpty()) servers.add(s.trim());
        }
        return servers;
    }

    @SuppressWarnings("unchecked")
    public void setAlternateServers(ArrayList<?> servers) {
        alternateServers = (ArrayList<String>) servers;
    }

    public ArrayList<String> getAlternateServers() { return alternateServers; }

    @Override
    public DDBulkLoad createBulkLoadObject() throws SQLException {
        return owner.createBulkLoadObject();
    }

    /** A delegation token for owner, to be renewed by renewer, from the server. */
    public String getDelegationToken(String owner, String renewer) throws SQLException {
        checkOpen();
        return this.owner.getDelegationToken(owner, renewer);
    }

    public void cancelDelegationToken(String token) throws SQLException {
        checkOpen();
        owner.cancelDelegationToken(token);
    }

    public void renewDelegationToken(String token) throws SQLException {
        checkOpen();
        owner.renewDelegationToken(token);
    }

    private void checkOpen() throws SQLException {
        if (closed) throw exceptions.createException(6009, "08003");
    }

    private void clientInfo(String name, String value) throws SQLException {
        if (value == null) clientInfo.remove(name); else clientInfo.setProperty(name, value);
        switch (name) {
            case "ApplicationName": owner.setClientApplicationName(value); break;
            case "ClientUser": owner.setClientUser(value); break;
            case "ClientHostname": owner.setClientHostName(value); break;
            case "AccountingInfo": owner.setClientAccountingInfo(value); break;
            default: break;
        }
    }

    @Override
    public java.sql.Statement createStatement() throws java.sql.SQLException {
        checkOpen();
        SessionHandler h = owner.createSessionHandler(java.sql.ResultSet.TYPE_FORWARD_ONLY, java.sql.ResultSet.CONCUR_READ_ONLY);
        h.attach(owner);
        return new StatementWrapper(this, h);
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(java.lang.String sql) throws java.sql.SQLException {
        checkOpen();
        SessionHandler h = owner.createSessionHandler(java.sql.ResultSet.TYPE_FORWARD_ONLY, java.sql.ResultSet.CONCUR_READ_ONLY);
        h.attach(owner);
        return new StatementWrapper(this, h, sql);
    }

    @Override
    public java.sql.CallableStatement prepareCall(java.lang.String sql) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public java.lang.String nativeSQL(java.lang.String sql) throws java.sql.SQLException {
        // null: the owner leaves the text as it is
        String escaped = owner.createFunctionTranslator().translateEscapes(sql);
        String rewritten = owner.toNativeSql(escaped);
        return rewritten != null ? rewritten : escaped;
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws java.sql.SQLException {
        this.autoCommit = autoCommit;
    }

    @Override
    public boolean getAutoCommit() throws java.sql.SQLException {
        return autoCommit;
    }

    @Override
    public void commit() throws java.sql.SQLException {
        checkOpen();
        owner.checkTransactionSupport();
    }

    @Override
    public void rollback() throws java.sql.SQLException {
        checkOpen();
        owner.checkTransactionSupport();
    }

    @Override
    public void close() throws java.sql.SQLException {
        if (closed) return;
        closed = true;
        owner.close();
    }

    @Override
    public boolean isClosed() throws java.sql.SQLException {
        return closed;
    }

    @Override
    public java.sql.DatabaseMetaData getMetaData() throws java.sql.SQLException {
        checkOpen();
        BaseDatabaseMetaData md = owner.getMetaDataProvider();
        md.setConnection(this);
        return md;
    }

    @Override
    public void setReadOnly(boolean readOnly) throws java.sql.SQLException {
        this.readOnly = readOnly;
    }

    @Override
    public boolean isReadOnly() throws java.sql.SQLException {
        return readOnly;
    }

    @Override
    public void setCatalog(java.lang.String catalog) throws java.sql.SQLException {
        if (owner.supportsSetCatalog()) this.catalog = catalog;
    }

    @Override
    public java.lang.String getCatalog() throws java.sql.SQLException {
        return catalog != null ? catalog : owner.getCatalog();
    }

    @Override
    public void setTransactionIsolation(int level) throws java.sql.SQLException {
        owner.setTransactionIsolation(level);
    }

    @Override
    public int getTransactionIsolation() throws java.sql.SQLException {
        return owner.getTransactionIsolation();
    }

    @Override
    public java.sql.SQLWarning getWarnings() throws java.sql.SQLException {
        return warnings.getWarnings();
    }

    @Override
    public void clearWarnings() throws java.sql.SQLException {
        warnings.clearWarnings();
    }

    @Override
    public java.sql.Statement createStatement(int resultSetType, int resultSetConcurrency) throws java.sql.SQLException {
        return createStatement();
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(java.lang.String sql, int resultSetType, int resultSetConcurrency) throws java.sql.SQLException {
        return prepareStatement(sql);
    }

    @Override
    public java.sql.CallableStatement prepareCall(java.lang.String sql, int resultSetType, int resultSetConcurrency) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public java.util.Map<java.lang.String, java.lang.Class<?>> getTypeMap() throws java.sql.SQLException {
        return typeMap;
    }

    @Override
    public void setTypeMap(java.util.Map<java.lang.String, java.lang.Class<?>> map) throws java.sql.SQLException {
        typeMap = map;
    }

    @Override
    public void setHoldability(int holdability) throws java.sql.SQLException {
        this.holdability = holdability;
    }

    @Override
    public int getHoldability() throws java.sql.SQLException {
        return holdability;
    }

    @Override
    public java.sql.Savepoint setSavepoint() throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public java.sql.Savepoint setSavepoint(java.lang.String name) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void rollback(java.sql.Savepoint savepoint) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void releaseSavepoint(java.sql.Savepoint savepoint) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public java.sql.Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws java.sql.SQLException {
        return createStatement();
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(java.lang.String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws java.sql.SQLException {
        return prepareStatement(sql);
    }

    @Override
    public java.sql.CallableStatement prepareCall(java.lang.String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(java.lang.String sql, int autoGeneratedKeys) throws java.sql.SQLException {
        return prepareStatement(sql);
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(java.lang.String sql, int[] columnIndexes) throws java.sql.SQLException {
        return prepareStatement(sql);
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(java.lang.String sql, java.lang.String[] columnNames) throws java.sql.SQLException {
        return prepareStatement(sql);
    }

    @Override
    public java.sql.Clob createClob() throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public java.sql.Blob createBlob() throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public java.sql.NClob createNClob() throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public java.sql.SQLXML createSQLXML() throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public boolean isValid(int timeout) throws java.sql.SQLException {
        return !closed;
    }

    @Override
    public void setClientInfo(java.lang.String name, java.lang.String value) throws java.sql.SQLClientInfoException {
        try {
            clientInfo(name, value);
        } catch (SQLException e) {
            throw new java.sql.SQLClientInfoException();
        }
    }

    @Override
    public void setClientInfo(java.util.Properties properties) throws java.sql.SQLClientInfoException {
        for (String n : properties.stringPropertyNames()) setClientInfo(n, properties.getProperty(n));
    }

    @Override
    public java.lang.String getClientInfo(java.lang.String name) throws java.sql.SQLException {
        return clientInfo.getProperty(name);
    }

    @Override
    public java.util.Properties getClientInfo() throws java.sql.SQLException {
        return (java.util.Properties) clientInfo.clone();
    }

    @Override
    public java.sql.Array createArrayOf(java.lang.String typeName, java.lang.Object[] elements) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public java.sql.Struct createStruct(java.lang.String typeName, java.lang.Object[] attributes) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void setSchema(java.lang.String schema) throws java.sql.SQLException {
        try (java.sql.Statement s = createStatement()) {
            s.execute("use `" + schema.replace("`", "``") + "`");
        }
    }

    @Override
    public java.lang.String getSchema() throws java.sql.SQLException {
        return owner.getCurrentSchemaName();
    }

    @Override
    public void abort(java.util.concurrent.Executor executor) throws java.sql.SQLException {
        close();
    }

    @Override
    public void setNetworkTimeout(java.util.concurrent.Executor executor, int milliseconds) throws java.sql.SQLException {
        try {
            owner.setNetworkTimeout(milliseconds);
            networkTimeout = milliseconds;
        } catch (java.io.IOException e) {
            throw exceptions.wrapException(e);
        }
    }

    @Override
    public int getNetworkTimeout() throws java.sql.SQLException {
        return networkTimeout;
    }
    @Override
    public <T> T unwrap(java.lang.Class<T> iface) throws java.sql.SQLException {
        if (iface.isInstance(this)) return iface.cast(this);
        throw new java.sql.SQLException("not a wrapper for " + iface.getName());
    }

    @Override
    public boolean isWrapperFor(java.lang.Class<?> iface) throws java.sql.SQLException {
        return iface.isInstance(this);
    }
}
