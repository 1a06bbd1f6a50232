package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * A JDBC statement, in two roles. Made by the factory for a connection, it is what the caller
 * uses: it parses the SQL (JDBC escapes rewritten by the connection's dialect) and drives its
 * driver side, a BaseStatement subclass made by the connection's driver side
 * (ConnectionImpl.createImplStatement) that shares its warnings, batches and cursor mode. The
 * driver side answers the protocol methods (setStatement, executeStatement to prepare, fetchRows
 * to execute, takeResultState: 2 rows, 3 an update count, ...).
 */
public class BaseStatement implements Statement {

    /** The JDBC connection. */
    public BaseConnection connection;

    /** The driver side of the connection (on the driver side of a statement). */
    public ConnectionImpl sessionHolder;

    protected BaseStatement implStatement;
    protected BaseWarnings warnings;
    /** 1 when fillDescription updates a description given with the statement. */
    protected int describeMode;
    protected SqlStatement sqlStatement;
    /** The parameters of the current execution, as the driver side hands them on. */
    protected Object paramList;
    protected boolean scrollable;
    /** Parameter bindings (prepared) or SQL texts (plain statement) added with addBatch. */
    protected ArrayList<Object> batches;

    protected int resultSetType = ResultSet.TYPE_FORWARD_ONLY;
    protected int resultSetConcurrency = ResultSet.CONCUR_READ_ONLY;
    protected int resultSetHoldability = ResultSet.CLOSE_CURSORS_AT_COMMIT;
    protected boolean escapeProcessing = true;
    private ResultSet currentResultSet;
    private int updateCount = -1;
    private int maxRows;
    private int fetchSize;
    private int fetchDirection = ResultSet.FETCH_FORWARD;
    private int queryTimeout;
    private int maxFieldSize;
    private boolean poolable;
    private boolean closeOnCompletion;
    private boolean closed;

    /** The driver side of a statement; the caller's statement sets it up. */
    public BaseStatement() {
    }

    public BaseStatement(BaseConnection connection, int type, int concurrency, int holdability) throws SQLException {
        init(connection, type, concurrency, holdability, false);
    }

    /** Sets up the statement of a connection; prepared marks a statement whose SQL follows. */
    public void init(BaseConnection connection, int type, int concurrency, int holdability, boolean prepared) throws SQLException {
        this.connection = connection;
        this.resultSetType = type;
        this.resultSetConcurrency = concurrency;
        this.resultSetHoldability = holdability;
        this.warnings = new BaseWarnings(connection.getExceptions());
        this.batches = new ArrayList<>();
        this.scrollable = type != ResultSet.TYPE_FORWARD_ONLY;
        if (concurrency != ResultSet.CONCUR_READ_ONLY) {
            warnings.addWarning(6008, null, "01S02", 0);
            resultSetConcurrency = ResultSet.CONCUR_READ_ONLY;
        }
        implStatement = connection.impl.createImplStatement();
        implStatement.connection = connection;
        implStatement.sessionHolder = connection.impl;
        implStatement.warnings = warnings;
        implStatement.batches = batches;
        implStatement.scrollable = scrollable;
    }

    protected BaseStatement impl() throws SQLException {
        if (implStatement == null) throw connection.getExceptions().createException(6009);
        return implStatement;
    }

    protected BaseExceptions exceptions() {
        return connection.getExceptions();
    }

    protected void checkOpen() throws SQLException {
        if (closed) throw exceptions().createException(6016);
        connection.checkOpen();
    }

    /** The statement object for the SQL, JDBC escapes processed unless turned off. */
    protected SqlStatement parse(String sql) throws SQLException {
        int flags = SqlStatement.FLAG_PARAMS | (escapeProcessing ? SqlStatement.FLAG_BRACES : 0);
        return new SqlStatement(sql, flags, false, connection.impl.getConnectionContext(), exceptions());
    }

    // ---- protocol of the driver side; the caller's statement hands these to its driver side ----

    public String getRowIdColumnName() throws SQLException {
        return implStatement == null ? null : implStatement.getRowIdColumnName();
    }

    /** Fills the binding with what the data source tells of the parameters. */
    public void describeParameters(ParameterBinding binding) throws SQLException {
        impl().describeParameters(binding);
    }

    /** The description of the result columns (updating desc when describeMode is 1). */
    public RowDescription fillDescription(RowDescription desc) throws SQLException {
        impl().describeMode = describeMode;
        return impl().fillDescription(desc);
    }

    /** Prepares the current SQL at the data source. */
    public void executeStatement() throws SQLException {
        impl().executeStatement();
    }

    public void setStatement(SqlStatement statement) throws SQLException {
        sqlStatement = statement;
        if (implStatement != null) implStatement.setStatement(statement);
    }

    public boolean supportsBatch() throws SQLException {
        return implStatement != null && implStatement.supportsBatch();
    }

    /** Executes the parameter bindings in batches at once. */
    public void executeBatches() throws SQLException {
        impl().paramList = paramList;
        impl().executeBatches();
    }

    public int[] getUpdateCounts() throws SQLException {
        return impl().getUpdateCounts();
    }

    /** Executes the current SQL (with the first binding of batches as its parameters). */
    public void fetchRows() throws SQLException {
        impl().paramList = paramList;
        impl().fetchRows();
    }

    public void describeResult(ResultSetReturn result) throws SQLException {
        impl().describeResult(result);
    }

    public ResultSetReturn createResultSetReturn() throws SQLException {
        return impl().createResultSetReturn();
    }

    /** 2 when the execution gave rows, 3 an update count; reading resets it. */
    public int takeResultState() throws SQLException {
        return impl().takeResultState();
    }

    public RowDescription getOutputDescription() throws SQLException {
        return implStatement == null ? null : implStatement.getOutputDescription();
    }

    /** The output rows in memory, where the driver side keeps them. */
    public ArrayResult getArrayResult() throws SQLException {
        return implStatement == null ? null : implStatement.getArrayResult();
    }

    public void applyOutputValues() throws SQLException {
        impl().applyOutputValues();
    }

    public ConnectionInfo getConnectionInfo() throws SQLException {
        return impl().getConnectionInfo();
    }

    // ---- execution ----

    /** Runs the prepared or parsed SQL and keeps its result set or update count. */
    protected boolean run() throws SQLException {
        closeResultSet();
        fetchRows();
        connection.impl.addWarnings(warnings);
        if (takeResultState() == 2) {
            currentResultSet = newResultSet(fillDescription(null), createResultSetReturn());
            updateCount = -1;
            return true;
        }
        updateCount = impl().getUpdateCount();
        return false;
    }

    protected ResultSet newResultSet(RowDescription description, ResultSetReturn rows) throws SQLException {
        return DriverNames.factory.createResultSet(this, description, rows);
    }

    private void closeResultSet() throws SQLException {
        if (currentResultSet != null) {
            ResultSet rs = currentResultSet;
            currentResultSet = null;
            rs.close();
        }
    }

    @Override
    public boolean execute(String sql) throws SQLException {
        checkOpen();
        batches.clear();
        setStatement(parse(sql));
        return run();
    }

    @Override
    public ResultSet executeQuery(String sql) throws SQLException {
        if (!execute(sql)) throw exceptions().createException(6011);
        return currentResultSet;
    }

    @Override
    public int executeUpdate(String sql) throws SQLException {
        if (execute(sql)) throw exceptions().createException(6013);
        return updateCount;
    }

    @Override public boolean execute(String sql, int autoGeneratedKeys) throws SQLException { return execute(sql); }
    @Override public boolean execute(String sql, int[] columnIndexes) throws SQLException { return execute(sql); }
    @Override public boolean execute(String sql, String[] columnNames) throws SQLException { return execute(sql); }
    @Override public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException { return executeUpdate(sql); }
    @Override public int executeUpdate(String sql, int[] columnIndexes) throws SQLException { return executeUpdate(sql); }
    @Override public int executeUpdate(String sql, String[] columnNames) throws SQLException { return executeUpdate(sql); }

    @Override
    public void addBatch(String sql) throws SQLException {
        checkOpen();
        batches.add(sql);
    }

    @Override
    public void clearBatch() throws SQLException {
        checkOpen();
        batches.clear();
    }

    /** Runs each SQL text of the batch; a failure ends the batch with the counts so far. */
    @Override
    public int[] executeBatch() throws SQLException {
        checkOpen();
        List<Object> texts = new ArrayList<>(batches);
        batches.clear();
        int[] counts = new int[texts.size()];
        for (int i = 0; i < counts.length; i++) {
            try {
                setStatement(parse((String) texts.get(i)));
                if (run()) throw exceptions().createException(6013);
                counts[i] = updateCount;
            } catch (SQLException e) {
                int[] done = new int[i];
                System.arraycopy(counts, 0, done, 0, i);
                throw new BatchUpdateException(e.getMessage(), e.getSQLState(), e.getErrorCode(), done, e);
            }
        }
        return counts;
    }

    @Override
    public ResultSet getResultSet() throws SQLException {
        checkOpen();
        return currentResultSet;
    }

    @Override
    public int getUpdateCount() throws SQLException {
        if (implStatement == null) return updateCount;
        checkOpen();
        return updateCount;
    }

    /** One result per execution: after it there are no more. */
    @Override
    public boolean getMoreResults() throws SQLException {
        return getMoreResults(CLOSE_CURRENT_RESULT);
    }

    @Override
    public boolean getMoreResults(int current) throws SQLException {
        checkOpen();
        if (current != KEEP_CURRENT_RESULT) closeResultSet();
        else currentResultSet = null;
        updateCount = -1;
        return false;
    }

    @Override
    public ResultSet getGeneratedKeys() throws SQLException {
        throw new SQLFeatureNotSupportedException("getGeneratedKeys");
    }

    @Override
    public void close() throws SQLException {
        if (closed) return;
        closed = true;
        try {
            closeResultSet();
        } finally {
            if (implStatement != null) implStatement.close();
        }
    }

    /** A result set of this statement closed: with closeOnCompletion the statement closes too. */
    void resultSetClosed(ResultSet rs) throws SQLException {
        if (rs == currentResultSet) currentResultSet = null;
        if (closeOnCompletion && currentResultSet == null) close();
    }

    @Override public boolean isClosed() { return closed; }
    @Override public Connection getConnection() throws SQLException { checkOpen(); return connection; }
    @Override public int getMaxFieldSize() { return maxFieldSize; }
    @Override public void setMaxFieldSize(int max) throws SQLException { if (max < 0) throw exceptions().createException(6010); maxFieldSize = max; }
    @Override public int getMaxRows() { return maxRows; }
    @Override public void setMaxRows(int max) throws SQLException { if (max < 0) throw exceptions().createException(6010); maxRows = max; }
    @Override public void setEscapeProcessing(boolean enable) { escapeProcessing = enable; }
    @Override public int getQueryTimeout() { return queryTimeout; }
    @Override public void setQueryTimeout(int seconds) throws SQLException { if (seconds < 0) throw exceptions().createException(6010); queryTimeout = seconds; }
    @Override public void cancel() throws SQLException { checkOpen(); }
    @Override public SQLWarning getWarnings() throws SQLException { checkOpen(); return warnings.get(); }
    @Override public void clearWarnings() throws SQLException { checkOpen(); warnings.clear(); }
    @Override public void setCursorName(String name) throws SQLException { throw new SQLFeatureNotSupportedException("setCursorName"); }
    @Override public void setFetchDirection(int direction) { fetchDirection = direction; }
    @Override public int getFetchDirection() { return fetchDirection; }
    @Override public void setFetchSize(int rows) throws SQLException { if (rows < 0) throw exceptions().createException(6010); fetchSize = rows; }
    @Override public int getFetchSize() { return fetchSize; }
    @Override public int getResultSetConcurrency() { return resultSetConcurrency; }
    @Override public int getResultSetType() { return resultSetType; }
    @Override public int getResultSetHoldability() { return resultSetHoldability; }
    @Override public void setPoolable(boolean poolable) { this.poolable = poolable; }
    @Override public boolean isPoolable() { return poolable; }
    @Override public void closeOnCompletion() { closeOnCompletion = true; }
    @Override public boolean isCloseOnCompletion() { return closeOnCompletion; }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) return iface.cast(this);
        throw new SQLException("Not a wrapper of " + iface.getName());
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) {
        return iface.isInstance(this);
    }
}
