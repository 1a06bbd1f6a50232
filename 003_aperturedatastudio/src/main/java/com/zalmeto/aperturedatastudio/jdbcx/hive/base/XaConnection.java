package com.zalmeto.aperturedatastudio.jdbcx.hive.base;

import com.zalmeto.aperturedatastudio.jdbc.hive.base.BaseConnection;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.StatementEventListener;
import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

/**
 * The XA connection a BaseXADataSource hands out: one physical connection and the
 * driver's XA resource for it, opened with the connection and closed with it.
 */
public class XaConnection implements XAConnection, BaseXaConnection {
    private final BaseConnection physical;
    private final BaseXAResource resource;
    private final List<ConnectionEventListener> listeners = new CopyOnWriteArrayList<>();
    private final List<StatementEventListener> statementListeners = new CopyOnWriteArrayList<>();

    XaConnection(BaseXADataSource dataSource, BaseConnection physical) throws SQLException {
        this.physical = physical;
        this.resource = dataSource.createImplXAResource(physical);
        resource.open();
    }

    @Override
    public XAResource getXAResource() {
        return new XaResourceWrapper(this, resource);
    }

    @Override
    public Connection getConnection() {
        return physical;
    }

    @Override
    public void close() throws SQLException {
        try {
            resource.close();
        } finally {
            physical.close();
            for (ConnectionEventListener l : listeners) l.connectionClosed(new ConnectionEvent(this));
        }
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        physical.setAutoCommit(autoCommit);
    }

    /** The branch's work is not committed one statement at a time. */
    @Override
    public void beginLocalTransaction() throws SQLException {
        physical.setAutoCommit(false);
    }

    @Override
    public void endLocalTransaction() throws SQLException {
        physical.setAutoCommit(true);
    }

    @Override
    public void addConnectionEventListener(ConnectionEventListener listener) { listeners.add(listener); }
    @Override
    public void removeConnectionEventListener(ConnectionEventListener listener) { listeners.remove(listener); }
    @Override
    public void addStatementEventListener(StatementEventListener listener) { statementListeners.add(listener); }
    @Override
    public void removeStatementEventListener(StatementEventListener listener) { statementListeners.remove(listener); }
}
