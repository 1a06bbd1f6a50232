package com.zalmeto.aperturedatastudio.jdbc.hive.base;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * The java.sql.Statement and PreparedStatement of a connection: it hands the text to its
 * SessionHandler, runs it and wraps the result it opens. Parameters are bound as values and the
 * handler writes them into the text as literals.
 */
public class StatementWrapper implements java.sql.PreparedStatement {
    protected final BaseConnection connection;
    protected final SessionHandler handler;
    protected ResultSetWrapper current;
    protected int updateCount = -1;
    protected ParameterRow params = new ParameterRow();
    private final ArrayList<String> batchSql = new ArrayList<>();
    private final ArrayList<ParameterRow> batchRows = new ArrayList<>();
    private boolean closed, poolable, closeOnCompletion, escapeProcessing = true;
    private int maxRows, maxFieldSize, queryTimeout;
    private String cursorName;
    private static final java.util.Timer TIMER = new java.util.Timer("query timeout", true);

    public StatementWrapper(BaseConnection connection, SessionHandler handler) {
        this.connection = connection;
        this.handler = handler;
    }

    /** A prepared statement: the text is prepared once and run with each set of parameters. */
    public StatementWrapper(BaseConnection connection, SessionHandler handler, String sql) throws SQLException {
        this(connection, handler);
        handler.originalSql = sql;
        handler.kind = 2;
        handler.prepare(new ParsedSql(connection.nativeSQL(sql)));
    }

    public SessionHandler getImplementation() { return handler; }

    public SessionHandler getInnerStatement() { return handler; }

    private void checkOpen() throws SQLException {
        if (closed) throw connection.exceptions.createException(6009, "HY010");
    }

    private void closeCurrent() throws SQLException {
        if (current != null) current.close();
        current = null;
    }

    /** Runs what the handler holds and opens its rows when it produced some. */
    private boolean run() throws SQLException {
        closeCurrent();
        updateCount = -1;
        // The query timeout cancels the way cancel() does, from the timer's thread.
        java.util.TimerTask timeout = null;
        if (queryTimeout > 0) {
            timeout = new java.util.TimerTask() {
                @Override
                public void run() {
                    try {
                        StatementWrapper.this.cancel();
                    } catch (SQLException e) {
                        // the statement ends on its own
                    }
                }
            };
            TIMER.schedule(timeout, queryTimeout * 1000L);
        }
        try {
            handler.execute();
        } finally {
            if (timeout != null) timeout.cancel();
        }
        int type = handler.consumeStatementType();
        if (type == 2) {
            ResultBase rows = handler.openResultSet(type);
            rows.attach(handler);
            handler.attachResultSet(rows);
            current = new ResultSetWrapper(this, rows, maxRows);
            return true;
        }
        updateCount = Math.max(handler.getRowCount(), 0);
        return false;
    }

    private void bind(int index, Object value, int sqlType) throws SQLException {
        checkOpen();
        params.setValue(index, new ColumnValue(new ParameterCell(connection, value, sqlType), sqlType));
        handler.markParametersChanged();
    }

    @Override
    public java.sql.ResultSet executeQuery(java.lang.String sql) throws java.sql.SQLException {
        if (!execute(sql)) throw connection.exceptions.createException(6001, "07000");
        return current;
    }

    @Override
    public int executeUpdate(java.lang.String sql) throws java.sql.SQLException {
        execute(sql);
        return updateCount;
    }

    @Override
    public void close() throws java.sql.SQLException {
        if (closed) return;
        closeCurrent();
        handler.close();
        closed = true;
    }

    @Override
    public int getMaxFieldSize() throws java.sql.SQLException {
        return maxFieldSize;
    }

    @Override
    public void setMaxFieldSize(int max) throws java.sql.SQLException {
        maxFieldSize = max;
    }

    @Override
    public int getMaxRows() throws java.sql.SQLException {
        return maxRows;
    }

