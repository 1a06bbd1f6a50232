package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api;

import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.AsyncLogger;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.ResultResponse;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.RestHttpException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.Column;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.DbTableMeta;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetaObject;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.NativeField;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.ColumnTypeInfo;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.RouteTemplate;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Session;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.SqlException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.PropertyError;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;

/**
 * Common factory for Phoenix exceptions. Messages and SQL states are loaded
 * from resource bundles.
 */
public class PhoenixErrorFactory extends com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.BaseErrorFactory
{
	/** Module whose local message bundle is loaded. */
	protected final String module;

	/**
	 * Instantiates a new phoenix error factory.
	 *
	 * @param module the module
	 * @param logBuilder the log builder
	 */
	public PhoenixErrorFactory(String module, AsyncLogger logBuilder)
	{
		// Without an explicit logger, the current session's logger is used. It may still be null
		// when there is no current session.
		super(logBuilder == null ? getLogBuilder() : logBuilder);
		this.module = module; 
		initMessageBundles(module);
	}

	private static Set<String> loadedBundles = new HashSet<>();

	public static final String SQL_STATE_COMMUNICATION_LINK_FAILURE = "08S01"; //$NON-NLS-1$

	public static final String SQL_STATE_GENERAL_ERROR = "HY000"; //$NON-NLS-1$

	public static final String SQL_STATE_TIMEOUT_EXPIRED = "HYT00"; //$NON-NLS-1$

	public static final String SQL_STATE_CONNECTION_TIMEOUT = "HYT01"; //$NON-NLS-1$

	public static final String SQL_STATE_INVALID_AUTHORIZATION = "28000"; //$NON-NLS-1$

