package com.zalmeto.aperturedatastudio.jdbcspy.postgresql;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/**
 * A pooled connection whose calls are written to the spy log.
 */
public class SpyPooledConnection implements PooledConnection {

  protected PooledConnection realPooledConnection;
  protected SpyLoggerForDataSource spyLogger;
  protected Hashtable<Object, SpyStatement> hash;

  public SpyPooledConnection() {
  }

  public SpyPooledConnection(PooledConnection realPooledConnection, SpyLoggerForDataSource spyLogger) {
    this.realPooledConnection = realPooledConnection;
    this.spyLogger = spyLogger;
    this.hash = new Hashtable<>();
  }

  @Override
  public Connection getConnection() throws SQLException {
    spyLogger.println("\n" + this + ".getConnection()");
    Connection con;
    try {
      con = new SpyConnection(realPooledConnection.getConnection(), spyLogger);
    } catch (Throwable tr) {
      throw spyLogger.sqlException(tr);
    }
    spyLogger.println("OK (" + con + ")");
    return con;
  }

  @Override
  public void close() throws SQLException {
    spyLogger.println("\n" + this + ".close()");
    try {
      realPooledConnection.close();
    } catch (Throwable tr) {
      throw spyLogger.sqlException(tr);
    }
    spyLogger.println("OK");
  }

  @Override
  public void addConnectionEventListener(ConnectionEventListener listener) {
    spyLogger.println("\n" + this + ".addConnectionEventListener(" + listener + ")");
    realPooledConnection.addConnectionEventListener(listener);
  }

  @Override
  public void removeConnectionEventListener(ConnectionEventListener listener) {
    spyLogger.println("\n" + this + ".removeConnectionEventListener(" + listener + ")");
    realPooledConnection.removeConnectionEventListener(listener);
  }

  @Override
  public void addStatementEventListener(StatementEventListener listener) {
    spyLogger.println("\n" + this + ".addStatementEventListener(" + listener + ")");
    realPooledConnection.addStatementEventListener(listener);
  }

  @Override
  public void removeStatementEventListener(StatementEventListener listener) {
    spyLogger.println("\n" + this + ".removeStatementEventListener(" + listener + ")");
    realPooledConnection.removeStatementEventListener(listener);
  }

  @Override
  public String toString() {
    return "PooledConnection[" + Integer.toHexString(System.identityHashCode(this)) + "]";
  }
}
