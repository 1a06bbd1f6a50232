package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import com.zalmeto.aperturedatastudio.jdbc.base.BaseConnectionInternal;
import com.zalmeto.aperturedatastudio.jdbc.extensions.DDBulkLoad;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * The driver's java.sql.Connection. Its driver side (clientConnection, the adapter's
 * BaseImplConnection) is opened by connect() and does the work; this side keeps the JDBC state
 * (warnings, isolation, holdability, schema) and makes the JDBC statements. It also holds the
 * connection's error factory and the settings its values read (long-data cache size, -1 when
 * unset; the simple double format; the date-time format pattern). ConnectThread runs connect() on
 * its own thread when a login timeout applies.
 */
public class BaseConnection implements Connection, BaseConnectionInternal {

    public BaseExceptions exceptions;
    public boolean simpleDoubleFormat;
    public char[] dateTimeFormat;
    protected int longDataCacheSize = -1;
    /** The connection opened by connect(), null before. */
    public Connection physicalConnection;
    /** The driver side of the connection (a BaseImplConnection, e.g. phoenix.jdbc.ClientConnection). */
    public Object clientConnection;
    /** The properties of the URL and the caller's Properties the connection is opened with. */
    public BaseConnectionProperties connectionProperties;
    private BaseWarnings warnings;
    private int holdability = ResultSet.CLOSE_CURSORS_AT_COMMIT;
    private Integer isolation;
    private String schema;
    private Map<String, Class<?>> typeMap = new HashMap<>();
    private final Properties clientInfo = new Properties();
    private boolean closed;

    /** A connection over the given driver side. */
    public BaseConnection(BaseImplConnection impl) {
        this.clientConnection = impl;
        this.exceptions = impl.exceptions != null ? impl.exceptions : new BaseExceptions();
        impl.exceptions = exceptions;
        impl.jdbcConnection = this;
        this.warnings = new BaseWarnings(exceptions);
    }

    public BaseExceptions getExceptions() {
        return exceptions;
    }

    public int getLongDataCacheSize() {
        return longDataCacheSize;
    }

    /** The driver side. */
    public BaseImplConnection impl() {
        return (BaseImplConnection) clientConnection;
    }

    /** Opens the driver side with the connection's properties. */
    protected void connect() throws SQLException {
        impl().open(connectionProperties);
        physicalConnection = this;
    }

    /** Gives up a connect() that did not finish within the login timeout. */
    protected void cancelConnect() {
        try {
            impl().close();
        } catch (SQLException e) {
            // the connection is given up either way
        }
    }

    void checkOpen() throws SQLException {
        if (closed || impl().isClosed()) {
            throw new SQLException("The connection is closed", "08003");
        }
    }

    private BaseJdbcStatement statement(String sql, int type, int concurrency, int holdability) throws SQLException {
        checkOpen();
        if (concurrency != ResultSet.CONCUR_READ_ONLY) {
            warnings.addWarning(6008, null, "01S02", 0);
        }
        return new BaseJdbcStatement(this, impl().createStatement(), sql, type, holdability);
    }

