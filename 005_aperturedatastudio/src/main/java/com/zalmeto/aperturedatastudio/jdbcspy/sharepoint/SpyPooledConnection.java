package com.zalmeto.aperturedatastudio.jdbcspy.sharepoint;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/** Logs the calls made on a pooled connection and passes them on. */
public abstract class SpyPooledConnection implements PooledConnection {
	protected PooledConnection realPooledConnection;
	protected SpyLoggerForDataSource spyLogger;
	/** The objects handed out through this connection. */
	protected Hashtable<Object, Object> hash;

	@Override
	public Connection getConnection() throws SQLException {
		spyLogger.println("\n" + this + ".getConnection()");
		Connection connection;
		try {
			connection = realPooledConnection.getConnection();
		} catch (Throwable t) {
			throw spyLogger.sqlException(t);
		}
		hash.put(connection, connection);
		spyLogger.println("OK (" + connection + ")");
		return connection;
	}

	@Override
	public void close() throws SQLException {
		spyLogger.println("\n" + this + ".close()");
		try {
			realPooledConnection.close();
		} catch (Throwable t) {
			throw spyLogger.sqlException(t);
		}
		hash.clear();
		spyLogger.println("OK");
	}

	@Override
	public void addConnectionEventListener(ConnectionEventListener listener) {
		spyLogger.println("\n" + this + ".addConnectionEventListener(ConnectionEventListener listener)");
		realPooledConnection.addConnectionEventListener(listener);
		spyLogger.println("OK");
	}

	@Override
	public void removeConnectionEventListener(ConnectionEventListener listener) {
		spyLogger.println("\n" + this + ".removeConnectionEventListener(ConnectionEventListener listener)");
		realPooledConnection.removeConnectionEventListener(listener);
		spyLogger.println("OK");
	}

	@Override
	public void addStatementEventListener(StatementEventListener listener) {
		spyLogger.println("\n" + this + ".addStatementEventListener(StatementEventListener listener)");
		realPooledConnection.addStatementEventListener(listener);
		spyLogger.println("OK");
	}

	@Override
	public void removeStatementEventListener(StatementEventListener listener) {
		spyLogger.println("\n" + this + ".removeStatementEventListener(StatementEventListener listener)");
		realPooledConnection.removeStatementEventListener(listener);
		spyLogger.println("OK");
	}
}