	// Error codes
	public static final int ERROR_CODE_9566 = 9566;
	public static final int ERROR_CODE_9600 = 9600;
	public static final int ERROR_CODE_9601 = 9601;
	public static final int ERROR_CODE_9602 = 9602;
	public static final int ERROR_CODE_9603 = 9603;
	public static final int ERROR_CODE_9604 = 9604;
	public static final int ERROR_CODE_9605 = 9605;
	public static final int ERROR_CODE_9606 = 9606;
	public static final int ERROR_CODE_9607 = 9607;
	public static final int ERROR_CODE_9608 = 9608;
	public static final int ERROR_CODE_9609 = 9609;
	public static final int ERROR_CODE_9610 = 9610;
	public static final int ERROR_CODE_9611 = 9611;
	public static final int ERROR_CODE_9612 = 9612;
	public static final int ERROR_CODE_9613 = 9613;
	public static final int ERROR_CODE_9614 = 9614;
	public static final int ERROR_CODE_9615 = 9615;
	public static final int ERROR_CODE_9616 = 9616;
	public static final int ERROR_CODE_9617 = 9617;
	public static final int ERROR_CODE_9618 = 9618;
	public static final int ERROR_CODE_9619 = 9619;
	public static final int ERROR_CODE_9620 = 9620;
	public static final int ERROR_CODE_9621 = 9621;
	public static final int ERROR_CODE_9622 = 9622;
	public static final int ERROR_CODE_9900 = 9900;
	public static final int ERROR_CODE_9901 = 9901;
	public static final int ERROR_CODE_9902 = 9902;
	public static final int ERROR_CODE_9903 = 9903;
	public static final int ERROR_CODE_9904 = 9904;
	public static final int ERROR_CODE_9905 = 9905;
	public static final int ERROR_CODE_9906 = 9906;
	public static final int ERROR_CODE_9907 = 9907;
	public static final int ERROR_CODE_9908 = 9908;
	public static final int ERROR_CODE_9909 = 9909;
	public static final int ERROR_CODE_9910 = 9910;
	public static final int ERROR_CODE_9911 = 9911;
	public static final int ERROR_CODE_9912 = 9912;
	public static final int ERROR_CODE_9913 = 9913;
	public static final int ERROR_CODE_9914 = 9914;
	public static final int ERROR_CODE_9915 = 9915;
	public static final int ERROR_CODE_9916 = 9916;
	public static final int ERROR_CODE_9917 = 9917;
	public static final int ERROR_CODE_9918 = 9918;
	public static final int ERROR_CODE_9919 = 9919;
	public static final int ERROR_CODE_9920 = 9920;
	public static final int ERROR_CODE_9921 = 9921;
	public static final int ERROR_CODE_9923 = 9923;
	public static final int ERROR_CODE_9924 = 9924;
	public static final int ERROR_CODE_9925 = 9925;
	public static final int ERROR_CODE_9926 = 9926;
	public static final int ERROR_CODE_9927 = 9927;
	public static final int ERROR_CODE_9928 = 9928;
	public static final int ERROR_CODE_9929 = 9929;
	public static final int ERROR_CODE_9930 = 9930;
	public static final int ERROR_CODE_9931 = 9931;
	public static final int ERROR_CODE_9932 = 9932;
	public static final int ERROR_CODE_9933 = 9933;
	public static final int ERROR_CODE_9934 = 9934;
	public static final int ERROR_CODE_9935 = 9935;
	public static final int ERROR_CODE_9936 = 9936;
	public static final int ERROR_CODE_9937 = 9937;
	public static final int ERROR_CODE_9938 = 9938;
	public static final int ERROR_CODE_9939 = 9939;
	public static final int ERROR_CODE_9940 = 9940;
	public static final int ERROR_CODE_9941 = 9941;
	public static final int ERROR_CODE_9942 = 9942;
	public static final int ERROR_CODE_9943 = 9943;
	public static final int ERROR_CODE_9944 = 9944;
	public static final int ERROR_CODE_9945 = 9945;
	public static final int ERROR_CODE_9946 = 9946;
	public static final int ERROR_CODE_9947 = 9947;
	public static final int ERROR_CODE_9948 = 9948;
	public static final int ERROR_CODE_9949 = 9949;
	public static final int ERROR_CODE_9950 = 9950;
	public static final int ERROR_CODE_9951 = 9951;
	public static final int ERROR_CODE_9952 = 9952;
	public static final int ERROR_CODE_9953 = 9953;
	public static final int ERROR_CODE_9954 = 9954;
	public static final int ERROR_CODE_9955 = 9955;
	public static final int ERROR_CODE_9956 = 9956;
	public static final int ERROR_CODE_9957 = 9957;
	public static final int ERROR_CODE_9958 = 9958;
	public static final int ERROR_CODE_9959 = 9959;
	public static final int ERROR_CODE_9960 = 9960;
	public static final int ERROR_CODE_9961 = 9961;
	public static final int ERROR_CODE_9962 = 9962;
	public static final int ERROR_CODE_9963 = 9963;
	public static final int ERROR_CODE_9964 = 9964;
	public static final int ERROR_CODE_9965 = 9965;
	public static final int ERROR_CODE_9966 = 9966;
	public static final int ERROR_CODE_9967 = 9967;
	public static final int ERROR_CODE_9968 = 9968;
	public static final int ERROR_CODE_9969 = 9969;
	public static final int ERROR_CODE_9970 = 9970;
	public static final int ERROR_CODE_9971 = 9971;
	public static final int ERROR_CODE_9972 = 9972;
	public static final int ERROR_CODE_9973 = 9973;
	public static final int ERROR_CODE_9974 = 9974;
	public static final int ERROR_CODE_9975 = 9975;
	public static final int ERROR_CODE_9976 = 9976;
	public static final int ERROR_CODE_9977 = 9977;
	public static final int ERROR_CODE_9978 = 9978;
	public static final int ERROR_CODE_9979 = 9979;
	public static final int ERROR_CODE_9980 = 9980;
	public static final int ERROR_CODE_9981 = 9981;
	public static final int ERROR_CODE_9982 = 9982;
	public static final int ERROR_CODE_9983 = 9983;
	public static final int ERROR_CODE_9984 = 9984;
	public static final int ERROR_CODE_9985 = 9985;
	public static final int ERROR_CODE_9986 = 9986;
	public static final int ERROR_CODE_9987 = 9987;
	public static final int ERROR_CODE_9988 = 9988;
	public static final int ERROR_CODE_9989 = 9989;
	public static final int ERROR_CODE_9990 = 9990;
	public static final int ERROR_CODE_9991 = 9991;
	public static final int ERROR_CODE_9992 = 9992;
	public static final int ERROR_CODE_9993 = 9993;
	public static final int ERROR_CODE_9994 = 9994;
	public static final int ERROR_CODE_9995 = 9995;

	/**
	 * Load the message bundles.
	 */
	private static synchronized void initMessageBundles(String module)
	{
		// The two common bundles are loaded only while the map is empty. Module bundles add to the
		// same map, so later entries with the same code replace earlier ones.
		if (errorDefinitions.isEmpty())
		{
			// Load common error messages.
			loadMessages(ResourceBundle.getBundle("com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.resources.sql-state-messages")); //$NON-NLS-1$
			loadMessages(ResourceBundle.getBundle("com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.resources.cloud-error-messages")); //$NON-NLS-1$
		}
		// The bundle name is built from the module name, for example "Foo" gives
		// "com.zalmeto.aperturedatastudio.jdbc.foo.FooLocal". ResourceBundle.getBundle throws
		// MissingResourceException if no such bundle exists.
		if (module != null && !loadedBundles.contains(module))
			loadMessages(ResourceBundle.getBundle("com.zalmeto.aperturedatastudio.jdbc." + module.toLowerCase() + "." + module + "Local")); //$NON-NLS-1$ //$NON-NLS-2$
		// This is put after all bundles, so it always wins over any bundle entry for 6097.
		errorDefinitions.put(6097, new ErrorDefinition(6097, "08001", "A value was not specified for a required property: $$")); //$NON-NLS-1$
	}
	
