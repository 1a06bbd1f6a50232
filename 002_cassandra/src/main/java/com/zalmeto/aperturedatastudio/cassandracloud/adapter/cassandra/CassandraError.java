/*
 * Turns Cassandra server errors, restriction violations and Java I/O, XML, URI and
 * privileged-action failures into SqlException values that carry a SQLSTATE and an application
 * error code. Instance methods log through the logger given to the constructor; the static ones
 * have no instance and log through ErrorFactory.logger instead. Every method except
 * throwServerError and sqlStateFor returns the exception for the caller to throw, and most of them
 * log at CONFIG level first. sqlStateFor maps numeric codes to SQLSTATE values through a small
 * static table and defaults to the general error state.
 */
package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.AdapterErrors;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.SqlException;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.cassandrautil.CassandraException;
import com.zalmeto.aperturedatastudio.cassandrautil.LogHelper;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.PrivilegedActionException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;

/**
 * The class maps different kinds of error messages from the Cassandra
 * database.  It essentially takes the Cassandra exception and compares the
 * results with a map to determine the SQL State and Error Code to use,
 * ultimately returning a SqlException with this information.
 */
public class CassandraError extends AdapterErrors {
	private static String revision = "$Revision$";

	/**
	 * Five-character SQLSTATE values. Class 08 covers connection problems, 28 authorization, 23
	 * integrity, 22 data errors and 01 warnings; the ODBC-style HY classes cover general errors
	 * and timeouts.
	 */
	static final String CONNECTION_EXCEPTION_STATE =  "08001";
	static final String COMMUNICATION_ERROR_STATE =   "08S01";
	static final String GENERAL_ERROR_STATE =         "HY000";
	static final String TIMEOUT_STATE =               "HYT00";
	static final String CONNECTION_TIMEOUT_STATE =    "HYT01";
	static final String INVALID_AUTH_STATE =          "28000";
	static final String INTEGRITY_STATE =             "23000";
	static final String REJECTED_CONNECTION_STATE =   "08004";
	static final String NUMERIC_OUT_OF_RANGE_STATE =  "22003";
	static final String STRING_TOO_LONG_STATE =       "22001";
	static final String DUPLICATE_ROW_STATE =         "01S03";

	//
	// Application error codes.
	//

	static final int  IO_ERROR_CODE = 11000;
	static final int  UNUSED_CODE = 11001;
	static final int  URI_ERROR_CODE = 11002;
	static final int  XML_ERROR_CODE = 11003;
	static final int  PRIVILEGED_ERROR_CODE = 11004;

	static final int  UNKNOWN_HOST_CODE = 11006;
	static final int  AUTH_ERROR_CODE = 11007;
	static final int  UTIL_ERROR_CODE = 11008;

	/**
	 * Codes accepted by restrictionException. Any other code it receives yields an undetermined
	 * general error with error code 0.
	 */
	static final int  NULL_VALUE_CODE = 11009;
	static final int  PRIMARY_KEY_CODE = 11010;
	static final int  PROTOCOL_ERROR_CODE = 11011;
	static final int  DUPLICATE_CODE = 11012;
	static final int  POSITION_CODE = 11013;
	static final int  SERVER_ERROR_CODE = 11014;
	static final int  METADATA_ERROR_CODE = 11015;
	static final int  CONNECTION_ERROR_CODE = 11016;
	static final int  CONNECT_PORT_CODE = 11017;

	static final String NULL_VALUE_MESSAGE =
		"Attempted to set a null value in a non-nullable column";
	static final String PRIMARY_KEY_MESSAGE =
		"Attempted to modify a column in the Primary Key";
	static final String UNDETERMINED_MESSAGE = "Undetermined Error";
	static final String POSITION_MESSAGE =
		"Attempted to update or delete a row by position without specifying the value of the data at that position";

