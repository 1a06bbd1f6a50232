/*
 * Creates the PhoenixException for each error case of this dialect. Each case has a fixed code in
 * the 99xx range, and most derive their SQL state from that code through getSqlState; login errors
 * instead map the HTTP status to a SQL state. Most methods log the message at CONFIG under a
 * case-specific key before returning; socket, wrapped and generic errors are delegated to the
 * parent factory. The exceptions are returned rather than thrown, so callers throw them, as
 * RequestHandler.executeQuery does.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.AsyncLogger;

import java.io.IOException;
import java.util.logging.Level;

public class ZephyrErrors extends PhoenixErrorFactory {

	private static String footprint = "$Revision$";

	public ZephyrErrors(String stateSuffix, AsyncLogger logger) {
		super(stateSuffix, logger);
	}

	public PhoenixException wrapIoError(IOException ioe, String uri, String content, boolean isWrite) {
		// Delegates to the parent's socket error, which receives the URI, the content and the
		// read/write flag.
		return super.createSocketError(ioe, uri, content, isWrite);
	}

	public PhoenixException limitExceededError(String message, Object actual, Object limit) {
		int code = 9911;
		// Fills the {actual} and {limit} tokens with toString of each argument, so a null argument
		// throws NullPointerException. Example: "Read {actual} rows, limit {limit}" with 120 and
		// 100 gives "Read 120 rows, limit 100".
		message = message
				.replace("{actual}", actual.toString())
				.replace("{limit}", limit.toString());
		// The isLoggable check skips building the log entry when CONFIG logging is off.
		if (contextLogger.isLoggable(Level.CONFIG))
			contextLogger.startLogMessage(message).log(Level.CONFIG, "ZephyrError.zephyrLimitExceeded");
		return ExceptionFactory.createException(message, getSqlState(code), code);
	}

	public PhoenixException loginError(int httpStatus, String message) {
		String sqlState;
		// Timeout statuses map to HYT01, authentication-style statuses map to 28000, and any other
		// status, for example 500, maps to the general HY000.
		switch (httpStatus) {
		case 408: // Request Timeout
		case 504: // Gateway Timeout
			sqlState = "HYT01";
			break;

		case 400:
		case 401:
		case 403:
		case 406:
		case 407: // Proxy Authentication Required
			sqlState = "28000";
			break;
		default:
			sqlState = "HY000";
			break;
		}

		if (contextLogger.isLoggable(Level.CONFIG)) {
			contextLogger.startLogMessage().addLogPair(Integer.toString(httpStatus), message).log(Level.CONFIG, "ZephyrError.loginFailed");
		}
		// The code is fixed at 9919 and the SQL state comes from the switch above, not from
		// getSqlState.
		return ExceptionFactory.createException(message, sqlState, 9919);
	}

	public PhoenixException noSuchTableError(String table) {
		int code = 9910;
		if (contextLogger.isLoggable(Level.CONFIG))
			contextLogger.startLogMessage(table).log(Level.CONFIG, "ZephyrError.zephyrNoSuchTableError");
		return ExceptionFactory.createException("There is no table named \"" + table + '"',
				getSqlState(code), code);
	}

	public PhoenixException optionError(boolean uriOption, String key, String message) {
		int code = 9912;
		// Example: (true, "Timeout", "must be numeric") gives "Error in configuration option
		// Timeout: must be numeric".
		message = (uriOption ? "Error in configuration option " : "Error in session option ") + key + ": " + message;
		if (contextLogger.isLoggable(Level.CONFIG))
			contextLogger.startLogMessage(message).log(Level.CONFIG, "ZephyrError.zephyrOptionError");
		return ExceptionFactory.createException(message, getSqlState(code), code);
	}

	public PhoenixException quotaError(String message, boolean hourly) {
		// An hourly quota gives code 9914; any other quota gives 9913.
		int code = hourly ? 9914 : 9913;
		if (contextLogger.isLoggable(Level.CONFIG))
			contextLogger.startLogMessage(message).log(Level.CONFIG, "ZephyrError.zephyrQuotaError");
		return ExceptionFactory.createException(message, getSqlState(code), code);
	}

	public PhoenixException readOnlyError(String table) {
		int code = 9909;
		if (contextLogger.isLoggable(Level.CONFIG))
			contextLogger.startLogMessage(table).log(Level.CONFIG, "ZephyrError.zephyrReadOnlyError");
		// The table argument is used as the whole exception message.
		return ExceptionFactory.createException(table, getSqlState(code), code);
	}

	public PhoenixException reloginError(String msg) {
		int code = 9915;
		if (contextLogger.isLoggable(Level.CONFIG)) {
			contextLogger.startLogMessage(msg).log(Level.CONFIG, "ZephyrError.zephyrReloginError");
		}
		return ExceptionFactory.createException(msg, getSqlState(code), code);
	}

	public PhoenixException sslRequiredError(String targets) {
		int code = 9908;
		String message = "Connecting to " + targets + " requires SSL in this configuration";
		if (contextLogger.isLoggable(Level.CONFIG)) {
			contextLogger.startLogMessage(message).log(Level.CONFIG, "ZephyrError.zephyrRequiresSSL");
		}
		return ExceptionFactory.createException(message, getSqlState(code), code);
	}

	public PhoenixException internalError(String message) {
		// Passes a null cause, so only the message describes the error.
		return super.createWrappedError(null, message);
	}

	public PhoenixException fromException2(Exception ex) {
		return super.createGenericError(ex);
	}

	public PhoenixException missingValueError(String message, String column) {

		int code = 9920;

		// A null message is replaced by a default sentence that names the column.
		if (message == null) {
			message = "Column \"" + column + "\" requires a value to complete this operation, but no value was supplied.";
		}
		if (contextLogger.isLoggable(Level.CONFIG))
			contextLogger.startLogMessage(message).log(Level.CONFIG, "ZephyrError.zephyrMissingMandatoryValue");

		return ExceptionFactory.createException(message, getSqlState(code), code);
	}

	public PhoenixException incompatibleColumnsError(String message) {
		final int code = 9921;
		if (contextLogger.isLoggable(Level.CONFIG)) {
			contextLogger.startLogMessage(message).log(Level.CONFIG, "zephyrIncompatibleColumns.incompatibleColumns");
		}
		return ExceptionFactory.createException(message, getSqlState(code), code);
	}

	/**
	 * A request the service refused or failed: the HTTP status and reason, the method and URL,
	 * and the error content the service sent, if any (9900).
	 */
	public PhoenixException createHttpError(org.apache.http.client.methods.HttpRequestBase request,
			com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.ResultResponse response, String content) {
		final int code = 9900;
		StringBuilder message = new StringBuilder("HTTP ");
		// A null response is reported as status 0, without a reason phrase.
		message.append(response == null ? 0 : response.getStatusCode());
		if (response != null && response.getReasonPhrase() != null) {
			message.append(' ').append(response.getReasonPhrase());
		}
		if (request != null) {
			message.append(" for ").append(request.getMethod()).append(' ').append(request.getURI());
		}
		// Empty or null content adds nothing. Example: status 404 "Not Found", a GET request and
		// content "x" give "HTTP 404 Not Found for GET <uri>: x".
		if (content != null && !content.isEmpty()) {
			message.append(": ").append(content);
		}
		if (contextLogger.isLoggable(Level.CONFIG)) {
			contextLogger.startLogMessage(message.toString()).log(Level.CONFIG, "ZephyrError.httpError");
		}
		return ExceptionFactory.createException(message.toString(), getSqlState(code), code);
	}

}
