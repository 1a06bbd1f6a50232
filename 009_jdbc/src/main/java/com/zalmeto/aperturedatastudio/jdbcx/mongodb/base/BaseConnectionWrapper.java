package com.zalmeto.aperturedatastudio.jdbcx.mongodb.base;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.DriverNames;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.*;
import java.util.Calendar;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseExceptions;

/**
 * The connection handle a pooled connection hands out: it works on the pooled (physical)
 * connection and wraps the statements and metadata it makes; closing it gives the physical
 * connection back to its pooled connection instead of closing it.
 */
public class BaseConnectionWrapper implements Connection {
    protected BasePooledConnection pooled;
    protected BaseExceptions exceptions;
    private boolean closed;

    public BaseConnectionWrapper() {
    }

    public BaseConnectionWrapper(BasePooledConnection pooled, BaseExceptions exceptions) {
        init(pooled, exceptions);
    }

    public void init(BasePooledConnection pooled, BaseExceptions exceptions) {
        this.pooled = pooled;
        this.exceptions = exceptions;
    }

    /** The physical connection; fails once this handle is closed. */
    protected Connection physical() throws SQLException {
        if (closed) throw exceptions.createException(6009);
        return pooled.getPhysicalConnection();
    }

    @Override
    public void close() throws SQLException {
        if (closed) return;
        closed = true;
        pooled.handleClosed(this);
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return iface.isInstance(this) ? iface.cast(this) : physical().unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this) || physical().isWrapperFor(iface);
    }

    @Override public Statement createStatement() throws SQLException { return DriverNames.factory.createStatementWrapper(this, physical().createStatement()); }
    @Override public PreparedStatement prepareStatement(String a0) throws SQLException { return DriverNames.factory.createPreparedStatementWrapper(this, physical().prepareStatement(a0)); }
    @Override public CallableStatement prepareCall(String a0) throws SQLException { return DriverNames.factory.createCallableStatementWrapper(this, physical().prepareCall(a0)); }
    @Override public String nativeSQL(String a0) throws SQLException { return physical().nativeSQL(a0); }
    @Override public void setAutoCommit(boolean a0) throws SQLException { physical().setAutoCommit(a0); }
    @Override public boolean getAutoCommit() throws SQLException { return physical().getAutoCommit(); }
    @Override public void commit() throws SQLException { physical().commit(); }
    @Override public void rollback() throws SQLException { physical().rollback(); }
    @Override public DatabaseMetaData getMetaData() throws SQLException { return DriverNames.factory.createDatabaseMetaDataWrapper(physical().getMetaData(), this); }
    @Override public void setReadOnly(boolean a0) throws SQLException { physical().setReadOnly(a0); }
    @Override public boolean isReadOnly() throws SQLException { return physical().isReadOnly(); }
    @Override public void setCatalog(String a0) throws SQLException { physical().setCatalog(a0); }
    @Override public String getCatalog() throws SQLException { return physical().getCatalog(); }
    @Override public void setTransactionIsolation(int a0) throws SQLException { physical().setTransactionIsolation(a0); }
    @Override public int getTransactionIsolation() throws SQLException { return physical().getTransactionIsolation(); }
    @Override public SQLWarning getWarnings() throws SQLException { return physical().getWarnings(); }
    @Override public void clearWarnings() throws SQLException { physical().clearWarnings(); }
    @Override public Statement createStatement(int a0, int a1) throws SQLException { return DriverNames.factory.createStatementWrapper(this, physical().createStatement(a0, a1)); }
    @Override public PreparedStatement prepareStatement(String a0, int a1, int a2) throws SQLException { return DriverNames.factory.createPreparedStatementWrapper(this, physical().prepareStatement(a0, a1, a2)); }
    @Override public CallableStatement prepareCall(String a0, int a1, int a2) throws SQLException { return DriverNames.factory.createCallableStatementWrapper(this, physical().prepareCall(a0, a1, a2)); }
    @Override public Map<String, Class<?>> getTypeMap() throws SQLException { return physical().getTypeMap(); }
    @Override public void setTypeMap(Map<String, Class<?>> a0) throws SQLException { physical().setTypeMap(a0); }
    @Override public void setHoldability(int a0) throws SQLException { physical().setHoldability(a0); }
    @Override public int getHoldability() throws SQLException { return physical().getHoldability(); }
    @Override public Savepoint setSavepoint() throws SQLException { return physical().setSavepoint(); }
    @Override public Savepoint setSavepoint(String a0) throws SQLException { return physical().setSavepoint(a0); }
    @Override public void rollback(Savepoint a0) throws SQLException { physical().rollback(a0); }
    @Override public void releaseSavepoint(Savepoint a0) throws SQLException { physical().releaseSavepoint(a0); }
    @Override public Statement createStatement(int a0, int a1, int a2) throws SQLException { return DriverNames.factory.createStatementWrapper(this, physical().createStatement(a0, a1, a2)); }
    @Override public PreparedStatement prepareStatement(String a0, int a1, int a2, int a3) throws SQLException { return DriverNames.factory.createPreparedStatementWrapper(this, physical().prepareStatement(a0, a1, a2, a3)); }
    @Override public CallableStatement prepareCall(String a0, int a1, int a2, int a3) throws SQLException { return DriverNames.factory.createCallableStatementWrapper(this, physical().prepareCall(a0, a1, a2, a3)); }
    @Override public PreparedStatement prepareStatement(String a0, int a1) throws SQLException { return DriverNames.factory.createPreparedStatementWrapper(this, physical().prepareStatement(a0, a1)); }
    @Override public PreparedStatement prepareStatement(String a0, int[] a1) throws SQLException { return DriverNames.factory.createPreparedStatementWrapper(this, physical().prepareStatement(a0, a1)); }
    @Override public PreparedStatement prepareStatement(String a0, String[] a1) throws SQLException { return DriverNames.factory.createPreparedStatementWrapper(this, physical().prepareStatement(a0, a1)); }
    @Override public Clob createClob() throws SQLException { return physical().createClob(); }
    @Override public Blob createBlob() throws SQLException { return physical().createBlob(); }
    @Override public NClob createNClob() throws SQLException { return physical().createNClob(); }
    @Override public SQLXML createSQLXML() throws SQLException { return physical().createSQLXML(); }
    @Override public boolean isValid(int a0) throws SQLException { return physical().isValid(a0); }
    @Override public void setClientInfo(String a0, String a1) throws SQLClientInfoException { clientInfoTarget().setClientInfo(a0, a1); }
    @Override public void setClientInfo(Properties a0) throws SQLClientInfoException { clientInfoTarget().setClientInfo(a0); }

    private Connection clientInfoTarget() throws SQLClientInfoException {
        try {
            return physical();
        } catch (SQLException e) {
            throw new SQLClientInfoException(e.getMessage(), e.getSQLState(), e.getErrorCode(), null, e);
        }
    }
    @Override public String getClientInfo(String a0) throws SQLException { return physical().getClientInfo(a0); }
    @Override public Properties getClientInfo() throws SQLException { return physical().getClientInfo(); }
    @Override public Array createArrayOf(String a0, Object[] a1) throws SQLException { return physical().createArrayOf(a0, a1); }
    @Override public Struct createStruct(String a0, Object[] a1) throws SQLException { return physical().createStruct(a0, a1); }
    @Override public void setSchema(String a0) throws SQLException { physical().setSchema(a0); }
    @Override public String getSchema() throws SQLException { return physical().getSchema(); }
    @Override public void abort(Executor a0) throws SQLException { physical().abort(a0); }
    @Override public void setNetworkTimeout(Executor a0, int a1) throws SQLException { physical().setNetworkTimeout(a0, a1); }
    @Override public int getNetworkTimeout() throws SQLException { return physical().getNetworkTimeout(); }
}
