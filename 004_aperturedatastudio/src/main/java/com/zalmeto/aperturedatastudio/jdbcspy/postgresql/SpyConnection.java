package com.zalmeto.aperturedatastudio.jdbcspy.postgresql;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A connection whose calls and failures are written to the spy log before and after they are
 * passed to the real connection.
 */
public class SpyConnection implements Connection {

  private final Connection real;
  private final SpyLogger spyLogger;

  public SpyConnection(Connection real, SpyLogger spyLogger) {
    this.real = real;
    this.spyLogger = spyLogger;
  }

  private interface Call<T> {
    T run() throws SQLException;
  }

  private <T> T log(String call, Call<T> body) throws SQLException {
    spyLogger.println("\n" + this + "." + call);
    try {
      T result = body.run();
      spyLogger.println("OK");
      return result;
    } catch (Throwable tr) {
      throw spyLogger.sqlException(tr);
    }
  }

  @Override
  public String toString() {
    return "Connection[" + Integer.toHexString(System.identityHashCode(this)) + "]";
  }

  @Override
  public void abort(java.util.concurrent.Executor executor) throws java.sql.SQLException {
    log("abort(Executor)", () -> {
      real.abort(executor);
      return null;
    });
  }

  @Override
  public void clearWarnings() throws java.sql.SQLException {
    log("clearWarnings()", () -> {
      real.clearWarnings();
      return null;
    });
  }

  @Override
  public void close() throws java.sql.SQLException {
    log("close()", () -> {
      real.close();
      return null;
    });
  }

  @Override
  public void commit() throws java.sql.SQLException {
    log("commit()", () -> {
      real.commit();
      return null;
    });
  }

  @Override
  public java.sql.Array createArrayOf(java.lang.String typeName, java.lang.Object[] elements) throws java.sql.SQLException {
    return log("createArrayOf(String, Object[])", () -> real.createArrayOf(typeName, elements));
  }

  @Override
  public java.sql.Blob createBlob() throws java.sql.SQLException {
    return log("createBlob()", () -> real.createBlob());
  }

  @Override
  public java.sql.Clob createClob() throws java.sql.SQLException {
    return log("createClob()", () -> real.createClob());
  }

  @Override
  public java.sql.NClob createNClob() throws java.sql.SQLException {
    return log("createNClob()", () -> real.createNClob());
  }

  @Override
  public java.sql.SQLXML createSQLXML() throws java.sql.SQLException {
    return log("createSQLXML()", () -> real.createSQLXML());
  }

  @Override
  public java.sql.Statement createStatement() throws java.sql.SQLException {
    return log("createStatement()", () -> real.createStatement());
  }

  @Override
  public java.sql.Statement createStatement(int resultSetType, int resultSetConcurrency) throws java.sql.SQLException {
    return log("createStatement(int, int)", () -> real.createStatement(resultSetType, resultSetConcurrency));
  }

