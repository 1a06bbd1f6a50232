package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.jdbc;

import com.zalmeto.aperturedatastudio.jdbc.extensions.DDBulkLoad;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseConnectionProperties;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseData;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseStatement;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseWarnings;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BulkContext;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BulkStatus;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.ConversionTargets;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.DatabaseMetaInfo;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractConnection;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.DriverSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.SqlCheckedException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.SqlException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.result.QueryResult;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.ByteArrayValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.EpochTimestamp;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.SecondsAndNanos;

import java.io.File;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Types;
import java.util.Calendar;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * The phoenix side of a JDBC connection: the session (DriverSession) its statements run on, the
 * properties it was opened with and the calendar its date and time values convert with. It turns
 * the session's errors and warnings into JDBC ones and engine values into the driver's values.
 */
public abstract class ClientConnection extends AbstractConnection {

    private final Calendar calendar = Calendar.getInstance();

    /** The connection's properties (case-insensitive names). */
    public BaseConnectionProperties properties = new BaseConnectionProperties();
    /** The session the statements run on; null until opened. */
    public DriverSession session;
    public boolean isClosed;
    /** The bulk operation of the connection: its table and errors. */
    public BulkContext context;

    public Calendar getCalendar() {
        return calendar;
    }

    /** The raw value of a property, null when not set. */
    public Object getPropertyObject(String name) {
        return properties.getProperty(name);
    }

    /** A property as an int; the default when it is not set or not a number. */
    public int getIntProperty(String name, int defaultValue) {
        String value = properties.getProperty(name);
        try {
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** A property's text; the default when it is not set. */
    public String getStringProperty(String name, String defaultValue) {
        String value = properties.getProperty(name);
        return value == null ? defaultValue : value;
    }

    public boolean hasSession() {
        return session != null;
    }

    /** The rows a result fetches at a time (FetchSize), 0 for all. */
    public int getFetchSize() {
        return getIntProperty("FetchSize", 0);
    }

    /** The type name the data source gives a type id. */
    public String typeNameOf(int rawTypeId) {
        return getTypeName(rawTypeId);
    }

    /** The session's pending warnings into the sink. */
    public void flushWarnings(BaseWarnings sink) {
        takeWarnings(sink == null ? null : sink::add);
    }

    /** The session's pending warnings into the status of a bulk operation. */
    public void checkStatus(BulkStatus status) {
        takeWarnings(w -> status.addWarning(w));
    }

    /** Takes the session's pending warnings, each as a JDBC warning into the sink (dropped without a sink). */
    private void takeWarnings(Consumer<SQLWarning> sink) {
        SqlException[] warnings = session == null ? null : session.takeWarnings();
        if (warnings != null && sink != null) {
            for (SqlException w : warnings) {
                sink.accept(new SQLWarning(w.getMessage(), w.getSQLState(), w.getErrorCode()));
            }
        }
    }

    /** A session error as a JDBC error. */
    public SQLException wrapError(SqlException e) {
        return new SQLException(e.getMessage(), e.getSQLState(), e.getErrorCode(), e);
    }

    /** As wrapError. */
    public SQLException translate(SqlException e) {
        return wrapError(e);
    }

    private SQLException wrapChecked(SqlCheckedException e) {
        return new SQLException(e.getMessage(), "HY000", e);
    }

    /** The error of an error result as a JDBC error. */
    public SQLException resultError(QueryResult result) {
        return new SQLException(result.getErrorText(), result.getSqlState(), result.getErrorCode(), result.getException());
    }

    /** As resultError. */
    public SQLException createError(QueryResult result) {
        return resultError(result);
    }

    public DatabaseMetaInfo getMetaInfo() {
        return new DatabaseMetaInfo(getProductName(), session == null ? null : session.getDatabaseVersion());
    }

    /** An engine value as a value of the driver, by its Java type. */
    public BaseData convertValue(Object cell, ConversionTargets targets) throws SQLException {
        ValueSetter value;
        if (cell == null || cell instanceof String) {
            value = new SmallValue(jdbcConnection);
        } else if (cell instanceof Integer) {
            value = new IntegerValue(jdbcConnection);
        } else if (cell instanceof Long) {
            value = new LongValue(jdbcConnection);
        } else if (cell instanceof BigDecimal) {
            value = new TextValue(jdbcConnection);
        } else if (cell instanceof Double || cell instanceof Float) {
            value = new DoubleValue(jdbcConnection, Types.DOUBLE);
        } else if (cell instanceof Boolean) {
            value = new FixedValue(jdbcConnection);
        } else if (cell instanceof byte[] || cell instanceof ByteArrayValue) {
            value = new BinaryValue(jdbcConnection);
        } else if (cell instanceof EpochTimestamp) {
            value = new TimeValue(jdbcConnection, targets.timeScale);
        } else if (cell instanceof SecondsAndNanos) {
            value = new TimeColumnValue(jdbcConnection, targets.timeScale);
        } else {
            value = new SmallValue(jdbcConnection);
            cell = cell.toString();
        }
        value.setValue(cell);
        return (BaseData) value;
    }

    /** A bulk loader of this connection, its table not named yet. */
    @Override
    public DDBulkLoad createBulkLoadObject() throws SQLException {
        context = new BulkContext(null, exceptions);
        return new BulkLoader(this);
    }

    /** A new driver side of a statement of this connection. */
    @Override
    public BaseStatement createStatement() throws SQLException {
        return new PhoenixStatement(this);
    }

    @Override
    public void close() throws SQLException {
        if (!isClosed) {
            isClosed = true;
            if (session != null) {
                try {
                    session.close();
                } catch (SqlException e) {
                    throw wrapError(e);
                }
            }
        }
    }

    @Override
    public boolean isClosed() {
        return isClosed;
    }

    @Override
    public void commit() throws SQLException {
        try {
            session.commitTransaction();
        } catch (SqlException e) {
            throw wrapError(e);
        }
    }

    @Override
    public void rollback() throws SQLException {
        try {
            session.rollbackTransaction();
        } catch (SqlException e) {
            throw wrapError(e);
        }
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        try {
            session.setAutoCommit(autoCommit);
        } catch (SqlException e) {
            throw wrapError(e);
        } catch (SqlCheckedException e) {
            throw wrapChecked(e);
        }
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        return session.getAutoCommit();
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException {
        try {
            session.setReadOnly(readOnly);
        } catch (SqlException e) {
            throw wrapError(e);
        }
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        return session.isReadOnly();
    }

    /**
     * The log configuration file a connection uses: the LogConfigFile value with "{schema}"
     * replaced by the schema name; null (no override) when no value is set.
     */
    public static String lookupLogName(String logConfigFile, String schema) {
        if (logConfigFile == null || logConfigFile.trim().isEmpty()) {
            return null;
        }
        String name = logConfigFile.trim();
        return schema == null ? name : name.replace("{schema}", schema);
    }

    /** A name for files of the product: lower case, with every character other than a letter or digit as '_'. */
    public static String toAliasName(String productName) {
        if (productName == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(productName.length());
        for (char c : productName.toLowerCase(Locale.ROOT).toCharArray()) {
            sb.append(Character.isLetterOrDigit(c) ? c : '_');
        }
        return sb.toString();
    }

    /** The folder for temporary files of a cache: the cache name under the system temporary folder. */
    public static String getTempDirPath(String cacheName) {
        String tmp = System.getProperty("java.io.tmpdir");
        return cacheName == null || cacheName.isEmpty() ? tmp : new File(tmp, cacheName).getPath();
    }
}
