package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import com.zalmeto.aperturedatastudio.jdbc.extensions.DDBulkLoad;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The driver side of a JDBC connection, made by an adapter (its ImplConnection class): what the
 * JDBC connection (BaseConnection) asks of the data source. It opens and closes the session,
 * makes the driver side of statements, runs transactions and answers the connection's metadata.
 */
public abstract class BaseImplConnection {

    /** The JDBC connection this one serves. */
    public BaseConnection jdbcConnection;
    /** The errors of the connection. */
    public BaseExceptions exceptions = new BaseExceptions();
    private int transactionIsolation = Connection.TRANSACTION_READ_COMMITTED;
    private BaseDatabaseMetaData metaData;

    /** Opens the session with the connection's properties. */
    public abstract void open(BaseConnectionProperties props) throws SQLException;

    public abstract void close() throws SQLException;

    public abstract boolean isClosed();

    /** A new driver side of a statement. */
    public abstract BaseStatement createStatement() throws SQLException;

    public abstract void commit() throws SQLException;

    public abstract void rollback() throws SQLException;

    public abstract void setAutoCommit(boolean autoCommit) throws SQLException;

    public abstract boolean getAutoCommit() throws SQLException;

    public abstract void setReadOnly(boolean readOnly) throws SQLException;

    public abstract boolean isReadOnly() throws SQLException;

    /** The bulk load object of the connection (DDBulkLoadFactory hands it out). */
    public abstract DDBulkLoad createBulkLoadObject() throws SQLException;

    /** The name of the data source's product. */
    public abstract String getProductName();

    /** The data source's name of a type, by its type id. */
    public abstract String getTypeName(int type);

    protected abstract String getCatalog() throws SQLException;

    protected abstract BaseDatabaseMetaData createMetaData() throws SQLException;

    /**
     * False when the connection keeps no transactions of its own: those of the data source are
     * used, at the isolation level getTransactionIsolation reports whatever is set.
     */
    protected boolean supportsLocalTransactions() {
        return true;
    }

    protected int getTransactionIsolation() throws SQLException {
        return transactionIsolation;
    }

    /** The isolation level the connection reports until one is set. */
    protected void setDefaultTransactionIsolation(int level) {
        transactionIsolation = level;
    }

    /** The connection's DatabaseMetaData, made once. */
    public BaseDatabaseMetaData getMetaData() throws SQLException {
        if (metaData == null) {
            metaData = createMetaData();
        }
        return metaData;
    }
}
