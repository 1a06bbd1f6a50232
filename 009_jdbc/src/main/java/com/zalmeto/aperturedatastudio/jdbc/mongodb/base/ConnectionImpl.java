package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import java.sql.SQLException;

/**
 * The driver-specific side of a connection, loaded by DriverNames as &lt;Driver&gt;ImplConnection.
 * State 1 marks it closed or no longer usable. BaseConnection sets the properties, the exceptions
 * and itself here before it calls initialize and open; statements get their driver side from
 * createImplStatement.
 */
public abstract class ConnectionImpl {

    public int state;

    public BaseConnectionProperties connectionProperties;

    public BaseExceptions exceptions;

    /** The JDBC connection this implementation serves. */
    public BaseConnection baseConnection;

    /** Whether streams over large values of this connection are buffered. */
    public abstract boolean isBuffered();

    public abstract void initialize(BaseConnectionProperties props, BaseConnection connection, BaseExceptions exceptions)
            throws SQLException;

    /** Connects to the data source. */
    public abstract void open() throws SQLException;

    public abstract void close() throws SQLException;

    /** The data source's answers for DatabaseMetaData. */
    protected abstract DatabaseMetaDataImpl createDatabaseMetaData() throws SQLException;

    protected abstract void loadDriverPropertyInfos(BaseDriverPropertyInfos infos);

    public abstract Object getPropertyValue(String propertyName);

    public abstract String getProductName();

    public abstract String getDatabaseProductName() throws SQLException;

    public abstract boolean isNativeConnection();

    /** The driver side of a new statement of this connection. */
    public abstract BaseStatement createImplStatement() throws SQLException;

    /** How the connection's dialect writes the JDBC escapes. */
    public abstract ConnectionContext getConnectionContext();

    public abstract void setAutoCommit(boolean autoCommit) throws SQLException;

    public abstract boolean getAutoCommit() throws SQLException;

    public abstract void commit() throws SQLException;

    public abstract void rollback() throws SQLException;

    public abstract void setReadOnly(boolean readOnly) throws SQLException;

    public abstract boolean isReadOnly() throws SQLException;

    public abstract void setTransactionIsolation(int level) throws SQLException;

    /** The bulk load object of this connection (BaseConnectionInternal). */
    public abstract com.zalmeto.aperturedatastudio.jdbc.extensions.DDBulkLoad createBulkLoadObject() throws SQLException;

    /** The data source's identifier of this connection's session. */
    public abstract String getSessionId() throws SQLException;

    /** Warnings the data source returned since the last call. */
    public abstract void addWarnings(BaseWarnings warnings) throws SQLException;

}
