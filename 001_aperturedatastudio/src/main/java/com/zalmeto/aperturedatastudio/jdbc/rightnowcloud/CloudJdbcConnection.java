package com.zalmeto.aperturedatastudio.jdbc.rightnowcloud;

import com.zalmeto.aperturedatastudio.jdbc.base.BaseConnectionInternal;
import com.zalmeto.aperturedatastudio.jdbc.extensions.DDBulkLoad;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.PropertyStringParser;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.JniCommunicator;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.ProtocolMessage;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.persist.PersistentProperties;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.rowio.ReplyWriter;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * The java.sql.Connection of a cloud driver: each call is a request of the in-process protocol
 * to the session of the embedded SQL engine, sent through JniCommunicator.execute.
 */
public class CloudJdbcConnection implements Connection, BaseConnectionInternal {

    final CloudConnection owner;
    private final JniCommunicator engine;
    final GregorianCalendar calendar = new GregorianCalendar();
    private final int sessionId;
    private boolean autoCommit = true;
    private boolean closed;
    private String schema;
    private SQLWarning warnings;

    /**
     * Opens the engine's session: the connect request carries the read-only flag, the
     * properties, the sensitive values and the database name.
     */
    CloudJdbcConnection(CloudConnection owner, PersistentProperties properties, String sensitiveProperties) throws SQLException {
        this.owner = owner;
        String database = properties.getProperty("database");
        engine = new JniCommunicator(database, owner.connectProps.getOption("logconfigfile"));
        ReplyWriter request = new ReplyWriter(null, calendar);
        request.writeInt(ProtocolMessage.CONNECT);
        request.writeInt(0);
        request.writeInt(0);
        request.writeInt(owner.readOnly ? 1 : 0);
        request.writeString(PropertyStringParser.serialize(properties.getValues()));
        request.writeString(sensitiveProperties);
        request.writeString(database);
        request.writeInt(0);
        request.writeInt(0);
        CloudReply reply = send(request);
        if (reply.error != null)
            throw new SQLException(reply.error.getMessage(), "08001", reply.error.getErrorCode(), reply.error);
        sessionId = reply.connectionId;
        schema = properties.getProperty("cloudschema");
    }

    /** A request of the type about the statement, on this connection's session. */
    ReplyWriter request(int type, int statementId) throws SQLException {
        if (closed)
            throw new SQLException("The connection is closed", "08003");
        ReplyWriter request = new ReplyWriter(null, calendar);
        request.writeInt(type);
        request.writeInt(statementId);
        request.writeInt(sessionId);
        return request;
    }

    /** Sends the request and reads the reply; its warnings are kept on the connection. */
    synchronized CloudReply send(ReplyWriter request) throws SQLException {
        CloudReply reply = CloudReply.decode(engine.execute(request.toByteArray()), calendar);
        if (reply.warnings != null) {
            if (warnings == null)
                warnings = reply.warnings;
            else
                warnings.setNextWarning(reply.warnings);
        }
        return reply;
    }

    /** Sends the request; an error reply is thrown. */
    CloudReply call(ReplyWriter request) throws SQLException {
        CloudReply reply = send(request);
        if (reply.error != null)
            throw reply.error;
        return reply;
    }

    /** Runs SQL text of a session command, e.g. SET AUTOCOMMIT. */
    private void command(String sql) throws SQLException {
        ReplyWriter request = request(ProtocolMessage.EXEC_DIRECT, 0);
        request.writeInt(0);
        request.writeString(sql);
        call(request);
    }

    @Override
    public Statement createStatement() throws SQLException {
        return new CloudStatement(this, null);
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        return createStatement();
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return createStatement();
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return new CloudStatement(this, sql);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        return prepareStatement(sql);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return prepareStatement(sql);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        return prepareStatement(sql);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        return prepareStatement(sql);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        return prepareStatement(sql);
    }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException {
        return new CloudCallableStatement(this, sql);
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        return prepareCall(sql);
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return prepareCall(sql);
    }

    /** The bulk load object of this connection, handed out by DDBulkLoadFactory. */
    @Override
    public DDBulkLoad createBulkLoadObject() {
        return new CloudBulkLoad(this);
    }

