package com.zalmeto.aperturedatastudio.jdbcx.db2.base;

import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseExceptions;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.ConnectionFactory;

import java.sql.SQLException;

/**
 * The logical handle of a pooled connection given to the application: it works on the physical
 * connection until it is closed, which gives the connection back to its pooled connection. Its
 * statements and metadata are wrapped for it.
 */
public class BaseConnectionWrapper implements java.sql.Connection {
  public BasePooledConnection pooledConnection;
  public BaseExceptions exceptions;
  private boolean closed;

  /** Made by name for the reflective creator; initConnectionWrapper sets it up. */
  public BaseConnectionWrapper() {
  }

  public BaseConnectionWrapper(BasePooledConnection pooledConnection, BaseExceptions exceptions) {
    initConnectionWrapper(pooledConnection, exceptions);
  }

  public void initConnectionWrapper(BasePooledConnection pooledConnection, BaseExceptions exceptions) {
    this.pooledConnection = pooledConnection;
    this.exceptions = exceptions;
  }

  protected BaseConnection physical() throws SQLException {
    if (closed)
      throw exceptions.createException(6009, null, "08003");
    return pooledConnection.connection;
  }

  private java.sql.SQLClientInfoException clientInfoClosed() {
    SQLException e = exceptions.createException(6009, null, "08003");
    return new java.sql.SQLClientInfoException(e.getMessage(), e.getSQLState(), null, e);
  }

  /** Closes the handle; the physical connection stays open for its pooled connection. */
  @Override
  public void close() throws SQLException {
    if (!closed) {
      closed = true;
      pooledConnection.handleClosed(this);
    }
  }