	private static void loadMessages(ResourceBundle bundle)
	{
		for (String key : bundle.keySet())
		{
			// Keys that do not parse to a positive code are skipped.
			int code = StringUtils.parseErrorCode(key);
			if (code > 0)
			{
				String string = bundle.getString(key);
				// The value must start with a five-character state and a space, as in "08S01 Link
				// failure". The ErrorDefinition(int, String) constructor depends on this layout.
				if (string.matches("[A-Z0-9]{5} .*")) //$NON-NLS-1$ // Ignore entries that aren't errors
				{
					errorDefinitions.put(code, new ErrorDefinition(code, string));
				}
			}
		}
	}

	/**
	 * Creates the error.
	 *
	 * @param cause the cause
	 * @param errorCode the error code
	 * @param arguments the arguments
	 * @return the phoenix exception
	 */
	public PhoenixException createError(Exception cause, int errorCode, Object... arguments)
	{
		// This uses this factory's logger, not the static session lookup.
		return createErrorWithCauseAndArgs(contextLogger, cause, errorCode, arguments);
	}

	/**
	 * Creates the error for code.
	 *
	 * @param errorCode the error code
	 * @return the phoenix exception
	 */
	public static PhoenixException createErrorForCode(int errorCode)
	{
		// With no cause and no arguments, the message is the bare template.
		return createErrorWithCauseAndArgs((AsyncLogger) null, (Throwable) null, errorCode, (Object[]) null);
	}

	/**
	 * Creates the error with args.
	 *
	 * @param errorCode the error code
	 * @param arguments the arguments
	 * @return the phoenix exception
	 */
	public static PhoenixException createErrorWithArgs(int errorCode, Object... arguments)
	{
		return createErrorWithCauseAndArgs((AsyncLogger) null, (Throwable) null, errorCode, arguments);
	}

	/**
	 * Creates the error with cause.
	 *
	 * @param logBuilder the log builder
	 * @param cause the cause
	 * @param errorCode the error code
	 * @return the phoenix exception
	 */
	public static PhoenixException createErrorWithCause(AsyncLogger logBuilder, Throwable cause, int errorCode)
	{
		return createErrorWithCauseAndArgs(logBuilder, cause, errorCode, (Object[]) null);
	}

	/**
	 * Creates the error.
	 *
	 * @param logBuilder the log builder
	 * @param cause the cause
	 * @param errorCode the error code
	 * @param arguments the arguments
	 * @return the phoenix exception
	 */
	public static PhoenixException createErrorWithCauseAndArgs(AsyncLogger logBuilder, Throwable cause, int errorCode, Object... arguments)
	{
		// Create the exception using the error, message and cause.
		ErrorDefinition errorDefinition = getErrorDefinition(errorCode);
		String message = buildMessage(cause, errorDefinition, arguments); 
		logErrorDetails(logBuilder, cause, errorDefinition, message);

		// Return the throwable
		return new SqlException(cause, message, errorDefinition.sqlState, -errorCode);
	}

	/**
	 * Creates the error from property error.
	 *
	 * @param propError the prop error
	 * @return the phoenix exception
	 */
	public static PhoenixException createErrorFromPropertyError(PropertyError propError)
	{
		// The property error's cause must be an Exception or null, or this cast throws
		// ClassCastException.
		return createErrorWithCauseAndArgs((AsyncLogger) null, (Exception) propError.getCause(), propError.getErrorCode(), propError.getArguments());
	}

	/**
	 * Creates the unspecified property error.
	 *
	 * @param propertyName the property name
	 * @return SQL exception indicating a driver property was not specified.
	 */
	public static PhoenixException createUnspecifiedPropertyError(String propertyName)
	{
		// Build the message and create the exception
		ErrorDefinition errorDefinition = getErrorDefinition(6097);
		String message = buildMessage(null, errorDefinition, propertyName);
		logErrorDetails(null, null, errorDefinition, message);
		// Unlike createErrorWithCauseAndArgs, the code is passed here without negation.
		return new SqlException(null, message, errorDefinition.sqlState, errorDefinition.code);
	}

	/**
	 * Convert a URISyntaxException into a SQL Exception.
	 *
	 * @param e the e
	 * @return the phoenix exception
	 */
	public static PhoenixException createUriSyntaxError(URISyntaxException e)
	{
		// Create the exception using the error, message and cause.
		return createErrorWithCauseAndArgs((AsyncLogger) null, e,
				e.getIndex() == -1 ? ERROR_CODE_9941 : ERROR_CODE_9942,
						new Object[] { e.getInput(), Integer.valueOf(e.getIndex()) });
	}

