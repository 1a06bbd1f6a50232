package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * A statement of a connection with its result set type, concurrency and holdability. The product's
 * ClientContext runs its SQL and leaves the result here: rows (resultCursor with resultColumns)
 * or an update count.
 */
public class StatementImpl extends ErrorHandler implements Statement {
  public int resultSetType;
  public int resultSetConcurrency;
  public int resultSetHoldability;
  /** Whether the statement is a prepared one. */
  public boolean prepared;
  /** The rows and columns of the result of the last execution, or null. */
  public ResultCursor resultCursor;
  public ColumnSet resultColumns;
  /** The java.sql.Types of the OUT parameters of a call (0 for the others), or null. */
  public int[] outputTypes;
  /** The values of the OUT parameters after a call, by parameter position (from 0). */
  public BaseData[] outputValues;
  /** The update count of the last execution; -1 when it gave rows or nothing. */
  public int updateCount = -1;
  public int maxRows;
  public int maxFieldSize;
  public int queryTimeout;
  public int fetchSize;
  public int fetchDirection = ResultSet.FETCH_FORWARD;
  public boolean escapeProcessing = true;
  private ResultSet currentResult;
  private boolean closed;
  private boolean poolable;
  private boolean closeOnCompletion;
  private List<String> batch;
  /** The warnings of the statement's executions. */
  public ReplyContext warnings;

  /** Made by name for the reflective creator; initStatement sets it up. */
  public StatementImpl() {
  }

  public StatementImpl(BaseConnection connection, int resultSetType, int resultSetConcurrency,
      int resultSetHoldability) throws SQLException {
    initStatement(connection, resultSetType, resultSetConcurrency, resultSetHoldability, false);
  }

  public void initStatement(BaseConnection connection, int resultSetType, int resultSetConcurrency,
      int resultSetHoldability, boolean prepared) throws SQLException {
    this.connection = connection;
    this.resultSetType = resultSetType;
    this.resultSetConcurrency = resultSetConcurrency;
    this.resultSetHoldability = resultSetHoldability;
    this.prepared = prepared;
    this.warnings = new ReplyContext(connection.exceptions);
  }

  protected void checkOpen() throws SQLException {
    if (closed || connection.isClosed())
      throw connection.exceptions.createException(6009, null, "HY010");
  }

  /** Runs sql (with the parameter values of a prepared statement) and keeps its result. */
  protected boolean run(String sql, Object[] parameters, int[] parameterTypes) throws SQLException {
    checkOpen();
    closeResult();
    resultCursor = null;
    resultColumns = null;
    updateCount = -1;
    connection.clientContext.execute(this, escapeProcessing ? connection.nativeSQL(sql) : sql, parameters,
        parameterTypes);
    if (resultCursor != null)
      currentResult = ConnectionFactory.creator.createResultSet(this, resultColumns, resultCursor);
    return resultCursor != null;
  }

  private void closeResult() throws SQLException {
    if (currentResult != null) {
      currentResult.close();
      currentResult = null;
    }
  }

  @Override
  public ResultSet executeQuery(String sql) throws SQLException {
    if (!run(sql, null, null))
      throw connection.exceptions.createException(6016, null, "07000");
    return currentResult;
  }

  @Override
  public int executeUpdate(String sql) throws SQLException {
    run(sql, null, null);
    return Math.max(updateCount, 0);
  }

  @Override
  public boolean execute(String sql) throws SQLException {
    return run(sql, null, null);
  }

  @Override
  public ResultSet getResultSet() throws SQLException {
    checkOpen();
    return currentResult;
  }

  @Override
  public int getUpdateCount() throws SQLException {
    checkOpen();
    return currentResult != null ? -1 : updateCount;
  }

  /** A statement gives one result: after it there are no more. */
  @Override
  public boolean getMoreResults() throws SQLException {
    return getMoreResults(CLOSE_CURRENT_RESULT);
  }

  @Override
  public boolean getMoreResults(int current) throws SQLException {
    checkOpen();
    if (current != KEEP_CURRENT_RESULT)
      closeResult();
    currentResult = null;
    updateCount = -1;
    return false;
  }

  @Override
  public void close() throws SQLException {
    if (closed)
      return;
    closeResult();
    closed = true;
  }

  @Override
  public boolean isClosed() {
    return closed;
  }