	/**
	 * Maps numeric error codes to data-exception states, one to string-too-long and one to
	 * numeric-out-of-range. It is filled once in the static initialiser and read only by
	 * sqlStateFor.
	 */
	private static final HashMap<Integer,String> SQL_STATE_MAP;
	static {
		SQL_STATE_MAP = new HashMap<Integer,String>();
		SQL_STATE_MAP.put(-2147204303, STRING_TOO_LONG_STATE);
		SQL_STATE_MAP.put(-2147204305, NUMERIC_OUT_OF_RANGE_STATE);
	}
	/**
	 * Passed as the second message argument by unsupportedStatementException.
	 */
	static String NOTE_MESSAGE =
		"Note: CREATE/DROP/ALTER TABLE statements must be executed using the" +
		" native escape syntax. The schema map must then be refreshed for the" +
		" effects of the operation to be visible. Consult the product" +
		" documentation for details.";


	/**
	 * The logger is handed to AdapterErrors, and the instance methods use it through the inherited
	 * logger field.
	 */
	public CassandraError(Logger log) {
		super(log);
	}


	/**
	 * Creates and logs an exception for an error returned by the Cassandra server.
	 * @param message the error message directly from the server
	 */
	public SqlException serverException(String message) {
		if (logger.isLoggable(Level.CONFIG))
			logger.logp(Level.CONFIG, logger.getName(),
				"CassandraError.serverException", "Server Exception", message);
		// Only this exact server text is recognised, using equals rather than contains. It is
		// reported as an integrity violation with the null-value message and error code 0; any
		// other text is kept as-is under the general state.
		if (message.equals("null is not supported inside collections"))
			return new SqlException(null, NULL_VALUE_MESSAGE, INTEGRITY_STATE, 0);
		return new SqlException(null, message, GENERAL_ERROR_STATE, 0);
	}


	/**
	 * Handles conditions where the WHERE conditions are insufficient or wrong
	 * @param code - Specifies Underlying problem
	 */
	public SqlException restrictionException(int code) {
		String message = null;
		String state = null;
		int errorCode = 0;

		// Each known code supplies its own message and is echoed back as the error code, all under
		// the integrity state. For example, POSITION_CODE gives state 23000 with code 11013.
		switch (code) {
			case NULL_VALUE_CODE:
				message = NULL_VALUE_MESSAGE;
				state = INTEGRITY_STATE;
				errorCode = NULL_VALUE_CODE;
				break;
			case PRIMARY_KEY_CODE:
				message = PRIMARY_KEY_MESSAGE;
				state = INTEGRITY_STATE;
				errorCode = PRIMARY_KEY_CODE;
				break;
			case POSITION_CODE:
				message = POSITION_MESSAGE;
				state = INTEGRITY_STATE;
				errorCode = POSITION_CODE;
				break;
			default:
				message = UNDETERMINED_MESSAGE;
				state = GENERAL_ERROR_STATE;
				errorCode = 0;
		}

		if (logger.isLoggable(Level.CONFIG))
			logger.logp(Level.CONFIG, logger.getName(),
					"CassandraError.restrictionException", "Restriction Exception",
					message);
		return new SqlException(null, message, state, errorCode);
	}


	/**
	 * Handles I/O exceptions.
	 */
	public SqlException ioException(IOException e, boolean isConnect) {
		if (logger.isLoggable(Level.CONFIG))
			logger.logp(Level.CONFIG, logger.getName(),
					"CassandraError.ioException", "IO Exception", e);
		String message = e.getMessage();
		// Both socket failures are classed as timeouts: the connection-timeout state during
		// connect and the general timeout state otherwise. SocketTimeoutException is not a
		// SocketException subclass, hence the two instanceof tests.
		if (e instanceof SocketTimeoutException || e instanceof SocketException) {
			if (isConnect) {
				return new SqlException(null, message, CONNECTION_TIMEOUT_STATE,
					IO_ERROR_CODE);
			} else {
				return new SqlException(null, message, TIMEOUT_STATE,
					IO_ERROR_CODE);
			}
		} else if (e instanceof UnknownHostException) {
			// The exception message is prefixed, so "db1" becomes "Unknown host: db1", and the
			// code switches to UNKNOWN_HOST_CODE.
			message = "Unknown host: " + message;
			return new SqlException(null, message, GENERAL_ERROR_STATE,
				UNKNOWN_HOST_CODE);
		}
		return new SqlException(null, message, GENERAL_ERROR_STATE, IO_ERROR_CODE);
	}