	/**
	 * Convert a MalformedURLException into a SQL Exception.
	 *
	 * @param e the e
	 * @param url the url
	 * @return the phoenix exception
	 */
	public static PhoenixException createMalformedUrlError(MalformedURLException e, Object url)
	{
		// Create the exception using the error, message and cause.
		return createErrorWithCauseAndArgs((AsyncLogger) null, e, ERROR_CODE_9941, new Object[] { url.toString() });
	}

	/**
	 * Gets the io error.
	 *
	 * @param cause the cause
	 * @return the io error
	 */
	public static PhoenixException createIoError(IOException cause)
	{
		// There are no arguments, so buildMessage uses the cause's message as the only argument.
		return createErrorWithCause((AsyncLogger) null, cause, ERROR_CODE_9900);
	}

	/**
	 * Gets the io error with message.
	 *
	 * @param cause the cause
	 * @param message the message
	 * @return the io error with message
	 */
	public static PhoenixException createIoErrorWithMessage(IOException cause, String message)
	{
		return createErrorWithCauseAndArgs((AsyncLogger) null, cause, ERROR_CODE_9900, new Object[] { message });
	}

	/**
	 * Log the message.
	 *
	 * @param logBuilder the log builder
	 * @param ex the ex
	 * @param errorCode the error code
	 * @param arguments the arguments
	 */
	public static void logError(AsyncLogger logBuilder, Exception ex, int errorCode, Object... arguments)
	{
		ErrorDefinition errorDefinition = getErrorDefinition(errorCode);
		String message = buildMessage(ex, errorDefinition, arguments);
		logErrorDetails(logBuilder, ex, errorDefinition, message);
	}

	/**
	 * Create a SQL Exception from a generic error.
	 *
	 * @param ex the ex
	 * @param functionName the function name
	 * @return the phoenix exception
	 */
	@Override
	public PhoenixException createWrappedError(Exception ex, String functionName)
	{
		// The function name is the only argument. The exception's text shows only in the cause
		// chain.
		return createError(ex, ERROR_CODE_9904, functionName);
	}

	/**
	 * Log and create a Phoenix error.
	 *
	 * @param errorCode the error code
	 * @param response the response
	 * @param arguments the arguments
	 * @return the phoenix exception
	 */
	@Override
	public PhoenixException createLoggedError(int errorCode, ResultResponse response, Object... arguments)
	{
		// The raw response is logged only when a response exists and CONFIG is enabled. The error
		// is created either way.
		if (response != null && contextLogger.isLoggable(Level.CONFIG))
		{
			contextLogger.startLogMessage();
			contextLogger.addLogPair("error", Integer.valueOf(errorCode)); //$NON-NLS-1$
			contextLogger.addLogPair("state", getErrorDefinition(errorCode).sqlState); //$NON-NLS-1$
			response.addRawToLog(contextLogger, contextLogger.isConfigLoggable());
			contextLogger.log(Level.CONFIG, formatMessage(errorCode, arguments));
		}
		// The error is logged a second time here, through logErrorDetails.
		return createErrorWithCauseAndArgs(contextLogger, null, errorCode, arguments);
	}

	/**
	 * Gets the socket error.
	 *
	 * @param cause the cause
	 * @param hostName the host name
	 * @param message the message to log, or null to use the message of the cause
	 * @param defaultConnection the default connection
	 * @return the socket error
	 */
	public PhoenixException createSocketError(IOException cause, String hostName, String message, boolean defaultConnection)
	{
		// When message is null, cause must be non-null.
		if (message == null)
			message = cause.getMessage();
		if (contextLogger.isLoggable(Level.CONFIG))
		{
			contextLogger.startLogMessage(message);
			if (!StringUtils.isBlank(hostName))
				contextLogger.addText(hostName); // Separate from message
			contextLogger.log(Level.CONFIG, "PhoenixError.socketIoException", cause); //$NON-NLS-1$
		}
		// Create the specific subtype
		PhoenixException result = null;
		// In Apache HttpClient, HttpHostConnectException is a SocketException subtype. It must be
		// tested before the SocketException branch, or it would map to 9977 or 9978.
		if (cause instanceof HttpHostConnectException)
		{
			result = createErrorWithCause((AsyncLogger) null, cause, ERROR_CODE_9932);
		} else if (cause instanceof SocketTimeoutException || cause instanceof ConnectTimeoutException || cause instanceof SocketException)
		{
			// Both codes take the host name. defaultConnection only chooses between them.
			if (defaultConnection)
				result = createErrorWithCauseAndArgs((AsyncLogger) null, cause, ERROR_CODE_9977, new Object[] { hostName });
			else
				result = createErrorWithCauseAndArgs((AsyncLogger) null, cause, ERROR_CODE_9978, new Object[] { hostName });
		} else if (cause instanceof UnknownHostException)
		{
			result = createErrorWithCauseAndArgs((AsyncLogger) null, cause, ERROR_CODE_9918, new Object[] { hostName });
		} else
		{
			result = createErrorWithCauseAndArgs((AsyncLogger) null, cause, ERROR_CODE_9900, new Object[] { hostName });
		}
		return result;
	}

