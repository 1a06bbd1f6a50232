package com.zalmeto.aperturedatastudio.jdbc.db2.base;

/**
 * The object whose call reports errors of a connection, such as a statement.
 */
public class ErrorHandler {

	public BaseConnection connection;
	/** The statement's parsed SQL, or null before one is prepared. */
	public PreparedQuery query;
}
