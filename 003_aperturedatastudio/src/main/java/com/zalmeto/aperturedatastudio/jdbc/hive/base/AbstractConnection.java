package com.zalmeto.aperturedatastudio.jdbc.hive.base;

import com.zalmeto.aperturedatastudio.jdbc.extensions.DDBulkLoad;

import java.io.IOException;
import java.net.Socket;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/**
 * The server-specific half of a connection: {@link BaseConnection} is the java.sql.Connection that
 * the application holds, this is what it delegates to.
 */
public abstract class AbstractConnection {
    public BaseConnection connection;
    public BaseConnectionProperties connectionProperties;
    public BaseExceptions exceptions;
    public ConnectionContext warnings;
    public boolean openStarted;
    public boolean openIncomplete = true;
    protected String currentSchema;
    protected String catalog;
    protected int transactionIsolation = Connection.TRANSACTION_NONE;
    /** The server's types by name, from getSchemaInfoFactory(). */
    public TypeInfoProvider typeInfos;

    /** Called by BaseConnection before open(). */
    public void attach(BaseConnection owner, BaseConnectionProperties props, BaseExceptions ex, ConnectionContext ctx) {
        connection = owner;
        connectionProperties = props;
        exceptions = ex;
        warnings = ctx;
        currentSchema = props.get("databaseName");
        typeInfos = getSchemaInfoFactory();
    }

    public abstract void open() throws SQLException;
    public abstract void close() throws SQLException;
    public void reset() throws SQLException {}
    protected void resetSession() throws SQLException {}
    protected void validateOpen() throws SQLException {}
    protected void closeTransport() throws SQLException {}
    public void applyProperties(Properties info) throws SQLException {}
    protected void describeDriverProperties(BaseDriverPropertyInfos infos) {}

    /** The settings this connection understands, for Driver.getPropertyInfo. */
    public java.sql.DriverPropertyInfo[] getPropertyInfo(Properties given) {
        BaseDriverPropertyInfos infos = new BaseDriverPropertyInfos(given);
        describeDriverProperties(infos);
        return infos.toArray();
    }
    public void applyDefaultOrderByLimit(BaseConnectionProperties ctx, BaseConnection connection, BaseExceptions exceptions) throws SQLException {}
    public void mergeProperties(BaseConnectionProperties localProperties, BaseConnectionProperties extraProperties) throws SQLException {
        if (extraProperties == null) return;
        for (String name : extraProperties.getProperties().stringPropertyNames()) {
            if (!localProperties.hasProperty(name)) localProperties.put(name, extraProperties.get(name));
        }
    }

    protected abstract SessionHandler createSessionHandler(int executeCode, int handleCode) throws SQLException;
    protected abstract BaseDatabaseMetaData getMetaDataProvider() throws SQLException;
    public abstract FunctionTranslator createFunctionTranslator() throws SQLException;
    public TypeInfoProvider getSchemaInfoFactory() { return null; }

    public CommandHandler createCommandHandler(int code, BufferOptions bo) {
        return new StringCell(connection);
    }

    public CommandHandler newStringCell() { return new StringCell(connection); }
    public CommandHandler newIntCell() { return new IntCell(connection); }

    /** The pieces of a statement text cut at its parameter markers. */
    public java.util.List<String> tokenize(String sql) { return ParsedSql.tokenize(sql); }

    public DDBulkLoad createBulkLoadObject() throws SQLException {
        throw exceptions.createException(7003, "HY024");
    }

    public String getCurrentSchemaName() { return currentSchema; }
    protected String getCatalog() throws SQLException { return catalog; }
    public String toNativeSql(String sql) { return sql; }
    public Socket getTransportSocket() { return null; }
    public void setNetworkTimeout(int value) throws IOException {}
    public String getAttribute(String attributeName) throws SQLException { return null; }
    public void setAttribute(String attributeName, Object attributeValue) throws SQLException {}
    protected String[] getSupportedClientOptions() { return null; }
    protected boolean supportsProperty(String column, String value) throws SQLException { return false; }
    public int getProtocolVersion() { return 0; }

    protected int getTransactionIsolation() throws SQLException { return transactionIsolation; }
    protected void setTransactionIsolation(int level) throws SQLException { transactionIsolation = level; }
    protected void checkTransactionSupport() throws SQLException {}
    public boolean supportsTransactions() { return false; }
    protected boolean supportsSetCatalog() { return false; }
    protected boolean supportsReauthentication() { return false; }
    public boolean supportsPrepareStatement() { return true; }
    public boolean isBatchSupported() { return false; }
    public boolean isStreamingSupported() { return false; }
    public boolean supportsNamedParameters() { return false; }
    public boolean supportsProbeBindDescribe() { return false; }
    public boolean isAsyncExecuteEnabled() { return false; }

    protected void setClientApplicationName(String value) throws SQLException {}
    protected void setClientUser(String value) throws SQLException {}
    protected void setClientHostName(String value) throws SQLException {}
    protected void setClientAccountingInfo(String value) throws SQLException {}

    /** Delegation tokens need a server that issues them; the base has none. */
    protected String getDelegationToken(String owner, String renewer) throws SQLException {
        throw exceptions.createException(7001);
    }
    protected void cancelDelegationToken(String tokenString) throws SQLException {
        throw exceptions.createException(7001);
    }
    protected void renewDelegationToken(String tokenString) throws SQLException {
        throw exceptions.createException(7001);
    }
}