	/**
	 * Create an exception from a generic error.
	 *
	 * @param cause the cause
	 * @return the phoenix exception
	 */
	@Override
	public PhoenixException createGenericError(Exception cause)
	{
		return createError(cause, ERROR_CODE_9905);
	}

	/**
	 * Create an HTTP rest error.
	 *
	 * @param request the request
	 * @param status the status
	 * @param messageFromReader the message from reader
	 * @return the phoenix exception
	 */
	public PhoenixException createRestHttpError(HttpRequestBase request, StatusLine status, String messageFromReader)
	{
		// The request and status are wrapped in a RestHttpException that becomes the cause. The
		// argument order is status code, reason, method, URI, then reader message.
		PhoenixException result = createErrorWithCauseAndArgs((AsyncLogger) null, new RestHttpException(request, status), ERROR_CODE_9905,
				new Object[] { Integer.valueOf(status.getStatusCode()), status.getReasonPhrase(), request.getMethod(), request.getURI().toASCIIString(), messageFromReader });
		if (contextLogger.isLoggable(Level.CONFIG))
		{
			contextLogger.startLogMessage();
			contextLogger.addLogPair("method", request.getMethod()); //$NON-NLS-1$
			contextLogger.addLogPair("uri", request.getURI().toASCIIString()); //$NON-NLS-1$
			contextLogger.addLogPair("status", Integer.valueOf(status.getStatusCode())); //$NON-NLS-1$
			contextLogger.addLogPair("reason", status.getReasonPhrase()); //$NON-NLS-1$
			if (!StringUtils.isBlank(messageFromReader))
				contextLogger.addLogPair("message", messageFromReader); //$NON-NLS-1$
			contextLogger.log(Level.CONFIG, "PhoenixError.restHttpError"); //$NON-NLS-1$
		}
		return result;
	}

	/**
	 * Create a bad field exception.
	 *
	 * @param session the session
	 * @param column the column
	 * @param exception the exception
	 * @param value the value
	 * @return the phoenix exception
	 */
	public static PhoenixException createFieldSyntaxError(AbstractPhoenixSession session, NativeColumn column, Exception exception, String value)
	{
		String message = null;
		int errorCode;
		// Numeric types map to 9906, date and time types to 9901, and boolean and all other types
		// to 9903.
		switch (column.getInternalType())
		{
		case Types.TINYINT:
		case Types.BIGINT:
		case Types.NUMERIC:
		case Types.DECIMAL:
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
			errorCode = ERROR_CODE_9906;
			break;

		case Types.BOOLEAN:
			errorCode = ERROR_CODE_9903;
			// A ColumnTypeInfo supplies the two accepted boolean spellings. Otherwise "true" and
			// "false" are shown.
			if (column.getType() instanceof ColumnTypeInfo)
			{
				ColumnTypeInfo colType = (ColumnTypeInfo) column.getType();
				message = "Saw \"" + value + "\", expected \"" + colType.getFirstOption() + "\" or \"" + colType.getSecondOption() + '"';
			} else
			{
				message = "Saw \"" + value + "\", expected \"true\" or \"false\"";
			}
			break;
			
		case Types.DATE:
		case Types.TIME:
		case Types.TIMESTAMP:
			errorCode = ERROR_CODE_9901;
			break;

		default:
			errorCode = ERROR_CODE_9903;
			break;
		}
		// The session's log builder is used as a scratch buffer. Its accumulated pairs become the
		// message argument.
		session.logBuilder.startLogMessage();
		session.logBuilder.addLogPair("field", column.getPath2()); //$NON-NLS-1$
		session.logBuilder.addLogPair("type", column.getNativeType()); //$NON-NLS-1$
		if (value != null)
			session.logBuilder.addLogPair("value", value); //$NON-NLS-1$
		if (message != null)
			session.logBuilder.addLogPair("message", message); //$NON-NLS-1$
		if (exception != null)
			session.logBuilder.addLogPair("exception", exception.getMessage()); //$NON-NLS-1$
		// toString() is evaluated and the pairs are logged before the call. This matters because
		// logErrorDetails starts a new log message on the same builder when CONFIG is enabled.
		String details = session.logBuilder.toString();
		if (session.logBuilder.isLoggable(Level.CONFIG))
		{
			session.logBuilder.log(Level.CONFIG, "PhoenixError.fieldSyntaxError"); //$NON-NLS-1$
		} else
		{
			// Without this reset, the pairs added above would leak into the next message built on
			// this builder.
			session.logBuilder.startLogMessage(); // Reset for next exception
		}
		return createErrorWithCauseAndArgs(session.logBuilder, exception, errorCode, details);
	}

