package com.zalmeto.aperturedatastudio.jdbcx.mongodb.base;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.DriverNames;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A physical connection kept by a pool: getConnection hands out one handle at a time (a new one
 * closes the previous); closing a handle tells the listeners the connection is free again.
 */
public class BasePooledConnection implements PooledConnection {
    protected BaseConnection connection;
    private BaseConnectionWrapper handle;
    private final List<ConnectionEventListener> listeners = new CopyOnWriteArrayList<>();
    private final List<StatementEventListener> statementListeners = new CopyOnWriteArrayList<>();

    public BasePooledConnection() {
    }

    public BasePooledConnection(BaseConnection connection) {
        init(connection);
    }

    public void init(BaseConnection connection) {
        this.connection = connection;
    }

    Connection getPhysicalConnection() throws SQLException {
        if (connection == null) throw new SQLException("The pooled connection is closed", "08003");
        return connection;
    }

    @Override
    public synchronized Connection getConnection() throws SQLException {
        getPhysicalConnection();
        if (handle != null && !handle.isClosed()) handle.close();
        handle = DriverNames.factory.createConnectionWrapper(this, connection.getExceptions());
        return handle;
    }

    /** A handle was closed: the listeners may reuse the connection. */
    void handleClosed(BaseConnectionWrapper closed) {
        synchronized (this) {
            if (closed == handle) handle = null;
        }
        ConnectionEvent event = new ConnectionEvent(this);
        for (ConnectionEventListener l : listeners) l.connectionClosed(event);
    }

    @Override
    public synchronized void close() throws SQLException {
        if (connection == null) return;
        try {
            connection.close();
        } finally {
            connection = null;
            handle = null;
        }
    }

    @Override public void addConnectionEventListener(ConnectionEventListener l) { listeners.add(l); }
    @Override public void removeConnectionEventListener(ConnectionEventListener l) { listeners.remove(l); }
    @Override public void addStatementEventListener(StatementEventListener l) { statementListeners.add(l); }
    @Override public void removeStatementEventListener(StatementEventListener l) { statementListeners.remove(l); }
}