	public SqlException utilException(CassandraException e) {
		if (logger.isLoggable(Level.CONFIG))
			logger.logp(Level.CONFIG, logger.getName(),
					"CassandraError.utilException", "Util Exception", e);
		return new SqlException(null, e.getMessage(), GENERAL_ERROR_STATE,
			UTIL_ERROR_CODE);
	}

	/**
	 * Same as utilException except for the communication-link-failure state; the error code is
	 * still UTIL_ERROR_CODE.
	 */
	public SqlException utilStateException(CassandraException e) {
		if (logger.isLoggable(Level.CONFIG))
			logger.logp(Level.CONFIG, logger.getName(),
					"CassandraError.utilException", "Util Exception", e);
		return new SqlException(null, e.getMessage(), COMMUNICATION_ERROR_STATE,
			UTIL_ERROR_CODE);
	}

	/**
	 * Unlike the methods above, the XML, URI and privileged-action variants keep the original
	 * exception as the cause.
	 */
	public SqlException xmlException(XMLStreamException e) {
		if (logger.isLoggable(Level.CONFIG))
			logger.logp(Level.CONFIG, logger.getName(),
					"CassandraError.xmlStreamException", "XML Stream Exception", e);
		return new SqlException(e, e.getMessage(), GENERAL_ERROR_STATE,
			XML_ERROR_CODE);
	}

	public SqlException uriException(URISyntaxException e) {
		if (logger.isLoggable(Level.CONFIG))
			logger.logp(Level.CONFIG, logger.getName(),
					"CassandraError.uriSyntaxException", "URI Syntax Exception", e);
		return new SqlException(e, e.getMessage(), GENERAL_ERROR_STATE,
			URI_ERROR_CODE);
	}

	public SqlException privilegedException(PrivilegedActionException e) {
		String message = e.getMessage();
		if (logger.isLoggable(Level.CONFIG))
			logger.log(Level.CONFIG, message, e);
		return new SqlException(e, message, GENERAL_ERROR_STATE, PRIVILEGED_ERROR_CODE);
	}

	/**
	 * Keeps e as the cause, with the general state and code 0, via the three-argument constructor;
	 * nothing is logged.
	 */
	public SqlException genericException(Exception e) {
		return new SqlException(e, GENERAL_ERROR_STATE, 0);
	}

	/**
	 * A null code yields the general state. An unmapped code also yields it, after a FINE log
	 * entry, so the result is never null.
	 */
	public static String sqlStateFor(Integer code, Logger log) {
		String state = GENERAL_ERROR_STATE;
		if (code != null) {
			state = SQL_STATE_MAP.get(code);
			if (state == null) {
				if (log.isLoggable(Level.FINE))
					log.logp(Level.FINE, log.getName(),
						"CassandraError.parseSqlState", "unmapped error code: " + code);
				state = GENERAL_ERROR_STATE;
			}
		}
		return state;
	}


	/**
	 * Creates and logs an exception for unexpected returns from the server.
	 */
	public static SqlException protocolException() {
		// Static, so it can be raised without an adapter instance, which is why it logs through
		// ErrorFactory.logger.
		String message = "Protocol error";
		String state = GENERAL_ERROR_STATE;
		if (ErrorFactory.logger.isLoggable(Level.CONFIG))
			ErrorFactory.logger.log(Level.CONFIG, message);
		return new SqlException(null, message, state, PROTOCOL_ERROR_CODE);
	}