	/**
	 * Create and log an invalid value Exception.
	 *
	 * @param value the value
	 * @return the phoenix exception
	 */
	public PhoenixException createValueOutOfRangeError(String value)
	{
		int errorCode = ERROR_CODE_9916;
		if (contextLogger.isLoggable(Level.CONFIG))
		{
			contextLogger.startLogMessage(value);
			contextLogger.log(Level.CONFIG, "PhoenixError.valueOutOfRange"); //$NON-NLS-1$
		}
		// This bypasses buildMessage and logErrorDetails. The value itself is the message and the
		// code is not negated.
		return ExceptionFactory.createException(value, getErrorDefinition(errorCode).sqlState, errorCode);
	}

	/**
	 * Create and log an invalid value Exception.
	 *
	 * @param lower the lower
	 * @param value the value
	 * @return the phoenix exception
	 */
	public PhoenixException createRangeError(Object lower, Object value)
	{
		// For example, lower 5 and value 10 give "Value 5 is beyond range 10".
		return createValueOutOfRangeError("Value " + lower + " is beyond range " + value);
	}

	/** A statement uses a feature the driver does not offer, named by the text (9270). */
	public static PhoenixException createStringError(String feature)
	{
		return createErrorWithArgs(9270, feature, "");
	}

	/** A connection string names an option that does not exist (9502). */
	public PhoenixException createNameError(String name)
	{
		return createErrorWithArgs(9502, name);
	}

	/** A connection string option has a value that cannot be read (9503). */
	public PhoenixException createValueError(String value)
	{
		return createErrorWithArgs(9503, value);
	}

	/** A request asks for more than the limit allows (9534). */
	public PhoenixException createLimitError(int limit)
	{
		return createErrorWithArgs(9534, Integer.valueOf(limit));
	}

	/** An XML configuration file cannot be read; the XML error is the cause (9517). */
	public static PhoenixException createXmlError(javax.xml.stream.XMLStreamException exception)
	{
		return createErrorWithCauseAndArgs((AsyncLogger) null, exception, 9517, exception.getMessage());
	}

	/** A file of this kind has a version this driver does not read: the version and the highest supported (9514). */
	public static PhoenixException unsupportedVersion(String what, int version, int maxVersion)
	{
		return createErrorWithArgs(9514, what, Integer.valueOf(version), Integer.valueOf(maxVersion));
	}

	/** A general error (9900) with the message text, caused by cause when there is one. */
	public PhoenixException createError(Throwable cause, String message)
	{
		return createErrorWithCauseAndArgs((AsyncLogger) null, cause, ERROR_CODE_9900, new Object[] { message });
	}

	/** A numeric option has a value outside its allowed range, min to max inclusive. */
	public PhoenixException createTypedError(String option, int min, int max)
	{
		return createValueOutOfRangeError("Option " + option + " must be between " + min + " and " + max);
	}

	/** A native client speaks a protocol version other than the one expected (9514). */
	public static PhoenixException protocolVersionMismatch(int expected, int actual)
	{
		return unsupportedVersion("client protocol", actual, expected);
	}

	/**
	 * The error an error result carries: its own exception when it is a PhoenixException,
	 * otherwise one built from the result's text, SQL state and code.
	 */
	public static PhoenixException fromResult(com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.result.QueryResult result)
	{
		Throwable cause = result.getException();
		if (cause instanceof PhoenixException)
		{
			return (PhoenixException) cause;
		}
		return ExceptionFactory.createException(result.getErrorText(), result.getSqlState(), result.getErrorCode());
	}

	public PhoenixException rangeError(Object value, long bound)
	{
		return createRangeError(value, bound);
	}

	public PhoenixException valueOutOfRange(Object value, Long bound)
	{
		return createRangeError(value, bound);
	}

	/**
	 * Throw an error listing the fields of which one must be supplied.
	 *
	 * @param dbObject the db object
	 * @param fields the fields
	 * @return never returns normally; the error is thrown.
	 */
	public PhoenixException createOneOfError(MetaObject dbObject, NativeField... fields)
	{
		// Each name is prefixed with a space. Fields a and b give " a or  b".
		StringBuilder listFields = new StringBuilder();
		for (NativeField field : fields)
		{
			if (listFields.length() > 0)
				listFields.append(" or ");
			listFields.append(" ").append(field.getName());
		}
		// This always throws, so callers can write "throw createOneOfError(...)" to satisfy the
		// compiler.
		throw createErrorWithArgs(ERROR_CODE_9902, dbObject.getParent().getName(), dbObject.getName(), listFields.toString());
	}