    @Override
    public void setMaxRows(int max) throws java.sql.SQLException {
        maxRows = max;
    }

    @Override
    public void setEscapeProcessing(boolean enable) throws java.sql.SQLException {
        escapeProcessing = enable;
    }

    @Override
    public int getQueryTimeout() throws java.sql.SQLException {
        return queryTimeout;
    }

    @Override
    public void setQueryTimeout(int seconds) throws java.sql.SQLException {
        queryTimeout = seconds;
    }

    @Override
    public void cancel() throws java.sql.SQLException {
        // Only marks the statement: the thread that runs it sends the cancel while it waits.
        handler.cancel();
    }

    @Override
    public java.sql.SQLWarning getWarnings() throws java.sql.SQLException {
        return null;
    }

    @Override
    public void clearWarnings() throws java.sql.SQLException {

    }

    @Override
    public void setCursorName(java.lang.String name) throws java.sql.SQLException {
        cursorName = name;
    }

    @Override
    public boolean execute(java.lang.String sql) throws java.sql.SQLException {
        checkOpen();
        handler.originalSql = sql;
        handler.kind = 1;
        handler.batch = null;
        handler.prepare(new ParsedSql(connection.nativeSQL(sql)));
        return run();
    }

    @Override
    public java.sql.ResultSet getResultSet() throws java.sql.SQLException {
        return current;
    }

    @Override
    public int getUpdateCount() throws java.sql.SQLException {
        return updateCount;
    }

    @Override
    public boolean getMoreResults() throws java.sql.SQLException {
        closeCurrent();
        updateCount = -1;
        return false;
    }

