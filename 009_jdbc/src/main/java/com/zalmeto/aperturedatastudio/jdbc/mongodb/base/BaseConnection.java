package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import com.zalmeto.aperturedatastudio.jdbc.base.BaseConnectionInternal;
import com.zalmeto.aperturedatastudio.jdbc.extensions.DDBulkLoad;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.StreamSource;

import java.io.IOException;
import java.io.StringReader;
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
 * The driver's JDBC connection. The driver side (impl, a &lt;Driver&gt;ImplConnection) talks to the
 * data source; this class keeps the JDBC state, makes the statements and metadata through the
 * factory (DriverNames.factory) and hands transaction calls to the driver side.
 */
public class BaseConnection implements Connection, BaseConnectionInternal {

    /** The driver's side of the connection; null or in state 1 when it can no longer be used. */
    public ConnectionImpl impl;

    public String driverName;

    /** 1 when unquoted and quoted identifiers are normalised by the case rules below. */
    public int identifierCaseMode;

    /** 0 for plain statements and result sets; otherwise the failover variants are made. */
    public int failoverMode;

    /**
     * The case rules: [0] lower-case bare names, [1] lower-case quoted names, [2] upper-case bare
     * names, [3] upper-case quoted names.
     */
    private final boolean[] identifierCaseRules = new boolean[4];

    private BaseExceptions exceptions;
    private BaseWarnings warnings;
    private DatabaseMetaData metaData;
    private boolean closed;
    private int holdability = ResultSet.CLOSE_CURSORS_AT_COMMIT;
    private int isolation = Connection.TRANSACTION_READ_COMMITTED;
    private Map<String, Class<?>> typeMap = new HashMap<>();
    private final Properties clientInfo = new Properties();
    private String catalog;
    private String schema;
    private int networkTimeout;
    private Properties driverProperties;

    public boolean[] getIdentifierCaseRules() {
        return identifierCaseRules;
    }

    /** An error of the connection itself (SQL state class 08) leaves it unusable. */
    public boolean isFatalException(SQLException e) {
        String state = e.getSQLState();
        return state != null && state.startsWith("08");
    }

    /** Marks the connection unusable after a fatal error, so later calls fail with 6009. */
    public void markInvalid(SQLException cause) {
        if (impl != null) {
            impl.state = 1;
        }
    }

    public synchronized BaseExceptions getExceptions() {
        if (exceptions == null) {
            try {
                exceptions = DriverNames.factory.createExceptions(driverName);
            } catch (SQLException e) {
                exceptions = new BaseExceptions(BaseMessages.getInstance(), true);
            }
        }
        return exceptions;
    }

    /** Hands the properties to the driver side and connects. */
    public void open(BaseConnectionProperties props) throws SQLException {
        BaseExceptions exceptions = getExceptions();
        if (impl == null) throw exceptions.createException(6009);
        warnings = new BaseWarnings(exceptions);
        impl.connectionProperties = props;
        impl.exceptions = exceptions;
        impl.baseConnection = this;
        try {
            impl.initialize(props, this, exceptions);
            impl.open();
        } catch (RuntimeException e) {
            throw exceptions.wrapException(e);
        }
        impl.addWarnings(warnings);
        if (schema == null) schema = props.getProperty("DatabaseName");
    }

    /** The version of the driver, major.minor.patch from its &lt;root&gt;.properties, then the build. */
    public String getDriverVersion() {
        Properties p = driverProperties();
        String version = p.getProperty("version", "0.0.0");
        String build = p.getProperty("buildid");
        return build == null ? version : version + "." + build;
    }

    public int getDriverMajorVersion() {
        return BaseDriver.versionPart(driverProperties(), 0);
    }

    public int getDriverMinorVersion() {
        return BaseDriver.versionPart(driverProperties(), 1);
    }

    /** The driver's &lt;root&gt;.properties, read once. */
    private synchronized Properties driverProperties() {
        if (driverProperties == null) {
            String root = driverName == null ? "" : driverName.toLowerCase();
            try {
                driverProperties = new StreamSource(BaseConnection.class, "/com/zalmeto/aperturedatastudio/jdbc/" + root + "/" + root + ".properties").loadProperties();
            } catch (IOException e) {
                driverProperties = new Properties();
            }
        }
        return driverProperties;
    }