    @Override
    public String nativeSQL(String sql) {
        return sql;
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        command(autoCommit ? "SET AUTOCOMMIT TRUE" : "SET AUTOCOMMIT FALSE");
        this.autoCommit = autoCommit;
    }

    @Override
    public boolean getAutoCommit() {
        return autoCommit;
    }

    private void endTransaction(int status) throws SQLException {
        ReplyWriter request = request(ProtocolMessage.END_TRANSACTION, 0);
        request.writeInt(status);
        call(request);
    }

    @Override
    public void commit() throws SQLException {
        endTransaction(0);
    }

    @Override
    public void rollback() throws SQLException {
        endTransaction(1);
    }

    @Override
    public void close() throws SQLException {
        if (!closed) {
            call(request(ProtocolMessage.DISCONNECT, 0));
            closed = true;
        }
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        return (DatabaseMetaData) owner.createMetaData();
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException {
        owner.applyReadOnly(readOnly);
        command(readOnly ? "SET READONLY TRUE" : "SET READONLY FALSE");
    }

    @Override
    public boolean isReadOnly() {
        return owner.readOnly;
    }

    @Override
    public void setCatalog(String catalog) {
        // the catalog is the database of the connection; it cannot change
    }

    @Override
    public String getCatalog() {
        return owner.catalog;
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        if (level != TRANSACTION_NONE)
            throw new SQLFeatureNotSupportedException("Transaction isolation " + level);
    }

    @Override
    public int getTransactionIsolation() {
        return TRANSACTION_NONE;
    }

    @Override
    public SQLWarning getWarnings() {
        return warnings;
    }

    @Override
    public void clearWarnings() {
        warnings = null;
    }

    @Override
    public Map<String, Class<?>> getTypeMap() {
        return new java.util.HashMap<String, Class<?>>();
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        throw new SQLFeatureNotSupportedException("setTypeMap");
    }

    @Override
    public void setHoldability(int holdability) {
    }

    @Override
    public int getHoldability() {
        return java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        throw new SQLFeatureNotSupportedException("Savepoint");
    }

    @Override
    public Savepoint setSavepoint(String name) throws SQLException {
        throw new SQLFeatureNotSupportedException("Savepoint");
    }

    @Override
    public void rollback(Savepoint savepoint) throws SQLException {
        throw new SQLFeatureNotSupportedException("Savepoint");
    }

    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        throw new SQLFeatureNotSupportedException("Savepoint");
    }

    @Override
    public Clob createClob() throws SQLException {
        throw new SQLFeatureNotSupportedException("Clob");
    }

    @Override
    public Blob createBlob() throws SQLException {
        throw new SQLFeatureNotSupportedException("Blob");
    }

    @Override
    public NClob createNClob() throws SQLException {
        throw new SQLFeatureNotSupportedException("NClob");
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        throw new SQLFeatureNotSupportedException("SQLXML");
    }

    @Override
    public boolean isValid(int timeout) {
        return !closed;
    }

    @Override
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        throw new SQLClientInfoException();
    }

    @Override
    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        throw new SQLClientInfoException();
    }

    @Override
    public String getClientInfo(String name) {
        return null;
    }

    @Override
    public Properties getClientInfo() {
        return new Properties();
    }

    @Override
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        throw new SQLFeatureNotSupportedException("Array");
    }

    @Override
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        throw new SQLFeatureNotSupportedException("Struct");
    }

    @Override
    public void setSchema(String schema) throws SQLException {
        command("SET SCHEMA \"" + schema.replace("\"", "\"\"") + "\"");
        this.schema = schema;
    }

    @Override
    public String getSchema() {
        return schema;
    }

    @Override
    public void abort(Executor executor) throws SQLException {
        close();
    }

    @Override
    public void setNetworkTimeout(Executor executor, int milliseconds) {
    }

    @Override
    public int getNetworkTimeout() {
        return 0;
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this))
            return iface.cast(this);
        throw new SQLException("Not a wrapper of " + iface.getName());
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) {
        return iface.isInstance(this);
    }
}
