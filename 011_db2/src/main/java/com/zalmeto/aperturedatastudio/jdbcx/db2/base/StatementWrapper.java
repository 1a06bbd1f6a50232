package com.zalmeto.aperturedatastudio.jdbcx.db2.base;

import com.zalmeto.aperturedatastudio.jdbc.db2.base.ConnectionFactory;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A statement made through a connection handle: it works on the driver's statement while it and
 * its handle are open, and gives its result sets wrapped with itself as their statement.
 */
public class StatementWrapper implements Statement {
  public BaseConnectionWrapper connectionWrapper;
  public Statement statement;
  private boolean closed;

  /** Made by name for the reflective creators; initStatementWrapper or init sets it up. */
  public StatementWrapper() {
  }

  public StatementWrapper(BaseConnectionWrapper connectionWrapper, Statement statement) {
    initStatementWrapper(connectionWrapper, statement);
  }

  public void initStatementWrapper(BaseConnectionWrapper connectionWrapper, Statement statement) {
    this.connectionWrapper = connectionWrapper;
    this.statement = statement;
  }

  public void init(BaseConnectionWrapper connectionWrapper, Statement statement) {
    initStatementWrapper(connectionWrapper, statement);
  }

  protected Statement statement() throws SQLException {
    if (closed || connectionWrapper.isClosed())
      throw new SQLException("The statement is closed", "HY010");
    return statement;
  }

  protected ResultSet wrap(ResultSet rs) throws SQLException {
    return rs == null ? null : ConnectionFactory.creator.createWrappedResultSet(this, rs, connectionWrapper);
  }

  @Override
  public void close() throws SQLException {
    if (!closed) {
      closed = true;
      statement.close();
    }
  }

