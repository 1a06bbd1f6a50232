package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.jdbc;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseConnectionProperties;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.DatabaseMetaDataImpl;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseExceptions;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseStatement;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseWarnings;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.ConnectionContext;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.ConnectionImpl;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.ConnectionInfo;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.DriverNames;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.ValueFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.CloudSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.persist.HsqlProperties;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.result.QueryResult;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.ClientUtils;

import java.io.File;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Calendar;
import java.util.Properties;
import java.util.TimeZone;

/**
 * The driver side of a connection of a driver on the embedded SQL engine: it opens a CloudSession
 * (in process for connectionMode 0, or over a socket or a broker), sends the statements' requests
 * to it and keeps the connection's calendar, fetch size and schema-map location.
 */
public abstract class BasePhoenixConnection extends ConnectionImpl {

    /** How the session is reached: 0 in process, 1 socket, 2 broker, 3 broker-launched server. */
    public int connectionMode;

    /** The driver's name (the adapter) and the user of the connection. */
    public final ConnectionInfo driverInfo = new ConnectionInfo();

    /** The session all requests go to, set by connect. */
    public CloudSession remote;

    public boolean isClosed;

    private Calendar calendar = Calendar.getInstance();
    private ConnectionContext syntax;

    protected BasePhoenixConnection() {
        driverInfo.adapterName = DriverNames.getSimpleNameWithoutSuffix(getClass().getName(), "ImplConnection");
    }

    /** The data source's name of a native type code. */
    public abstract String getNativeTypeName(int typeCode);

    /** The metadata of this connection; drivers with their own answers override it. */
    @Override
    protected DatabaseMetaDataImpl createDatabaseMetaData() throws SQLException {
        return createMetaData();
    }

    protected abstract DatabaseMetaDataImpl createMetaData() throws SQLException;

    /** Lets the driver add or change properties of the connect request; none by default. */
    public void applyConnectionProperties(Properties connectProps) throws SQLException {
    }

    /** The user name to connect as: the given one, else the operating-system user. */
    public String resolveUser(String user) {
        return user.isEmpty() ? System.getProperty("user.name", "") : user;
    }

    /** Characters unusable in file names become '_'. */
    public static String normalizeDatabaseName(String name) {
        return name.replaceAll("[^A-Za-z0-9_.\\-]", "_");
    }

    /** The folder of the schema-map databases of a driver, under the client's data folder. */
    public static String databasePath(String name) {
        return new File(new File(ClientUtils.getDataDirectory(), "zalmeto"), name.toLowerCase()).getPath();
    }

    /**
     * The schema-map database (a path without extension): the SchemaMap property when set (its
     * ".config" removed; a folder gets a file named after the map prefix), else a file named after
     * the database, or the map prefix, in the driver's folder.
     */
    public static String resolveDatabase(String databaseName, String mapPrefix, String adapterName,
                                         BaseConnectionProperties props, BaseExceptions exceptions) throws SQLException {
        String prefix = normalizeDatabaseName(mapPrefix == null || mapPrefix.isEmpty() ? "default" : mapPrefix);
        String schemaMap = props.getProperty("SchemaMap");
        if (schemaMap != null && !schemaMap.isEmpty()) {
            if (schemaMap.endsWith(".config")) schemaMap = schemaMap.substring(0, schemaMap.length() - ".config".length());
            File map = new File(schemaMap);
            return map.isDirectory() ? new File(map, prefix).getPath() : map.getPath();
        }
        String name = databaseName == null || databaseName.isEmpty() ? prefix : normalizeDatabaseName(databaseName);
        return new File(databasePath(adapterName), name).getPath();
    }

    /**
     * The logging configuration file: the given file when it exists, else that name in the schema's
     * folder of the client data folder; null when there is none.
     */
    public static String resolveLogConfigFile(String logConfigFile, String schemaName) {
        if (logConfigFile == null || logConfigFile.isEmpty()) return null;
        File file = new File(logConfigFile);
        if (!file.isAbsolute() && !file.exists()) file = new File(new File(ClientUtils.getDataDirectory(), schemaName), logConfigFile);
        return file.exists() ? file.getAbsolutePath() : null;
    }

    /** Appends key=value, the value quoted when it holds separators. */
    public void appendOption(StringBuilder sb, String key, Object value) {
        sb.append(key).append('=').append(StringUtils.quote(String.valueOf(value), '"'));
    }

    /** Values are read in the client's local time zone when this is true. */
    public void setApplyClientTimezone(boolean applyClientTimezone) {
        if (applyClientTimezone) calendar = Calendar.getInstance();
    }

    /** The calendar of the connection's values gets this time zone (an ID such as "UTC"). */
    public void setClientTimezone(String timeZone) {
        calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
    }

    public Calendar getCalendar() {
        return calendar;
    }

