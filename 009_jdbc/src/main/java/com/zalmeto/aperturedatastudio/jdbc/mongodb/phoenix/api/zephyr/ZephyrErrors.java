/*
 * Builds, without throwing, the PhoenixException for each kind of Zephyr connector failure,
 * pairing a fixed error number with an SQL state. Most methods first log the message at CONFIG
 * level, and only when that level is enabled, then hand the message, state and number to
 * ExceptionBuilder.build. The socket, response and general errors instead delegate to the
 * inherited ExceptionFactory helpers. Callers throw the returned exception themselves.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.LogBuilder;

import java.io.IOException;
import java.util.logging.Level;

public class ZephyrErrors extends ExceptionFactory
{
    private static String footprint = "$Revision$";

    /**
     * construct exception factory
     * @param source source name for log entries
     * @param logHandler log handler for this driver instance
     */
    public ZephyrErrors(String source, LogBuilder logHandler)
    {
        // The logHandler used by every logging method below is the one passed here to the
        // superclass.
        super(source, logHandler);
    }

    /** Exception for socket exceptions resulting from an HTTP request
     *
     * @param cause IO exception thrown
     * @param uri uri thrown for
     * @param context context where exception was caught
     * @param fetching true for fetch operation, false for data submission
     */
    public PhoenixException socketError(
        IOException cause, String uri, String context, boolean fetching)
    {
        // Adds nothing of its own; the fetching flag only tells the superclass whether data was
        // being read or sent.
        return super.socketIoException(cause, uri, context, fetching);
    }

    /** Exception thrown when a set limit is exceeded for Zephyr's internal requirements.
     *
     * @param message format string holding message. {actual} is replaced by the actual value,
     *                  and {limit} is replaced by the limit.
     * @param value Value encountered
     * @param limit limit exceeded
     */
    public PhoenixException limitExceeded(String message, Object value, Object limit)
    {
        int error = 9911;
        // Both placeholders are replaced literally, e.g. "got {actual}, max {limit}" with 120 and
        // 100 gives "got 120, max 100"; value and limit must be non-null because toString is
        // called on them.
        message = message.replace("{actual}", value.toString()).replace("{limit}", limit.toString());
        // The log entry is built only when CONFIG is loggable, so disabled logging costs no
        // message assembly.
        if (logHandler.isLoggable(Level.CONFIG))
            logHandler.startLogMessage(message)
                .log(Level.CONFIG, "ZephyrError.zephyrLimitExceeded");

        return ExceptionBuilder.build(message, state(error), error);
    }

    public PhoenixException loginError(int responseCode, String message)
    {
        String state;

        // Maps the HTTP status to an SQL state directly instead of deriving it from the error
        // number, e.g. 401 gives 28000, 408 gives HYT01, and an unlisted code such as 500 falls to
        // HY000.
        switch(responseCode)
        {
            case 400: // Bad Request
            case 401: // Unauthorized or Unauthenticated
            case 403: // Forbidden (authenticated but not allowed)
            case 406: // Not acceptable
            case 407: // Proxy authentication required
                state = "28000";    // Invalid authorization specification
                break;
            case 504: // Gateway timeout
            case 408: // Request timeout
                state = "HYT01";    // timeout expired
                break;
            default:
                state = "HY000";    // general error
                break;

        }

        // The status code is logged as the key paired with the message.
        if (logHandler.isLoggable(Level.CONFIG))
            logHandler.startLogMessage()
                .addLogPair(Integer.toString(responseCode), message)
                .log(Level.CONFIG, "ZephyrError.loginFailed");

        int error = 9919;
        return ExceptionBuilder.build(message, state, error);
    }

    public PhoenixException noSuchTable(String table)
    {
        int error = 9910;
        if (logHandler.isLoggable(Level.CONFIG))
            logHandler.startLogMessage(table)
                .log(Level.CONFIG, "ZephyrError.zephyrNoSuchTableError");

        // The table name is quoted in the message, so a table named orders reports: There is no
        // table named "orders".
        return ExceptionBuilder.build("There is no table named \"" + table + '"', state(error), error);
    }

    public PhoenixException optionError(boolean config, String key, String option)
    {
        int error = 9912;
        // The config flag only picks the wording, e.g. true with key and option gives "Error in
        // configuration option key: option".
        String message =
            (config ? "Error in configuration option " : "Error in session option ") +
                key + ": " + option;

        if (logHandler.isLoggable(Level.CONFIG))
            logHandler.startLogMessage(message)
                .log(Level.CONFIG, "ZephyrError.zephyrOptionError");

        return ExceptionBuilder.build(message, state(error), error);
    }

    public PhoenixException quotaError(String message, boolean update)
    {
        // A failed update is reported as 9914 and any other quota failure as 9913, so callers can
        // tell writes from reads by the number.
        int error = update ? 9914 : 9913;

        if (logHandler.isLoggable(Level.CONFIG))
            logHandler.startLogMessage(message)
                .log(Level.CONFIG, "ZephyrError.zephyrQuotaError");

        return ExceptionBuilder.build(message, state(error), error);
    }

    public PhoenixException readOnlyError(String message)
    {
        int error = 9909;

        if (logHandler.isLoggable(Level.CONFIG))
            logHandler.startLogMessage(message)
                .log(Level.CONFIG, "ZephyrError.zephyrReadOnlyError");

        return ExceptionBuilder.build(message, state(error), error);
    }

    public PhoenixException reloginError(String message)
    {
        int error = 9915;

        if (logHandler.isLoggable(Level.CONFIG))
            logHandler.startLogMessage(message)
                .log(Level.CONFIG, "ZephyrError.zephyrReloginError");

        return ExceptionBuilder.build(message, state(error), error);
    }

    public PhoenixException sslRequired(String address)
    {
        int error = 9908;
        String message = "Connecting to " + address + " requires SSL in this configuration";

        if (logHandler.isLoggable(Level.CONFIG))
            logHandler.startLogMessage(message)
                .log(Level.CONFIG, "ZephyrError.zephyrRequiresSSL");

        return ExceptionBuilder.build(message, state(error), error);
    }

    public PhoenixException responseError(String responseText)
    {
        // Delegates with null as the first argument and the response text as the second.
        return super.restResponseError(null, responseText);
    }

    public PhoenixException generalError(Exception x)
    {
        return super.restGeneralError(x);
    }

    public PhoenixException missingValue(String message, String column)
    {
        int error = 9920;

        // A null message is replaced by a default naming the column, so callers may pass only the
        // column name.
        if (message == null)
            message = "Column \"" + column + "\" requires a value to complete this operation, but " +
                "no value was supplied.";

        if (logHandler.isLoggable(Level.CONFIG))
            logHandler.startLogMessage(message)
                .log(Level.CONFIG, "ZephyrError.zephyrMissingMandatoryValue");

        return ExceptionBuilder.build(message, state(error), error);
    }

    public PhoenixException incompatibleColumns(String message)
    {
        int error = 9921;

        // Same pattern as the other errors: log at CONFIG if enabled, then build with error 9921.
        if (logHandler.isLoggable(Level.CONFIG))
            logHandler.startLogMessage(message)
                .log(Level.CONFIG, "zephyrIncompatibleColumns.incompatibleColumns");

        return ExceptionBuilder.build(message, state(error), error);

    }
}