  @Override
  public int getMaxFieldSize() throws SQLException {
    return maxFieldSize;
  }

  @Override
  public void setMaxFieldSize(int max) throws SQLException {
    checkOpen();
    maxFieldSize = max;
  }

  @Override
  public int getMaxRows() throws SQLException {
    return maxRows;
  }

  @Override
  public void setMaxRows(int max) throws SQLException {
    checkOpen();
    maxRows = max;
  }

  @Override
  public void setEscapeProcessing(boolean enable) throws SQLException {
    escapeProcessing = enable;
  }

  @Override
  public int getQueryTimeout() throws SQLException {
    return queryTimeout;
  }

  @Override
  public void setQueryTimeout(int seconds) throws SQLException {
    queryTimeout = seconds;
  }

  /** No interrupt request (INTRRDBRQS) is written by the protocol layer, so a running statement cannot be cancelled. */
  @Override
  public void cancel() throws SQLException {
    checkOpen();
    throw new java.sql.SQLFeatureNotSupportedException("cancel", "0A000");
  }

  @Override
  public SQLWarning getWarnings() throws SQLException {
    return warnings.getWarnings();
  }

  @Override
  public void clearWarnings() throws SQLException {
    warnings.clearWarnings();
  }

  /** Positioned updates are not offered, so the name is not used (as JDBC allows). */
  @Override
  public void setCursorName(String name) throws SQLException {
    checkOpen();
  }

  @Override
  public void setFetchDirection(int direction) throws SQLException {
    fetchDirection = direction;
  }

  @Override
  public int getFetchDirection() throws SQLException {
    return fetchDirection;
  }

  @Override
  public void setFetchSize(int rows) throws SQLException {
    fetchSize = rows;
  }

  @Override
  public int getFetchSize() throws SQLException {
    return fetchSize;
  }

  @Override
  public int getResultSetConcurrency() throws SQLException {
    return resultSetConcurrency;
  }

  @Override
  public int getResultSetType() throws SQLException {
    return resultSetType;
  }

  @Override
  public int getResultSetHoldability() throws SQLException {
    return resultSetHoldability;
  }

  @Override
  public void addBatch(String sql) throws SQLException {
    checkOpen();
    if (batch == null)
      batch = new ArrayList<>();
    batch.add(sql);
  }

  @Override
  public void clearBatch() throws SQLException {
    batch = null;
  }

  /** Runs the batch's statements one after another. */
  @Override
  public int[] executeBatch() throws SQLException {
    List<String> sqls = batch == null ? new ArrayList<>() : batch;
    batch = null;
    int[] counts = new int[sqls.size()];
    for (int i = 0; i < counts.length; i++)
      counts[i] = executeUpdate(sqls.get(i));
    return counts;
  }

  @Override
  public Connection getConnection() throws SQLException {
    return connection;
  }

  /** Generated keys are not asked of the server: the result has no rows. */
  @Override
  public ResultSet getGeneratedKeys() throws SQLException {
    checkOpen();
    return ConnectionFactory.creator.createResultSet(this, new ColumnSet(), new ArrayResultSet(new Object[0], 0, connection.clientContext));
  }

  @Override
  public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
    return executeUpdate(sql);
  }

  @Override
  public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
    return executeUpdate(sql);
  }

  @Override
  public int executeUpdate(String sql, String[] columnNames) throws SQLException {
    return executeUpdate(sql);
  }

  @Override
  public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
    return execute(sql);
  }

  @Override
  public boolean execute(String sql, int[] columnIndexes) throws SQLException {
    return execute(sql);
  }

  @Override
  public boolean execute(String sql, String[] columnNames) throws SQLException {
    return execute(sql);
  }

  @Override
  public void setPoolable(boolean poolable) throws SQLException {
    this.poolable = poolable;
  }

  @Override
  public boolean isPoolable() throws SQLException {
    return poolable;
  }

  @Override
  public void closeOnCompletion() throws SQLException {
    closeOnCompletion = true;
  }

  @Override
  public boolean isCloseOnCompletion() throws SQLException {
    return closeOnCompletion;
  }

  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException {
    if (!iface.isInstance(this))
      throw new SQLException("Cannot unwrap to " + iface.getName(), "HY000");
    return iface.cast(this);
  }

  @Override
  public boolean isWrapperFor(Class<?> iface) {
    return iface.isInstance(this);
  }
}