    /** A bulk load into this connection's tables (DDBulkLoadFactory). */
    @Override
    public DDBulkLoad createBulkLoadObject() throws SQLException {
        checkOpen();
        return impl.createBulkLoadObject();
    }

    /** The data source's identifier of the connection's session. */
    public String getSessionId() throws SQLException {
        checkOpen();
        return impl.getSessionId();
    }

    /** Fails with 6009 when the connection is closed or unusable. */
    void checkOpen() throws SQLException {
        if (closed || impl == null || impl.state == 1) throw getExceptions().createException(6009);
    }

    @Override
    public Statement createStatement() throws SQLException {
        return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, holdability);
    }

    @Override
    public Statement createStatement(int type, int concurrency) throws SQLException {
        return createStatement(type, concurrency, holdability);
    }

    @Override
    public Statement createStatement(int type, int concurrency, int holdability) throws SQLException {
        checkOpen();
        return DriverNames.factory.createStatement(this, type, concurrency, holdability);
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, holdability);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int type, int concurrency) throws SQLException {
        return prepareStatement(sql, type, concurrency, holdability);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int type, int concurrency, int holdability) throws SQLException {
        checkOpen();
        return DriverNames.factory.createPreparedStatement(this, sql, type, concurrency, holdability, false, null, null);
    }

    /** Generated keys are asked for with RETURN_GENERATED_KEYS. */
    @Override
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        checkOpen();
        return DriverNames.factory.createPreparedStatement(this, sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY,
                holdability, autoGeneratedKeys == Statement.RETURN_GENERATED_KEYS, null, null);
    }

    /** The generated keys of the columns at these positions. */
    @Override
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        String[] names = new String[columnIndexes.length];
        for (int i = 0; i < names.length; i++) names[i] = Integer.toString(columnIndexes[i]);
        return prepareStatement(sql, names);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        checkOpen();
        return DriverNames.factory.createPreparedStatement(this, sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY,
                holdability, true, null, columnNames);
    }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException {
        return prepareCall(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, holdability);
    }

    @Override
    public CallableStatement prepareCall(String sql, int type, int concurrency) throws SQLException {
        return prepareCall(sql, type, concurrency, holdability);
    }

    @Override
    public CallableStatement prepareCall(String sql, int type, int concurrency, int holdability) throws SQLException {
        checkOpen();
        return DriverNames.factory.createCallableStatement(this, sql, type, concurrency, holdability);
    }

    /** The statement as the data source gets it: JDBC escapes rewritten by the driver's dialect. */
    @Override
    public String nativeSQL(String sql) throws SQLException {
        checkOpen();
        return new SqlStatement(sql, SqlStatement.FLAG_BRACES, false, impl.getConnectionContext(), getExceptions()).getSqlText();
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        checkOpen();
        impl.setAutoCommit(autoCommit);
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        checkOpen();
        return impl.getAutoCommit();
    }

    @Override
    public void commit() throws SQLException {
        checkOpen();
        impl.commit();
    }

    @Override
    public void rollback() throws SQLException {
        checkOpen();
        impl.rollback();
    }

    @Override
    public void close() throws SQLException {
        if (closed) return;
        closed = true;
        if (impl != null && impl.baseConnection == this) impl.close();
    }

    @Override
    public boolean isClosed() {
        return closed || impl == null || impl.state == 1;
    }

    @Override
    public synchronized DatabaseMetaData getMetaData() throws SQLException {
        checkOpen();
        if (metaData == null) metaData = DriverNames.factory.createDatabaseMetaData(this, impl.createDatabaseMetaData());
        return metaData;
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException {
        checkOpen();
        impl.setReadOnly(readOnly);
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        checkOpen();
        return impl.isReadOnly();
    }

    /** A connection without catalogs ignores the catalog name, as JDBC allows. */
    @Override
    public void setCatalog(String catalog) throws SQLException {
        checkOpen();
        if (getMetaData().supportsCatalogsInDataManipulation()) this.catalog = catalog;
    }

    @Override
    public String getCatalog() throws SQLException {
        checkOpen();
        return catalog;
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        checkOpen();
        impl.setTransactionIsolation(level);
        isolation = level;
    }

    @Override
    public int getTransactionIsolation() {
        return isolation;
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        checkOpen();
        impl.addWarnings(warnings);
        return warnings.get();
    }

    @Override
    public void clearWarnings() throws SQLException {
        checkOpen();
        warnings.clear();
    }

    @Override
    public Map<String, Class<?>> getTypeMap() {
        return typeMap;
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> map) {
        typeMap = map;
    }

    /** Result sets close at commit: only CLOSE_CURSORS_AT_COMMIT is kept. */
    @Override
    public void setHoldability(int holdability) throws SQLException {
        checkOpen();
        if (holdability != ResultSet.CLOSE_CURSORS_AT_COMMIT) throw new SQLFeatureNotSupportedException("HOLD_CURSORS_OVER_COMMIT");
        this.holdability = holdability;
    }

    @Override
    public int getHoldability() {
        return holdability;
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        throw new SQLFeatureNotSupportedException("savepoints");
    }

    @Override
    public Savepoint setSavepoint(String name) throws SQLException {
        throw new SQLFeatureNotSupportedException("savepoints");
    }

    @Override
    public void rollback(Savepoint savepoint) throws SQLException {
        throw new SQLFeatureNotSupportedException("savepoints");
    }

    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        throw new SQLFeatureNotSupportedException("savepoints");
    }

    /** An empty character LOB held in memory. */
    @Override
    public Clob createClob() throws SQLException {
        checkOpen();
        return new ClobImpl(new BufferedClob(getExceptions(), new StringReader("")), this, getExceptions());
    }

    @Override
    public Blob createBlob() throws SQLException {
        throw new SQLFeatureNotSupportedException("createBlob");
    }

    @Override
    public NClob createNClob() throws SQLException {
        throw new SQLFeatureNotSupportedException("createNClob");
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        throw new SQLFeatureNotSupportedException("createSQLXML");
    }

    /** Valid while open and the driver side is usable. */
    @Override
    public boolean isValid(int timeout) throws SQLException {
        if (timeout < 0) throw getExceptions().createException(6010);
        return !isClosed();
    }

    @Override
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        if (value == null) clientInfo.remove(name);
        else clientInfo.setProperty(name, value);
    }

    @Override
    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        clientInfo.clear();
        if (properties != null) clientInfo.putAll(properties);
    }

    @Override
    public String getClientInfo(String name) {
        return clientInfo.getProperty(name);
    }

    @Override
    public Properties getClientInfo() {
        Properties copy = new Properties();
        copy.putAll(clientInfo);
        return copy;
    }

    @Override
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        throw new SQLFeatureNotSupportedException("createArrayOf");
    }

    @Override
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        throw new SQLFeatureNotSupportedException("createStruct");
    }

    @Override
    public void setSchema(String schema) throws SQLException {
        checkOpen();
        this.schema = schema;
    }

    @Override
    public String getSchema() throws SQLException {
        checkOpen();
        return schema;
    }

    @Override
    public void abort(Executor executor) throws SQLException {
        if (executor == null) throw getExceptions().createException(6010);
        // Marked closed at once; the driver side is closed on the executor (close() would return early now).
        boolean open = !closed;
        closed = true;
        ConnectionImpl target = impl;
        if (open && target != null && target.baseConnection == this) {
            executor.execute(() -> {
                try {
                    target.close();
                } catch (SQLException ignored) {
                    // the connection is marked closed either way
                }
            });
        }
    }

    @Override
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        checkOpen();
        networkTimeout = milliseconds;
    }

    @Override
    public int getNetworkTimeout() {
        return networkTimeout;
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) return iface.cast(this);
        if (iface.isInstance(impl)) return iface.cast(impl);
        throw new SQLException("Not a wrapper of " + iface.getName());
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) {
        return iface.isInstance(this) || iface.isInstance(impl);
    }
}