  @Override public boolean isClosed() throws SQLException { return closed || connectionWrapper.isClosed() || statement.isClosed(); }
  @Override public java.sql.Connection getConnection() throws SQLException { statement(); return connectionWrapper; }
  @Override public <T> T unwrap(Class<T> iface) throws SQLException { return iface.isInstance(this) ? iface.cast(this) : statement.unwrap(iface); }
  @Override public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this) || statement.isWrapperFor(iface); }

  @Override public boolean execute(java.lang.String p0) throws java.sql.SQLException { return statement().execute(p0); }
  @Override public boolean execute(java.lang.String p0, int p1) throws java.sql.SQLException { return statement().execute(p0, p1); }
  @Override public boolean execute(java.lang.String p0, int[] p1) throws java.sql.SQLException { return statement().execute(p0, p1); }
  @Override public boolean execute(java.lang.String p0, java.lang.String[] p1) throws java.sql.SQLException { return statement().execute(p0, p1); }
  @Override public boolean getMoreResults() throws java.sql.SQLException { return statement().getMoreResults(); }
  @Override public boolean getMoreResults(int p0) throws java.sql.SQLException { return statement().getMoreResults(p0); }
  @Override public boolean isCloseOnCompletion() throws java.sql.SQLException { return statement().isCloseOnCompletion(); }
  @Override public boolean isPoolable() throws java.sql.SQLException { return statement().isPoolable(); }
  @Override public boolean isSimpleIdentifier(java.lang.String p0) throws java.sql.SQLException { return statement().isSimpleIdentifier(p0); }
  @Override public int executeUpdate(java.lang.String p0) throws java.sql.SQLException { return statement().executeUpdate(p0); }
  @Override public int executeUpdate(java.lang.String p0, int p1) throws java.sql.SQLException { return statement().executeUpdate(p0, p1); }
  @Override public int executeUpdate(java.lang.String p0, int[] p1) throws java.sql.SQLException { return statement().executeUpdate(p0, p1); }
  @Override public int executeUpdate(java.lang.String p0, java.lang.String[] p1) throws java.sql.SQLException { return statement().executeUpdate(p0, p1); }
  @Override public int getFetchDirection() throws java.sql.SQLException { return statement().getFetchDirection(); }
  @Override public int getFetchSize() throws java.sql.SQLException { return statement().getFetchSize(); }
  @Override public int getMaxFieldSize() throws java.sql.SQLException { return statement().getMaxFieldSize(); }
  @Override public int getMaxRows() throws java.sql.SQLException { return statement().getMaxRows(); }
  @Override public int getQueryTimeout() throws java.sql.SQLException { return statement().getQueryTimeout(); }
  @Override public int getResultSetConcurrency() throws java.sql.SQLException { return statement().getResultSetConcurrency(); }
  @Override public int getResultSetHoldability() throws java.sql.SQLException { return statement().getResultSetHoldability(); }
  @Override public int getResultSetType() throws java.sql.SQLException { return statement().getResultSetType(); }
  @Override public int getUpdateCount() throws java.sql.SQLException { return statement().getUpdateCount(); }
  @Override public int[] executeBatch() throws java.sql.SQLException { return statement().executeBatch(); }
  @Override public java.lang.String enquoteIdentifier(java.lang.String p0, boolean p1) throws java.sql.SQLException { return statement().enquoteIdentifier(p0, p1); }
  @Override public java.lang.String enquoteLiteral(java.lang.String p0) throws java.sql.SQLException { return statement().enquoteLiteral(p0); }
  @Override public java.lang.String enquoteNCharLiteral(java.lang.String p0) throws java.sql.SQLException { return statement().enquoteNCharLiteral(p0); }
  @Override public java.sql.ResultSet executeQuery(java.lang.String p0) throws java.sql.SQLException { return wrap(statement().executeQuery(p0)); }
  @Override public java.sql.ResultSet getGeneratedKeys() throws java.sql.SQLException { return wrap(statement().getGeneratedKeys()); }
  @Override public java.sql.ResultSet getResultSet() throws java.sql.SQLException { return wrap(statement().getResultSet()); }
  @Override public java.sql.SQLWarning getWarnings() throws java.sql.SQLException { return statement().getWarnings(); }
  @Override public long executeLargeUpdate(java.lang.String p0) throws java.sql.SQLException { return statement().executeLargeUpdate(p0); }
  @Override public long executeLargeUpdate(java.lang.String p0, int p1) throws java.sql.SQLException { return statement().executeLargeUpdate(p0, p1); }
  @Override public long executeLargeUpdate(java.lang.String p0, int[] p1) throws java.sql.SQLException { return statement().executeLargeUpdate(p0, p1); }
  @Override public long executeLargeUpdate(java.lang.String p0, java.lang.String[] p1) throws java.sql.SQLException { return statement().executeLargeUpdate(p0, p1); }
  @Override public long getLargeMaxRows() throws java.sql.SQLException { return statement().getLargeMaxRows(); }
  @Override public long getLargeUpdateCount() throws java.sql.SQLException { return statement().getLargeUpdateCount(); }
  @Override public long[] executeLargeBatch() throws java.sql.SQLException { return statement().executeLargeBatch(); }
  @Override public void addBatch(java.lang.String p0) throws java.sql.SQLException { statement().addBatch(p0); }
  @Override public void cancel() throws java.sql.SQLException { statement().cancel(); }
  @Override public void clearBatch() throws java.sql.SQLException { statement().clearBatch(); }
  @Override public void clearWarnings() throws java.sql.SQLException { statement().clearWarnings(); }
  @Override public void closeOnCompletion() throws java.sql.SQLException { statement().closeOnCompletion(); }
  @Override public void setCursorName(java.lang.String p0) throws java.sql.SQLException { statement().setCursorName(p0); }
  @Override public void setEscapeProcessing(boolean p0) throws java.sql.SQLException { statement().setEscapeProcessing(p0); }
  @Override public void setFetchDirection(int p0) throws java.sql.SQLException { statement().setFetchDirection(p0); }
  @Override public void setFetchSize(int p0) throws java.sql.SQLException { statement().setFetchSize(p0); }
  @Override public void setLargeMaxRows(long p0) throws java.sql.SQLException { statement().setLargeMaxRows(p0); }
  @Override public void setMaxFieldSize(int p0) throws java.sql.SQLException { statement().setMaxFieldSize(p0); }
  @Override public void setMaxRows(int p0) throws java.sql.SQLException { statement().setMaxRows(p0); }
  @Override public void setPoolable(boolean p0) throws java.sql.SQLException { statement().setPoolable(p0); }
  @Override public void setQueryTimeout(int p0) throws java.sql.SQLException { statement().setQueryTimeout(p0); }
}