	/**
	 * Throw an error listing the column sets of the templates, one of which must be supplied.
	 *
	 * @param dbTable the db table
	 * @param templates the templates
	 * @return never returns normally; the error is thrown.
	 */
	public PhoenixException createUnresolvedTemplateError(DbTableMeta dbTable, RouteTemplate[] templates)
	{
		// Assumes each template URI holds at least one "{name}" placeholder. Each placeholder is
		// resolved to a column name.
		int startIndex, endIndex;
		StringBuilder pathList = new StringBuilder();
		List<String> pathNames = new ArrayList<>();
		for (RouteTemplate routeTemplate : templates)
		{
			startIndex = routeTemplate.uri().indexOf('{');
			endIndex = routeTemplate.uri().indexOf('}');
			for (;;)
			{
				Column column = findItemByPath(dbTable, routeTemplate.uri().substring(startIndex + 1, endIndex));
				if (column == null)
				{
					// If any placeholder has no matching column, the whole template is dropped.
					pathList.setLength(0);
					break;
				}
				pathList.append(column.getName());
				// The next pair is searched after the previous '}'. The loop ends when no further
				// '{' exists.
				startIndex = routeTemplate.uri().indexOf('{', endIndex);
				endIndex = routeTemplate.uri().indexOf('}', startIndex);
				if (startIndex == -1)
					break;
				pathList.append(", ");
			}
			if (pathList.length() > 0)
				pathNames.add(pathList.toString());
			// The buffer is cleared per template and reused below to join the results. For
			// example, "/a/{x}/{y}" and "/b/{z}" give "(X, Y) or (Z)".
			pathList.setLength(0);
		}
		for (String pathName : pathNames)
		{
			if (pathList.length() > 0)
				pathList.append(" or ");
			pathList.append('(').append(pathName).append(')');
		}
		// This always throws, like createOneOfError.
		throw createErrorWithArgs(ERROR_CODE_9902, dbTable.getSchema().getName(), dbTable.getName(), pathList.toString());
	}

	/**
	 * Find item by path.
	 *
	 * @param dbTable the db table
	 * @param path the path
	 * @return the column
	 */
	private Column findItemByPath(DbTableMeta dbTable, String path)
	{
		String searchPath = path, linkPath = path;
		if (path.endsWith("/*"))
		{
			linkPath = path.substring(0, path.length() - 2);
		} else
		{
			linkPath = path + "/*";
		}
		for (Column column : dbTable.getColumns2())
		{
			String valuePath = column.getValueType().serialize();
			if (valuePath.equals(searchPath) || valuePath.equals(linkPath))
			{
				return column;
			}
		}
		return null;
	}
	
	////////////////////////////////////////////////////////////////////////////
	//// Error messages and SQLStates /////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////

	/**
	 * Error definition.
	 */
	static class ErrorDefinition
	{
		
		/** The code. */
		private final int code;
		
		/** The sql state. */
		private final String sqlState;
		
		/** The message template. */
		private final String messageTemplate;

		/**
		 * Parse a single line into an error definition.
		 *
		 * @param line the line
		 */
		ErrorDefinition(int code, String line)
		{
			this.code = code;
			// Characters 0 to 4 are the state and character 5 is the separator, so "HY000 Bad
			// value $$" gives state "HY000" and template "Bad value $$".
			this.sqlState = line.substring(0, 5);
			this.messageTemplate = line.substring(6).trim();
		}

		/**
		 * Instantiates a new error definition.
		 *
		 * @param code the code
		 */
		ErrorDefinition(int code, String sqlState, String messageTemplate)
		{
			this.code = code;
			this.sqlState = sqlState;
			this.messageTemplate = messageTemplate;
		}
	}

	/** Map from error code to error definition. */
	private static final Map<Integer, ErrorDefinition> errorDefinitions = new HashMap<>();

	/**
	 * Returns the error definition for the given code.
	 *
	 * @param errorCode   the error code
	 * @return the definition, or a general error with a "$$" template if the code can't be found.
	 */
	static synchronized ErrorDefinition getErrorDefinition(int errorCode)
	{
		// Lazy load for static callers that run before any factory is constructed. Only the common
		// bundles are loaded this way.
		if (errorDefinitions.isEmpty())
			initMessageBundles(null);
		ErrorDefinition definition = errorDefinitions.get(errorCode);
		if (definition == null)
		{
			// Unknown codes are not cached. Their "$$" template makes the message just the first
			// argument.
			definition = new ErrorDefinition(errorCode, SQL_STATE_GENERAL_ERROR, "$$");
		}
		return definition;
	}