    /** Connects: the driver's connect properties are applied, then the session is opened. */
    public void connect(Properties connectProps, String url) throws SQLException {
        applyConnectionProperties(connectProps);
        boolean readOnly = connectionProperties.getBoolean("ReadOnly");
        int maxRows = getIntProperty("MaxRows", 0);
        try {
            remote = CloudSession.open(this, new HsqlProperties(connectProps), url,
                    maxRows, getIntProperty("MaxMemoryRows", 0), connectionMode, readOnly);
        } catch (SqlException e) {
            throw wrapException(e);
        }
        driverInfo.userName = connectProps.getProperty("clouduser");
        driverInfo.connectionId = connectProps.getProperty("__connectionid");
        isClosed = false;
        // the JDBC schema is the engine's default schema (DatabaseName as the driver's rules name it)
        if (baseConnection != null) baseConnection.setSchema(remote.getSession() != null
                ? remote.getSession().getDefaultSchema().name : connectProps.getProperty("clouddefaultschema"));
    }

    public CloudSession getSession() {
        return remote;
    }

    public int getIntProperty(String name, int defaultValue) {
        String value = connectionProperties == null ? null : connectionProperties.getProperty(name);
        if (value == null || value.trim().isEmpty()) return defaultValue;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public String getStringProperty(String name, String defaultValue) {
        String value = connectionProperties == null ? null : connectionProperties.getProperty(name);
        return value == null ? defaultValue : value;
    }

    /** The value the driver's property template proposes for an unset property. */
    public Object getProposedValue(String name) {
        return getPropertyValue(name);
    }

    @Override
    public com.zalmeto.aperturedatastudio.jdbc.extensions.DDBulkLoad createBulkLoadObject() {
        return new BulkInsertStatement(this);
    }

    /** The engine session's id (in process), else the connection's id given at connect. */
    @Override
    public String getSessionId() {
        com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlSession session = remote == null ? null : remote.getSession();
        return session != null ? Long.toString(session.getSessionId()) : driverInfo.connectionId;
    }

    /** Moves the session's warnings into a bulk load's status. */
    public void checkWarnings(com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BulkLoadBase.Status status) {
        SqlException[] list = remote == null ? null : remote.takeWarnings();
        if (list == null) return;
        for (SqlException w : list) status.addWarning(new SQLWarning(w.getMessage(), w.getSQLState(), w.getVendorCode()));
    }

    /** Moves the session's warnings into the given chain. */
    @Override
    public void addWarnings(BaseWarnings warnings) throws SQLException {
        SqlException[] list = remote == null ? null : remote.takeWarnings();
        if (list == null) return;
        for (SqlException w : list) {
            warnings.add(new SQLWarning(w.getMessage(), w.getSQLState(), w.getVendorCode()));
        }
    }

    public SQLException wrapException(SqlException e) {
        SQLException sqle = new SQLException(e.getMessage(), e.getSQLState(), e.getVendorCode());
        sqle.initCause(e);
        return sqle;
    }

    /** The error of an error result. */
    public SQLException createException(QueryResult result) {
        return new SQLException(result.getErrorMessage(), result.getErrorSqlState(), result.getErrorCode());
    }

    public boolean supportsRowId() {
        return remote != null && remote.getRowIdColumnName() != null;
    }

    /** Rows fetched per request (FetchSize, 0 for all). */
    public int getFetchSize() {
        return getIntProperty("FetchSize", CloudSession.DEFAULT_FETCH_SIZE);
    }

    /** An engine value as a data value of the given format. */
    public DataValue convertValue(Object value, int format) throws SQLException {
        return ValueFactory.INSTANCE.createValue(value, format);
    }

    public ConnectionInfo getConnectionInfo() {
        return driverInfo;
    }

    /** Values come from the engine in memory, so streams over them are buffered. */
    @Override
    public boolean isBuffered() {
        return true;
    }

    @Override
    public BaseStatement createImplStatement() throws SQLException {
        return new PhoenixStatement(this);
    }

    @Override
    public synchronized ConnectionContext getConnectionContext() {
        if (syntax == null) syntax = new SqlSyntax(this);
        return syntax;
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        try {
            remote.setAutoCommit(autoCommit);
        } catch (SqlException e) {
            throw wrapException(e);
        } catch (Exception e) {
            throw exceptions.wrapException(e);
        }
    }

    @Override
    public boolean getAutoCommit() {
        return remote.getAutoCommit();
    }

    /** Ends the transaction (action 0). */
    @Override
    public void commit() throws SQLException {
        try {
            remote.setTransactionIsolation0();
        } catch (SqlException e) {
            throw wrapException(e);
        }
    }

    /** Rolls the transaction back (action 1). */
    @Override
    public void rollback() throws SQLException {
        try {
            remote.setTransactionIsolation1();
        } catch (SqlException e) {
            throw wrapException(e);
        }
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException {
        try {
            remote.setReadOnly(readOnly);
        } catch (SqlException e) {
            throw wrapException(e);
        }
    }

    @Override
    public boolean isReadOnly() {
        return remote.isReadOnly();
    }

    /**
     * The engine runs every transaction as READ COMMITTED; besides that level only 2112, the
     * driver-specific level the portal's schema handler and console set, is taken. Others are refused.
     */
    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        if (level != java.sql.Connection.TRANSACTION_READ_COMMITTED && level != 2112) throw exceptions.createException(6006);
    }

    @Override
    public void close() throws SQLException {
        if (isClosed) return;
        isClosed = true;
        state = 1;
        if (remote != null) remote.close();
    }
}