	/**
	 * Creates and logs an exception when the connection attempt fails due to incorrect
	 * port.
	 */
	public SqlException connectFailedException() {
		String message = "The server failed to respond to the connection request." +
			"  Please verify the host and port specified.  The non-thrift based" +
			" Cassandra client port should be used, which on default Cassandra" +
			" installs is 9042.";
		// Uses the same connection-exception state as connectionException, but CONNECT_PORT_CODE
		// rather than CONNECTION_ERROR_CODE sets the two apart.
		String state = CONNECTION_EXCEPTION_STATE;
		if (ErrorFactory.logger.isLoggable(Level.CONFIG))
			ErrorFactory.logger.log(Level.CONFIG, message);
		return new SqlException(null, message, state, CONNECT_PORT_CODE);
	}

	/**
	 * Creates and logs an exception for duplicate key values during an update.
	 */
	public static SqlException duplicateRowException(String column) {
		// For column "id" the message reads "Duplicate values for id were found ...". The state is
		// a class 01 warning value rather than an error class.
		String message =
			"Duplicate values for " + column + " were found in the the table" +
			" which could result in multiple rows affected.";
		String state = DUPLICATE_ROW_STATE;
		if (ErrorFactory.logger.isLoggable(Level.CONFIG))
			ErrorFactory.logger.log(Level.CONFIG, message);
		return new SqlException(null, message, state, DUPLICATE_CODE);
	}

	/**
	 * Logs and throws an exception for an error code returned by the server.
	 */
	public static void throwServerError(int code, String message) throws SqlException {
		if (ErrorFactory.logger.isLoggable(Level.CONFIG))
			ErrorFactory.logger.logp(Level.CONFIG, ErrorFactory.logger.getName(),
				"CassandraError.serverException", "Server Exception", message);
		// Same special case as serverException. Otherwise the message is prefixed with the server
		// code, so code 5 and "x" give "Cassandra code 5 - x", and it is thrown under
		// SERVER_ERROR_CODE; the method never returns normally.
		if (message.equals("null is not supported inside collections"))
			throw new SqlException(null, NULL_VALUE_MESSAGE, INTEGRITY_STATE, 0);
		message = "Cassandra code " + code + " - " + message;
		throw new SqlException(null, message, GENERAL_ERROR_STATE,
			SERVER_ERROR_CODE);
	}


	/**
	 * Creates and logs an exception when the connection attempt fails.
	 */
	public SqlException connectionException(String message) {
		LogHelper.log(Level.CONFIG, logger, "CassandraError.connectionError", message);
		return new SqlException(null, message, CONNECTION_EXCEPTION_STATE,
			CONNECTION_ERROR_CODE);
	}


	/**
	 * Creates and logs an exception for failure loading metadata.
	 */
	public SqlException metadataException(String message) {
		LogHelper.log(Level.CONFIG, logger, "CassandraError.metadataError", message);
		return new SqlException(null, message, GENERAL_ERROR_STATE,
			METADATA_ERROR_CODE);
	}


	/**
	 * Creates and logs an exception when authentication is rejected.
	 */
	public SqlException authenticationException(String message) {
		LogHelper.log(Level.CONFIG, logger, "CassandraError.authenticationError",
			message);
		return new SqlException(null, message, REJECTED_CONNECTION_STATE,
			AUTH_ERROR_CODE);
	}

	public SqlException authenticationFailedException(String database, String error) {
		// Embeds the database name and the underlying error in the message. The state and code
		// match authenticationException.
		String message = "Authentication FAILED for database name: " + database +
			", with error: " + error;
		LogHelper.log(Level.CONFIG, logger,
			"CassandraError.authenticationFailedError", message);
		return new SqlException(null, message, REJECTED_CONNECTION_STATE,
			AUTH_ERROR_CODE);
	}

	/**
	 * Creates an exception for an unsupported statement, with a note on how
	 * schema changes must be executed.
	 */
	public static SqlException unsupportedStatementException(String messageId) {
		// ErrorFactory builds the exception from its message number, with messageId and the
		// schema-change note as the two arguments.
		return ErrorFactory.create(9270, new String[] { messageId, NOTE_MESSAGE} );
	}
}
