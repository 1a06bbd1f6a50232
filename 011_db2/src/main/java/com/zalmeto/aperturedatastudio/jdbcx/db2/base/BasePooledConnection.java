package com.zalmeto.aperturedatastudio.jdbcx.db2.base;

import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.ConnectionFactory;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A physical connection kept in a pool: it gives out one logical handle at a time (a new one closes
 * the previous) and tells its listeners when a handle is closed.
 */
public class BasePooledConnection implements PooledConnection {
  public BaseConnection connection;
  private BaseConnectionWrapper handle;
  private final List<ConnectionEventListener> listeners = new CopyOnWriteArrayList<>();
  private final List<StatementEventListener> statementListeners = new CopyOnWriteArrayList<>();

  /** Made by name for the reflective creator; initPooledConnection sets it up. */
  public BasePooledConnection() {
  }

  public BasePooledConnection(BaseConnection connection) {
    initPooledConnection(connection);
  }

  public void initPooledConnection(BaseConnection connection) {
    this.connection = connection;
  }

  @Override
  public synchronized java.sql.Connection getConnection() throws SQLException {
    if (connection.isClosed())
      throw connection.exceptions.createException(6009, null, "08003");
    if (handle != null && !handle.isClosed())
      handle.close();
    handle = ConnectionFactory.creator.createConnectionWrapper(this, connection.exceptions);
    return handle;
  }

  /** A handle was closed: the listeners may take the connection back. */
  synchronized void handleClosed(BaseConnectionWrapper closed) {
    if (closed == handle)
      handle = null;
    ConnectionEvent event = new ConnectionEvent(this);
    for (ConnectionEventListener l : listeners)
      l.connectionClosed(event);
  }

  @Override
  public void close() throws SQLException {
    connection.close();
  }

  @Override public void addConnectionEventListener(ConnectionEventListener l) { listeners.add(l); }
  @Override public void removeConnectionEventListener(ConnectionEventListener l) { listeners.remove(l); }
  @Override public void addStatementEventListener(StatementEventListener l) { statementListeners.add(l); }
  @Override public void removeStatementEventListener(StatementEventListener l) { statementListeners.remove(l); }
}