  @Override
  public java.sql.Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws java.sql.SQLException {
    return log("createStatement(int, int, int)", () -> real.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability));
  }

  @Override
  public java.sql.Struct createStruct(java.lang.String typeName, java.lang.Object[] attributes) throws java.sql.SQLException {
    return log("createStruct(String, Object[])", () -> real.createStruct(typeName, attributes));
  }

  @Override
  public boolean getAutoCommit() throws java.sql.SQLException {
    return log("getAutoCommit()", () -> real.getAutoCommit());
  }

  @Override
  public java.lang.String getCatalog() throws java.sql.SQLException {
    return log("getCatalog()", () -> real.getCatalog());
  }

  @Override
  public java.util.Properties getClientInfo() throws java.sql.SQLException {
    return log("getClientInfo()", () -> real.getClientInfo());
  }

  @Override
  public java.lang.String getClientInfo(java.lang.String name) throws java.sql.SQLException {
    return log("getClientInfo(String)", () -> real.getClientInfo(name));
  }

  @Override
  public int getHoldability() throws java.sql.SQLException {
    return log("getHoldability()", () -> real.getHoldability());
  }

  @Override
  public java.sql.DatabaseMetaData getMetaData() throws java.sql.SQLException {
    return log("getMetaData()", () -> real.getMetaData());
  }

  @Override
  public int getNetworkTimeout() throws java.sql.SQLException {
    return log("getNetworkTimeout()", () -> real.getNetworkTimeout());
  }

  @Override
  public java.lang.String getSchema() throws java.sql.SQLException {
    return log("getSchema()", () -> real.getSchema());
  }

  @Override
  public int getTransactionIsolation() throws java.sql.SQLException {
    return log("getTransactionIsolation()", () -> real.getTransactionIsolation());
  }

  @Override
  public java.util.Map<java.lang.String, java.lang.Class<?>> getTypeMap() throws java.sql.SQLException {
    return log("getTypeMap()", () -> real.getTypeMap());
  }

  @Override
  public java.sql.SQLWarning getWarnings() throws java.sql.SQLException {
    return log("getWarnings()", () -> real.getWarnings());
  }

  @Override
  public boolean isClosed() throws java.sql.SQLException {
    return log("isClosed()", () -> real.isClosed());
  }

  @Override
  public boolean isReadOnly() throws java.sql.SQLException {
    return log("isReadOnly()", () -> real.isReadOnly());
  }

  @Override
  public boolean isValid(int timeout) throws java.sql.SQLException {
    return log("isValid(int)", () -> real.isValid(timeout));
  }

  @Override
  public boolean isWrapperFor(java.lang.Class<?> iface) throws java.sql.SQLException {
    return log("isWrapperFor(Class<?>)", () -> real.isWrapperFor(iface));
  }

  @Override
  public java.lang.String nativeSQL(java.lang.String sql) throws java.sql.SQLException {
    return log("nativeSQL(String)", () -> real.nativeSQL(sql));
  }

  @Override
  public java.sql.CallableStatement prepareCall(java.lang.String sql) throws java.sql.SQLException {
    return log("prepareCall(String)", () -> real.prepareCall(sql));
  }

  @Override
  public java.sql.CallableStatement prepareCall(java.lang.String sql, int resultSetType, int resultSetConcurrency) throws java.sql.SQLException {
    return log("prepareCall(String, int, int)", () -> real.prepareCall(sql, resultSetType, resultSetConcurrency));
  }

  @Override
  public java.sql.CallableStatement prepareCall(java.lang.String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws java.sql.SQLException {
    return log("prepareCall(String, int, int, int)", () -> real.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability));
  }

  @Override
  public java.sql.PreparedStatement prepareStatement(java.lang.String sql) throws java.sql.SQLException {
    return log("prepareStatement(String)", () -> real.prepareStatement(sql));
  }

  @Override
  public java.sql.PreparedStatement prepareStatement(java.lang.String sql, int[] columnIndexes) throws java.sql.SQLException {
    return log("prepareStatement(String, int[])", () -> real.prepareStatement(sql, columnIndexes));
  }

  @Override
  public java.sql.PreparedStatement prepareStatement(java.lang.String sql, java.lang.String[] columnNames) throws java.sql.SQLException {
    return log("prepareStatement(String, String[])", () -> real.prepareStatement(sql, columnNames));
  }

  @Override
  public java.sql.PreparedStatement prepareStatement(java.lang.String sql, int autoGeneratedKeys) throws java.sql.SQLException {
    return log("prepareStatement(String, int)", () -> real.prepareStatement(sql, autoGeneratedKeys));
  }

  @Override
  public java.sql.PreparedStatement prepareStatement(java.lang.String sql, int resultSetType, int resultSetConcurrency) throws java.sql.SQLException {
    return log("prepareStatement(String, int, int)", () -> real.prepareStatement(sql, resultSetType, resultSetConcurrency));
  }

  @Override
  public java.sql.PreparedStatement prepareStatement(java.lang.String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws java.sql.SQLException {
    return log("prepareStatement(String, int, int, int)", () -> real.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability));
  }

  @Override
  public void releaseSavepoint(java.sql.Savepoint savepoint) throws java.sql.SQLException {
    log("releaseSavepoint(Savepoint)", () -> {
      real.releaseSavepoint(savepoint);
      return null;
    });
  }

  @Override
  public void rollback() throws java.sql.SQLException {
    log("rollback()", () -> {
      real.rollback();
      return null;
    });
  }

  @Override
  public void rollback(java.sql.Savepoint savepoint) throws java.sql.SQLException {
    log("rollback(Savepoint)", () -> {
      real.rollback(savepoint);
      return null;
    });
  }

  @Override
  public void setAutoCommit(boolean autoCommit) throws java.sql.SQLException {
    log("setAutoCommit(boolean)", () -> {
      real.setAutoCommit(autoCommit);
      return null;
    });
  }

  @Override
  public void setCatalog(java.lang.String catalog) throws java.sql.SQLException {
    log("setCatalog(String)", () -> {
      real.setCatalog(catalog);
      return null;
    });
  }

  @Override
  public void setClientInfo(java.util.Properties properties) throws java.sql.SQLClientInfoException {
    spyLogger.println("\n" + this + ".setClientInfo(Properties)");
    try {
      real.setClientInfo(properties);
      spyLogger.println("OK");
    } catch (java.sql.SQLClientInfoException | RuntimeException e) {
      spyLogger.sqlException(e);
      throw e;
    }
  }

  @Override
  public void setClientInfo(java.lang.String name, java.lang.String value) throws java.sql.SQLClientInfoException {
    spyLogger.println("\n" + this + ".setClientInfo(String, String)");
    try {
      real.setClientInfo(name, value);
      spyLogger.println("OK");
    } catch (java.sql.SQLClientInfoException | RuntimeException e) {
      spyLogger.sqlException(e);
      throw e;
    }
  }

  @Override
  public void setHoldability(int holdability) throws java.sql.SQLException {
    log("setHoldability(int)", () -> {
      real.setHoldability(holdability);
      return null;
    });
  }

  @Override
  public void setNetworkTimeout(java.util.concurrent.Executor executor, int milliseconds) throws java.sql.SQLException {
    log("setNetworkTimeout(Executor, int)", () -> {
      real.setNetworkTimeout(executor, milliseconds);
      return null;
    });
  }

  @Override
  public void setReadOnly(boolean readOnly) throws java.sql.SQLException {
    log("setReadOnly(boolean)", () -> {
      real.setReadOnly(readOnly);
      return null;
    });
  }

  @Override
  public java.sql.Savepoint setSavepoint() throws java.sql.SQLException {
    return log("setSavepoint()", () -> real.setSavepoint());
  }

  @Override
  public java.sql.Savepoint setSavepoint(java.lang.String name) throws java.sql.SQLException {
    return log("setSavepoint(String)", () -> real.setSavepoint(name));
  }

  @Override
  public void setSchema(java.lang.String schema) throws java.sql.SQLException {
    log("setSchema(String)", () -> {
      real.setSchema(schema);
      return null;
    });
  }

  @Override
  public void setTransactionIsolation(int level) throws java.sql.SQLException {
    log("setTransactionIsolation(int)", () -> {
      real.setTransactionIsolation(level);
      return null;
    });
  }

  @Override
  public void setTypeMap(java.util.Map<java.lang.String, java.lang.Class<?>> map) throws java.sql.SQLException {
    log("setTypeMap(Class<?>>)", () -> {
      real.setTypeMap(map);
      return null;
    });
  }

  @Override
  public <T> T unwrap(java.lang.Class<T> iface) throws java.sql.SQLException {
    return log("unwrap(Class<T>)", () -> real.unwrap(iface));
  }

}