    @Override public Statement createStatement() throws SQLException { return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY); }
    @Override public Statement createStatement(int type, int concurrency) throws SQLException { return createStatement(type, concurrency, holdability); }
    @Override public Statement createStatement(int type, int concurrency, int holdability) throws SQLException { return statement(null, type, concurrency, holdability); }
    @Override public PreparedStatement prepareStatement(String sql) throws SQLException { return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY); }
    @Override public PreparedStatement prepareStatement(String sql, int type, int concurrency) throws SQLException { return prepareStatement(sql, type, concurrency, holdability); }
    @Override public PreparedStatement prepareStatement(String sql, int type, int concurrency, int holdability) throws SQLException { return statement(sql, type, concurrency, holdability); }
    @Override public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException { return prepareStatement(sql); }
    @Override public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException { return prepareStatement(sql); }
    @Override public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException { return prepareStatement(sql); }
    @Override public CallableStatement prepareCall(String sql) throws SQLException { return prepareCall(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY); }
    @Override public CallableStatement prepareCall(String sql, int type, int concurrency) throws SQLException { return prepareCall(sql, type, concurrency, holdability); }
    @Override public CallableStatement prepareCall(String sql, int type, int concurrency, int holdability) throws SQLException { throw new SQLFeatureNotSupportedException("prepareCall"); }
    @Override public String nativeSQL(String sql) throws SQLException { return new SqlText(sql).getFormatted(); }

    /** The bulk load object of the connection's driver side. */
    @Override public DDBulkLoad createBulkLoadObject() throws SQLException { checkOpen(); return impl().createBulkLoadObject(); }

    @Override public void setAutoCommit(boolean autoCommit) throws SQLException { checkOpen(); impl().setAutoCommit(autoCommit); }
    @Override public boolean getAutoCommit() throws SQLException { checkOpen(); return impl().getAutoCommit(); }
    @Override public void commit() throws SQLException { checkOpen(); impl().commit(); }
    @Override public void rollback() throws SQLException { checkOpen(); impl().rollback(); }

    @Override
    public void close() throws SQLException {
        if (!closed) {
            closed = true;
            impl().close();
        }
    }

    @Override public boolean isClosed() { return closed || impl().isClosed(); }
    @Override public DatabaseMetaData getMetaData() throws SQLException { checkOpen(); return impl().getMetaData(); }
    @Override public void setReadOnly(boolean readOnly) throws SQLException { checkOpen(); impl().setReadOnly(readOnly); }
    @Override public boolean isReadOnly() throws SQLException { checkOpen(); return impl().isReadOnly(); }
    /** The catalog is the connection's database; a request to change it is a warning. */
    @Override public void setCatalog(String catalog) throws SQLException { checkOpen(); if (catalog != null && !catalog.equals(getCatalog())) warnings.addWarning(6001, new String[] { "The catalog cannot be changed" }, "01000", 0); }
    @Override public String getCatalog() throws SQLException { checkOpen(); return impl().getCatalog(); }
    /** A standard level stricter than the one the driver side runs at is refused, as it would not be applied. */
    @Override public void setTransactionIsolation(int level) throws SQLException { checkOpen(); if (level > impl().getTransactionIsolation() && level <= TRANSACTION_SERIALIZABLE) throw new SQLFeatureNotSupportedException("Transaction isolation " + level + " is not supported", "0A000"); isolation = level; }
    @Override public int getTransactionIsolation() throws SQLException { checkOpen(); return isolation != null && impl().supportsLocalTransactions() ? isolation : impl().getTransactionIsolation(); }
    @Override public SQLWarning getWarnings() throws SQLException { checkOpen(); return warnings.get(); }
    @Override public void clearWarnings() throws SQLException { checkOpen(); warnings.clear(); }
    @Override public Map<String, Class<?>> getTypeMap() { return typeMap; }
    @Override public void setTypeMap(Map<String, Class<?>> map) { typeMap = map == null ? new HashMap<>() : map; }
    @Override public void setHoldability(int holdability) { this.holdability = holdability; }
    @Override public int getHoldability() { return holdability; }
    @Override public Savepoint setSavepoint() throws SQLException { throw new SQLFeatureNotSupportedException("setSavepoint"); }
    @Override public Savepoint setSavepoint(String name) throws SQLException { throw new SQLFeatureNotSupportedException("setSavepoint"); }
    @Override public void rollback(Savepoint savepoint) throws SQLException { throw new SQLFeatureNotSupportedException("rollback(Savepoint)"); }
    @Override public void releaseSavepoint(Savepoint savepoint) throws SQLException { throw new SQLFeatureNotSupportedException("releaseSavepoint"); }
    @Override public Clob createClob() throws SQLException { throw new SQLFeatureNotSupportedException("createClob"); }
    @Override public Blob createBlob() throws SQLException { throw new SQLFeatureNotSupportedException("createBlob"); }
    @Override public NClob createNClob() throws SQLException { throw new SQLFeatureNotSupportedException("createNClob"); }
    @Override public SQLXML createSQLXML() throws SQLException { throw new SQLFeatureNotSupportedException("createSQLXML"); }
    @Override public Array createArrayOf(String typeName, Object[] elements) throws SQLException { throw new SQLFeatureNotSupportedException("createArrayOf"); }
    @Override public Struct createStruct(String typeName, Object[] attributes) throws SQLException { throw new SQLFeatureNotSupportedException("createStruct"); }
    @Override public boolean isValid(int timeout) throws SQLException { if (timeout < 0) throw new SQLException("Invalid timeout " + timeout, "HY000"); return !isClosed(); }
    @Override public void setClientInfo(String name, String value) throws SQLClientInfoException { if (value == null) clientInfo.remove(name); else clientInfo.setProperty(name, value); }
    @Override public void setClientInfo(Properties properties) throws SQLClientInfoException { clientInfo.clear(); clientInfo.putAll(properties); }
    @Override public String getClientInfo(String name) { return clientInfo.getProperty(name); }
    @Override public Properties getClientInfo() { return (Properties) clientInfo.clone(); }
    @Override public void setSchema(String schema) throws SQLException { checkOpen(); this.schema = schema; }
    @Override public String getSchema() throws SQLException { checkOpen(); return schema != null ? schema : connectionProperties == null ? null : connectionProperties.get("SCHEMA"); }
    @Override public void abort(Executor executor) throws SQLException { close(); }
    @Override public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException { throw new SQLFeatureNotSupportedException("setNetworkTimeout"); }
    @Override public int getNetworkTimeout() { return 0; }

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