  @Override public boolean isClosed() { return closed || pooledConnection.connection.isClosed(); }
  @Override public <T> T unwrap(Class<T> iface) throws SQLException { return iface.isInstance(this) ? iface.cast(this) : physical().unwrap(iface); }
  @Override public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this) || physical().isWrapperFor(iface); }
  @Override public java.sql.Statement createStatement() throws SQLException { return ConnectionFactory.creator.createStatementWrapper(this, physical().createStatement()); }
  @Override public java.sql.Statement createStatement(int t, int c) throws SQLException { return ConnectionFactory.creator.createStatementWrapper(this, physical().createStatement(t, c)); }
  @Override public java.sql.Statement createStatement(int t, int c, int h) throws SQLException { return ConnectionFactory.creator.createStatementWrapper(this, physical().createStatement(t, c, h)); }
  @Override public java.sql.PreparedStatement prepareStatement(String sql) throws SQLException { return ConnectionFactory.creator.createPreparedStatementWrapper(this, physical().prepareStatement(sql)); }
  @Override public java.sql.PreparedStatement prepareStatement(String sql, int t, int c) throws SQLException { return ConnectionFactory.creator.createPreparedStatementWrapper(this, physical().prepareStatement(sql, t, c)); }
  @Override public java.sql.PreparedStatement prepareStatement(String sql, int t, int c, int h) throws SQLException { return ConnectionFactory.creator.createPreparedStatementWrapper(this, physical().prepareStatement(sql, t, c, h)); }
  @Override public java.sql.PreparedStatement prepareStatement(String sql, int keys) throws SQLException { return ConnectionFactory.creator.createPreparedStatementWrapper(this, physical().prepareStatement(sql, keys)); }
  @Override public java.sql.PreparedStatement prepareStatement(String sql, int[] columns) throws SQLException { return ConnectionFactory.creator.createPreparedStatementWrapper(this, physical().prepareStatement(sql, columns)); }
  @Override public java.sql.PreparedStatement prepareStatement(String sql, String[] columns) throws SQLException { return ConnectionFactory.creator.createPreparedStatementWrapper(this, physical().prepareStatement(sql, columns)); }
  @Override public java.sql.CallableStatement prepareCall(String sql) throws SQLException { return ConnectionFactory.creator.createCallableStatementWrapper(this, physical().prepareCall(sql)); }
  @Override public java.sql.CallableStatement prepareCall(String sql, int t, int c) throws SQLException { return ConnectionFactory.creator.createCallableStatementWrapper(this, physical().prepareCall(sql, t, c)); }
  @Override public java.sql.CallableStatement prepareCall(String sql, int t, int c, int h) throws SQLException { return ConnectionFactory.creator.createCallableStatementWrapper(this, physical().prepareCall(sql, t, c, h)); }
  @Override public java.sql.DatabaseMetaData getMetaData() throws SQLException { return ConnectionFactory.creator.createDatabaseMetaDataWrapper(physical().getMetaData(), this); }

  @Override public boolean getAutoCommit() throws java.sql.SQLException { return physical().getAutoCommit(); }
  @Override public boolean isReadOnly() throws java.sql.SQLException { return physical().isReadOnly(); }
  @Override public boolean isValid(int p0) throws java.sql.SQLException { return physical().isValid(p0); }
  @Override public boolean setShardingKeyIfValid(java.sql.ShardingKey p0, int p1) throws java.sql.SQLException { return physical().setShardingKeyIfValid(p0, p1); }
  @Override public boolean setShardingKeyIfValid(java.sql.ShardingKey p0, java.sql.ShardingKey p1, int p2) throws java.sql.SQLException { return physical().setShardingKeyIfValid(p0, p1, p2); }
  @Override public int getHoldability() throws java.sql.SQLException { return physical().getHoldability(); }
  @Override public int getNetworkTimeout() throws java.sql.SQLException { return physical().getNetworkTimeout(); }
  @Override public int getTransactionIsolation() throws java.sql.SQLException { return physical().getTransactionIsolation(); }
  @Override public java.lang.String getCatalog() throws java.sql.SQLException { return physical().getCatalog(); }
  @Override public java.lang.String getClientInfo(java.lang.String p0) throws java.sql.SQLException { return physical().getClientInfo(p0); }
  @Override public java.lang.String getSchema() throws java.sql.SQLException { return physical().getSchema(); }
  @Override public java.lang.String nativeSQL(java.lang.String p0) throws java.sql.SQLException { return physical().nativeSQL(p0); }
  @Override public java.sql.Array createArrayOf(java.lang.String p0, java.lang.Object[] p1) throws java.sql.SQLException { return physical().createArrayOf(p0, p1); }
  @Override public java.sql.Blob createBlob() throws java.sql.SQLException { return physical().createBlob(); }
  @Override public java.sql.Clob createClob() throws java.sql.SQLException { return physical().createClob(); }
  @Override public java.sql.NClob createNClob() throws java.sql.SQLException { return physical().createNClob(); }
  @Override public java.sql.SQLWarning getWarnings() throws java.sql.SQLException { return physical().getWarnings(); }
  @Override public java.sql.SQLXML createSQLXML() throws java.sql.SQLException { return physical().createSQLXML(); }
  @Override public java.sql.Savepoint setSavepoint() throws java.sql.SQLException { return physical().setSavepoint(); }
  @Override public java.sql.Savepoint setSavepoint(java.lang.String p0) throws java.sql.SQLException { return physical().setSavepoint(p0); }
  @Override public java.sql.Struct createStruct(java.lang.String p0, java.lang.Object[] p1) throws java.sql.SQLException { return physical().createStruct(p0, p1); }
  @Override public java.util.Map<java.lang.String, java.lang.Class<?>> getTypeMap() throws java.sql.SQLException { return physical().getTypeMap(); }
  @Override public java.util.Properties getClientInfo() throws java.sql.SQLException { return physical().getClientInfo(); }
  @Override public void abort(java.util.concurrent.Executor p0) throws java.sql.SQLException { physical().abort(p0); }
  @Override public void beginRequest() throws java.sql.SQLException { physical().beginRequest(); }
  @Override public void clearWarnings() throws java.sql.SQLException { physical().clearWarnings(); }
  @Override public void commit() throws java.sql.SQLException { physical().commit(); }
  @Override public void endRequest() throws java.sql.SQLException { physical().endRequest(); }
  @Override public void releaseSavepoint(java.sql.Savepoint p0) throws java.sql.SQLException { physical().releaseSavepoint(p0); }
  @Override public void rollback() throws java.sql.SQLException { physical().rollback(); }
  @Override public void rollback(java.sql.Savepoint p0) throws java.sql.SQLException { physical().rollback(p0); }
  @Override public void setAutoCommit(boolean p0) throws java.sql.SQLException { physical().setAutoCommit(p0); }
  @Override public void setCatalog(java.lang.String p0) throws java.sql.SQLException { physical().setCatalog(p0); }
  @Override public void setClientInfo(java.lang.String p0, java.lang.String p1) throws java.sql.SQLClientInfoException { if (closed) throw clientInfoClosed(); pooledConnection.connection.setClientInfo(p0, p1); }
  @Override public void setClientInfo(java.util.Properties p0) throws java.sql.SQLClientInfoException { if (closed) throw clientInfoClosed(); pooledConnection.connection.setClientInfo(p0); }
  @Override public void setHoldability(int p0) throws java.sql.SQLException { physical().setHoldability(p0); }
  @Override public void setNetworkTimeout(java.util.concurrent.Executor p0, int p1) throws java.sql.SQLException { physical().setNetworkTimeout(p0, p1); }
  @Override public void setReadOnly(boolean p0) throws java.sql.SQLException { physical().setReadOnly(p0); }
  @Override public void setSchema(java.lang.String p0) throws java.sql.SQLException { physical().setSchema(p0); }
  @Override public void setShardingKey(java.sql.ShardingKey p0) throws java.sql.SQLException { physical().setShardingKey(p0); }
  @Override public void setShardingKey(java.sql.ShardingKey p0, java.sql.ShardingKey p1) throws java.sql.SQLException { physical().setShardingKey(p0, p1); }
  @Override public void setTransactionIsolation(int p0) throws java.sql.SQLException { physical().setTransactionIsolation(p0); }
  @Override public void setTypeMap(java.util.Map<java.lang.String, java.lang.Class<?>> p0) throws java.sql.SQLException { physical().setTypeMap(p0); }
}
