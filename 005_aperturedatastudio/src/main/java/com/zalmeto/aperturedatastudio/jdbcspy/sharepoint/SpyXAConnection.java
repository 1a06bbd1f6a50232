package com.zalmeto.aperturedatastudio.jdbcspy.sharepoint;

import java.sql.SQLException;
import java.util.Hashtable;

import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

/**
 * Logs the calls made on an XA connection. initialize stores the same connection both as the XA
 * target and as realPooledConnection.
 */
public class SpyXAConnection extends SpyPooledConnection implements XAConnection {
	private static String footprint = "$Revision$";

	private XAConnection xaConnection;
	private int id;

	/**
	 * Leaves every field unset, so initialize must run before any other call.
	 */
	public SpyXAConnection() {
	}

	public SpyXAConnection(XAConnection xaConnection, SpyLoggerForDataSource spyLogger) {
		super();
		
		initialize(xaConnection, spyLogger);
	}

	/**
	 * Each call takes a new id from the class-wide counter, so calling it again renumbers this
	 * wrapper in the log.
	 */
	public void initialize(XAConnection xaConnection, SpyLoggerForDataSource spyLogger) {
		this.xaConnection = xaConnection;
		this.realPooledConnection = xaConnection;

		// Save the log stream
		this.spyLogger = spyLogger;

		// Save a hashtable to keep track of our statements/connections
		hash = new Hashtable<>();

		// now initialize the id
		synchronized (SpyXAConnection.class) {
			id = ++Id;
		}
	}

	/**
	 * Gets the XAResource of the underlying XA connection, wrapped so that every call on it is logged.
	 * @return the wrapped XAResource object
	 * @throws SQLException - if the underlying connection fails to return its XAResource object.
	 */
	@Override
	public XAResource getXAResource() throws SQLException {
		XAResource xares = null;
		spyLogger.println("\n" + this + ".getXAResource()"); 
		try {
			xares = xaConnection.getXAResource();
		} catch (Throwable t) {
			throw spyLogger.sqlException(t);
		}
		// Every call returns a new wrapper with its own id, so two calls on one connection log as
		// different XAResource numbers.
		SpyXAResource spyXAResource = new SpyXAResource(xares, spyLogger);
		spyLogger.println("OK (" + spyXAResource + ")");
		return spyXAResource;
	}

	@Override
	public final String toString() {
		return "XAConnection[" + id + "]";
	}

	private static int Id = 0;
}
