package com.zalmeto.aperturedatastudio.jdbc.redshift.base;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLWarning;

/**
 * The driver side of a connection. Applications see it through {@link #jdbcConnection}, the
 * java.sql.Connection that forwards to it.
 */
public abstract class ConnectionBase
{
    public BaseExceptions exceptions;
    public BaseConnectionProperties connectionProperties;
    /** The driver that opened this connection, and the URL it was given. */
    protected BaseDriver driver;
    protected String url;
    /** The java.sql.Connection handed to the application for this connection. */
    protected Connection jdbcConnection;
    protected String serverVersion;
    protected boolean autoCommit = true;
    protected boolean readOnly;
    protected boolean closed;
    private AbstractDatabaseMetaData metaData;

    /** Opens the connection with the given properties (serverName, portNumber, databaseName, user, password, ...). */
    public void open(BaseMessages messages, BaseConnectionProperties properties) throws SQLException
    {
        exceptions = new BaseExceptions(messages);
        connectionProperties = properties;
        jdbcConnection = new BaseJdbcConnection(this);
        connect();
        initServerVersion();
    }

    /** Connects to the server named by connectionProperties. */
    protected abstract void connect() throws SQLException;

    protected abstract BaseStatement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException;

    public abstract int getDefaultPort();

    /** Sets serverVersion. */
    protected abstract void initServerVersion() throws SQLException;

    public abstract boolean supportsCatalogs();

    /** Catalogs are used when the server supports them. */
    public boolean catalogsEnabled()
    {
        return supportsCatalogs();
    }

    protected abstract AbstractDatabaseMetaData createDatabaseMetaData() throws SQLException;

    public boolean supportsSavepoints()
    {
        return false;
    }

    public String stripTrailingSemicolons(String sql)
    {
        return sql;
    }

    /** Runs a statement that returns no rows, such as a transaction command. */
    public abstract void executeSimple(String sql) throws SQLException;

    public abstract String getCurrentDatabase();

    public abstract String getCurrentUser() throws SQLException;

    public abstract SQLWarning getWarnings();

    public abstract void clearWarnings();

    /** Ends the session with the server. */
    protected abstract void disconnect() throws SQLException;

    public Connection getJdbcConnection()
    {
        return jdbcConnection;
    }

    public AbstractDatabaseMetaData getMetaData() throws SQLException
    {
        if (metaData == null) metaData = createDatabaseMetaData();
        return metaData;
    }

    public void setAutoCommit(boolean autoCommit) throws SQLException
    {
        if (autoCommit == this.autoCommit) return;
        executeSimple(autoCommit ? "COMMIT" : "BEGIN");
        this.autoCommit = autoCommit;
    }

    public boolean getAutoCommit()
    {
        return autoCommit;
    }

    /** Ends the transaction; without auto-commit the next one begins at once. */
    public void endTransaction(boolean commit) throws SQLException
    {
        if (autoCommit) throw exceptions.createException(6201, null, "25000");
        executeSimple(commit ? "COMMIT" : "ROLLBACK");
        executeSimple("BEGIN");
    }

    public void close() throws SQLException
    {
        if (closed) return;
        closed = true;
        disconnect();
    }

    public boolean isClosed()
    {
        return closed;
    }

    public void checkOpen() throws SQLException
    {
        if (closed) throw exceptions.createException(6202, null, "08003");
    }
}