	/**
	 * Gets the sql state.
	 *
	 * @param errorCode the error code
	 * @return the sql state
	 */
	protected String getSqlState(int errorCode)
	{
		return getErrorDefinition(errorCode).sqlState;
	}

	/**
	 * Gets the log builder of the current session, if any.
	 *
	 * @return the log builder
	 */
	public static AsyncLogger getLogBuilder()
	{
		Session session = Session.current();
		return session == null ? null : session.getLogBuilder();
	}

	/**
	 * Format message.
	 *
	 * @param errorCode the error code
	 * @param arguments the arguments
	 * @return the string
	 */
	public static String formatMessage(int errorCode, Object... arguments)
	{
		return buildMessage(null, getErrorDefinition(errorCode), arguments);
	}

	/**
	 * Builds the message.
	 *
	 * @param cause the cause
	 * @param errorDefinition the error definition
	 * @param arguments the arguments
	 * @return the message
	 */
	static String buildMessage(Throwable cause, ErrorDefinition errorDefinition, Object... arguments)
	{
		Throwable throwable = cause;
		String message = errorDefinition.messageTemplate;

		// If parameters is null and cause exists, then create parameters.
		if (cause != null && (arguments == null || arguments.length == 0))
		{
			// The cause's message becomes the only argument. The chain printed below then starts
			// at the cause's own cause, so that message is not repeated.
			arguments = new String[] { cause.getMessage() };
			throwable = cause.getCause();
		}

		// format message with arguments.
		if (arguments != null)
		{
			// Each "$$" takes the next argument in order. Extra arguments or extra placeholders
			// are left as they are. Null arguments insert nothing.
			int pos = message.indexOf("$$");
			int count;
			for (count = 0; pos > -1 && count < arguments.length; ++count)
			{
				String value = arguments[count] == null ? "" : arguments[count].toString().trim();
				message = message.substring(0, pos) + value + message.substring(pos + 2);
				// The next placeholder is searched from the end of the inserted value, not
				// from the template start.
				pos = message.indexOf("$$", pos + value.length());
			}
			// If no "$$" was replaced, the template is treated as a String.format pattern. For
			// example, "Row %d" with 3 gives "Row 3".
			if (count == 0)
			{
				message = String.format(message, arguments);
			}
			// If neither substitution changed the template, non-blank arguments are appended with
			// single spaces. For example, "Failed" with "x" gives "Failed x".
			if (message.equals(errorDefinition.messageTemplate))
			{
				for (int i = 0; i < arguments.length; i++)
				{
					String value = arguments[i] == null ? null : arguments[i].toString().trim();
					if (!StringUtils.isBlank(value))
						message = message.trim() + ' ' + value;
				}
			}
		}

		// Decode any exceptions that follow
		while (throwable != null)
		{
			// One line is added per nested cause, for example "\nCaused by:
			// java.net.SocketException: reset".
			message = message.concat("\nCaused by: " + throwable.getClass().getName());
			if (!StringUtils.isBlank(throwable.getMessage()))
				message = message.concat(": " + throwable.getMessage());
			throwable = throwable.getCause();
		}

		return message.trim();		
	}

	/**
	 * Log error details.
	 *
	 * @param logBuilder the log builder
	 * @param cause the cause
	 * @param errorDefinition the error definition
	 * @param message the message
	 */
	private static void logErrorDetails(AsyncLogger logBuilder, Throwable cause, ErrorDefinition errorDefinition, String message)
	{
		// Nothing is logged when no logger is found or CONFIG is off.
		if (logBuilder == null)
			logBuilder = getLogBuilder();
		// Log the information
		if (logBuilder != null && logBuilder.isLoggable(Level.CONFIG))
		{
			logBuilder.startLogMessage();
			logBuilder.addLogPair("code", Integer.valueOf(errorDefinition.code)); //$NON-NLS-1$
			logBuilder.addLogPair("sqlState", errorDefinition.sqlState); //$NON-NLS-1$
			if (cause != null)
			{
				logBuilder.addLogPair("exception", cause.getMessage()); //$NON-NLS-1$
				// Stack frames are logged only at FINE, one pair per frame keyed by its index.
				if (logBuilder.isLoggable(Level.FINE))
				{
					StackTraceElement[] elements = cause.getStackTrace();
					for (int index = 0; index < elements.length; index++)
					{
						logBuilder.addLogPair(Integer.toString(index), elements[index].toString());
					}
				}
			}
			logBuilder.log(Level.CONFIG, message);
		}
	}

	/** The error for a failure reading or writing XML. */
	public static PhoenixException fromException(javax.xml.stream.XMLStreamException cause)
	{
		return createXmlError(cause);
	}
}