    @Override
    public void setFetchDirection(int direction) throws java.sql.SQLException {
        if (direction != java.sql.ResultSet.FETCH_FORWARD) throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public int getFetchDirection() throws java.sql.SQLException {
        return java.sql.ResultSet.FETCH_FORWARD;
    }

    @Override
    public void setFetchSize(int rows) throws java.sql.SQLException {
        handler.fetchSize = rows;
    }

    @Override
    public int getFetchSize() throws java.sql.SQLException {
        return handler.fetchSize;
    }

    @Override
    public int getResultSetConcurrency() throws java.sql.SQLException {
        return java.sql.ResultSet.CONCUR_READ_ONLY;
    }

    @Override
    public int getResultSetType() throws java.sql.SQLException {
        return java.sql.ResultSet.TYPE_FORWARD_ONLY;
    }

    @Override
    public void addBatch(java.lang.String sql) throws java.sql.SQLException {
        batchSql.add(sql);
    }

    @Override
    public void clearBatch() throws java.sql.SQLException {
        batchSql.clear();
        batchRows.clear();
    }

    @Override
    public int[] executeBatch() throws java.sql.SQLException {
        int[] counts = new int[batchSql.size() + batchRows.size()];
        int i = 0;
        ParsedSql prepared = handler.parsedSql;
        String preparedSql = handler.originalSql;
        boolean wasPrepared = handler.kind == 2 || handler.kind == 3;
        // The servers report no counts: a row that ran is SUCCESS_NO_INFO.
        try {
            for (String s : batchSql) {
                executeUpdate(s);
                counts[i++] = handler.getRowCount() < 0 ? java.sql.Statement.SUCCESS_NO_INFO : updateCount;
            }
        } finally {
            if (wasPrepared && !batchSql.isEmpty()) {
                handler.originalSql = preparedSql;
                handler.batch = null;
                handler.kind = 2;
                handler.prepare(prepared);
            }
        }
        handler.batch = new java.util.Vector<>(batchRows);
        if (!batchRows.isEmpty() && handler.enableFastFetch() && prepared.toSql(new ArrayList<>()) != null) {
            // multiRowInsert: one INSERT per arrayInsertSize rows, each row a tuple of literals
            int size = handler.getArrayInsertSize() > 0 ? handler.getArrayInsertSize() : batchRows.size();
            try {
                for (int from = 0; from < batchRows.size(); from += size) {
                    java.util.List<String[]> literals = new ArrayList<>();
                    for (ParameterRow row : batchRows.subList(from, Math.min(from + size, batchRows.size()))) {
                        String[] values = new String[prepared.getParameterCount()];
                        for (int k = 0; k < values.length; k++) values[k] = handler.quoteValue(row.getValue(k + 1, 1));
                        literals.add(values);
                    }
                    handler.batch = null;
                    handler.kind = 1;
                    handler.prepare(new ParsedSql(connection.nativeSQL(prepared.toSql(literals))));
                    run();
                    for (int k = 0; k < literals.size(); k++) counts[i++] = java.sql.Statement.SUCCESS_NO_INFO;
                }
            } finally {
                handler.batch = null;
                handler.kind = 2;
                handler.prepare(prepared);
            }
        } else {
            for (ParameterRow row : batchRows) {
                params = row;
                execute();
                counts[i++] = handler.getRowCount() < 0 ? java.sql.Statement.SUCCESS_NO_INFO : updateCount;
            }
        }
        clearBatch();
        return counts;
    }

    @Override
    public java.sql.Connection getConnection() throws java.sql.SQLException {
        return connection;
    }

    @Override
    public boolean getMoreResults(int current) throws java.sql.SQLException {
        return getMoreResults();
    }

    @Override
    public java.sql.ResultSet getGeneratedKeys() throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public int executeUpdate(java.lang.String sql, int autoGeneratedKeys) throws java.sql.SQLException {
        return executeUpdate(sql);
    }

    @Override
    public int executeUpdate(java.lang.String sql, int[] columnIndexes) throws java.sql.SQLException {
        return executeUpdate(sql);
    }

    @Override
    public int executeUpdate(java.lang.String sql, java.lang.String[] columnNames) throws java.sql.SQLException {
        return executeUpdate(sql);
    }

    @Override
    public boolean execute(java.lang.String sql, int autoGeneratedKeys) throws java.sql.SQLException {
        return execute(sql);
    }

    @Override
    public boolean execute(java.lang.String sql, int[] columnIndexes) throws java.sql.SQLException {
        return execute(sql);
    }

    @Override
    public boolean execute(java.lang.String sql, java.lang.String[] columnNames) throws java.sql.SQLException {
        return execute(sql);
    }

    @Override
    public int getResultSetHoldability() throws java.sql.SQLException {
        return java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    @Override
    public boolean isClosed() throws java.sql.SQLException {
        return closed;
    }

    @Override
    public void setPoolable(boolean poolable) throws java.sql.SQLException {
        this.poolable = poolable;
    }

    @Override
    public boolean isPoolable() throws java.sql.SQLException {
        return poolable;
    }

    @Override
    public void closeOnCompletion() throws java.sql.SQLException {
        closeOnCompletion = true;
    }

    @Override
    public boolean isCloseOnCompletion() throws java.sql.SQLException {
        return closeOnCompletion;
    }
    @Override
    public java.sql.ResultSet executeQuery() throws java.sql.SQLException {
        if (!execute()) throw connection.exceptions.createException(6001, "07000");
        return current;
    }

    @Override
    public int executeUpdate() throws java.sql.SQLException {
        execute();
        return updateCount;
    }

    @Override
    public void setNull(int parameterIndex, int sqlType) throws java.sql.SQLException {
        bind(parameterIndex, null, sqlType);
    }

    @Override
    public void setBoolean(int parameterIndex, boolean value) throws java.sql.SQLException {
        bind(parameterIndex, value, java.sql.Types.BOOLEAN);
    }

    @Override
    public void setByte(int parameterIndex, byte value) throws java.sql.SQLException {
        bind(parameterIndex, value, java.sql.Types.TINYINT);
    }

    @Override
    public void setShort(int parameterIndex, short value) throws java.sql.SQLException {
        bind(parameterIndex, value, java.sql.Types.SMALLINT);
    }

    @Override
    public void setInt(int parameterIndex, int value) throws java.sql.SQLException {
        bind(parameterIndex, value, java.sql.Types.INTEGER);
    }

    @Override
    public void setLong(int parameterIndex, long value) throws java.sql.SQLException {
        bind(parameterIndex, value, java.sql.Types.BIGINT);
    }

    @Override
    public void setFloat(int parameterIndex, float value) throws java.sql.SQLException {
        bind(parameterIndex, value, java.sql.Types.REAL);
    }

    @Override
    public void setDouble(int parameterIndex, double value) throws java.sql.SQLException {
        bind(parameterIndex, value, java.sql.Types.DOUBLE);
    }

    @Override
    public void setBigDecimal(int parameterIndex, java.math.BigDecimal value) throws java.sql.SQLException {
        bind(parameterIndex, value, java.sql.Types.DECIMAL);
    }

    @Override
    public void setString(int parameterIndex, java.lang.String value) throws java.sql.SQLException {
        bind(parameterIndex, value, java.sql.Types.VARCHAR);
    }

    @Override
    public void setBytes(int parameterIndex, byte[] value) throws java.sql.SQLException {
        bind(parameterIndex, value, java.sql.Types.BINARY);
    }

    @Override
    public void setDate(int parameterIndex, java.sql.Date value) throws java.sql.SQLException {
        bind(parameterIndex, value, java.sql.Types.DATE);
    }

    @Override
    public void setTime(int parameterIndex, java.sql.Time value) throws java.sql.SQLException {
        bind(parameterIndex, value, java.sql.Types.TIME);
    }

    @Override
    public void setTimestamp(int parameterIndex, java.sql.Timestamp value) throws java.sql.SQLException {
        bind(parameterIndex, value, java.sql.Types.TIMESTAMP);
    }

    @Override
    public void setAsciiStream(int parameterIndex, java.io.InputStream value, int length) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void setUnicodeStream(int parameterIndex, java.io.InputStream value, int length) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void setBinaryStream(int parameterIndex, java.io.InputStream value, int length) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void clearParameters() throws java.sql.SQLException {
        params = new ParameterRow();
    }

    @Override
    public void setObject(int parameterIndex, java.lang.Object value, int targetSqlType) throws java.sql.SQLException {
        bind(parameterIndex, value, targetSqlType);
    }

    @Override
    public void setObject(int parameterIndex, java.lang.Object value) throws java.sql.SQLException {
        bind(parameterIndex, value, ParameterCell.typeOf(value));
    }

    @Override
    public boolean execute() throws java.sql.SQLException {
        checkOpen();
        handler.kind = params.size() > 0 ? 3 : 2;
        if (params.size() > 0) {
            handler.batch = new java.util.Vector<>();
            handler.batch.add(params);
            handler.addParameterRow(params);
        }
        return run();
    }

    @Override
    public void addBatch() throws java.sql.SQLException {
        batchRows.add(params);
        params = new ParameterRow();
    }

    @Override
    public void setCharacterStream(int parameterIndex, java.io.Reader reader, int length) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void setRef(int parameterIndex, java.sql.Ref value) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void setBlob(int parameterIndex, java.sql.Blob value) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void setClob(int parameterIndex, java.sql.Clob value) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void setArray(int parameterIndex, java.sql.Array value) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public java.sql.ResultSetMetaData getMetaData() throws java.sql.SQLException {
        ColumnCollection c = handler.describeResult(null);
        return c == null ? null : new ColumnsMetaData(c);
    }

    @Override
    public void setDate(int parameterIndex, java.sql.Date value, java.util.Calendar cal) throws java.sql.SQLException {
        bind(parameterIndex, value == null || cal == null ? value : new java.sql.Date(inDefaultZone(value, cal)), java.sql.Types.DATE);
    }

    /** The instant whose wall-clock fields in the default zone match those of the value in the calendar's zone. */
    private static long inDefaultZone(java.util.Date value, java.util.Calendar cal) {
        java.util.Calendar zoned = (java.util.Calendar) cal.clone();
        zoned.setTimeInMillis(value.getTime());
        java.util.Calendar local = java.util.Calendar.getInstance();
        local.clear();
        local.set(java.util.Calendar.ERA, zoned.get(java.util.Calendar.ERA));
        local.set(zoned.get(java.util.Calendar.YEAR), zoned.get(java.util.Calendar.MONTH),
                zoned.get(java.util.Calendar.DAY_OF_MONTH), zoned.get(java.util.Calendar.HOUR_OF_DAY),
                zoned.get(java.util.Calendar.MINUTE), zoned.get(java.util.Calendar.SECOND));
        local.set(java.util.Calendar.MILLISECOND, zoned.get(java.util.Calendar.MILLISECOND));
        return local.getTimeInMillis();
    }

    @Override
    public void setTime(int parameterIndex, java.sql.Time value, java.util.Calendar cal) throws java.sql.SQLException {
        bind(parameterIndex, value == null || cal == null ? value : new java.sql.Time(inDefaultZone(value, cal)), java.sql.Types.TIME);
    }

    @Override
    public void setTimestamp(int parameterIndex, java.sql.Timestamp timestamp, java.util.Calendar cal) throws java.sql.SQLException {
        java.sql.Timestamp value = timestamp;
        if (timestamp != null && cal != null) {
            value = new java.sql.Timestamp(inDefaultZone(timestamp, cal));
            value.setNanos(timestamp.getNanos());
        }
        bind(parameterIndex, value, java.sql.Types.TIMESTAMP);
    }

    @Override
    public void setNull(int parameterIndex, int sqlType, java.lang.String typeName) throws java.sql.SQLException {
        bind(parameterIndex, null, sqlType);
    }

    @Override
    public void setURL(int parameterIndex, java.net.URL value) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public java.sql.ParameterMetaData getParameterMetaData() throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void setRowId(int parameterIndex, java.sql.RowId value) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void setNString(int parameterIndex, java.lang.String value) throws java.sql.SQLException {
        bind(parameterIndex, value, java.sql.Types.VARCHAR);
    }

    @Override
    public void setNCharacterStream(int parameterIndex, java.io.Reader value, long length) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void setNClob(int parameterIndex, java.sql.NClob value) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void setClob(int parameterIndex, java.io.Reader reader, long length) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void setBlob(int parameterIndex, java.io.InputStream inputStream, long length) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void setNClob(int parameterIndex, java.io.Reader reader, long length) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void setSQLXML(int parameterIndex, java.sql.SQLXML xmlObject) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void setObject(int parameterIndex, java.lang.Object value, int targetSqlType, int scaleOrLength) throws java.sql.SQLException {
        bind(parameterIndex, value, targetSqlType);
    }

    @Override
    public void setAsciiStream(int parameterIndex, java.io.InputStream value, long length) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void setBinaryStream(int parameterIndex, java.io.InputStream value, long length) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void setCharacterStream(int parameterIndex, java.io.Reader reader, long length) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void setAsciiStream(int parameterIndex, java.io.InputStream value) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void setBinaryStream(int parameterIndex, java.io.InputStream value) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void setCharacterStream(int parameterIndex, java.io.Reader reader) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void setNCharacterStream(int parameterIndex, java.io.Reader value) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void setClob(int parameterIndex, java.io.Reader reader) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void setBlob(int parameterIndex, java.io.InputStream inputStream) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public void setNClob(int parameterIndex, java.io.Reader reader) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }
    @Override
    public <T> T unwrap(java.lang.Class<T> iface) throws java.sql.SQLException {
        if (iface.isInstance(this)) return iface.cast(this);
        throw new java.sql.SQLException("not a wrapper for " + iface.getName());
    }

    @Override
    public boolean isWrapperFor(java.lang.Class<?> iface) throws java.sql.SQLException {
        return iface.isInstance(this);
    }
}
