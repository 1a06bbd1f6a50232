/*
 * Savepoint object built and linked by SavepointManager; a named node refuses getSavepointId and
 * an unnamed one refuses getSavepointName, each raising an error through its exceptions object.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import java.sql.SQLException;
import java.sql.Savepoint;

public final class SavepointNode implements Savepoint {
	private static String footprint = "$Revision$";

	BaseExceptions exceptions;
	Object connection;
	int id;
	String name;
	boolean released = false;
	SavepointNode previous, next;

	@Override
	public int getSavepointId() throws SQLException {
		if (name != null) throw exceptions.createException(6080);
		return id;
	}

	@Override
	public String getSavepointName() throws SQLException {
		if (name == null) throw exceptions.createException(6081);
		return name;
	}
}
