package com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.io;

import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.DriverException;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.ErrorBuilder;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.core.LogHandler;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.sql.DriverSqlException;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;

/**
 * Creates the driver errors reported for connections and logs them.
 *
 */
public abstract class ErrorFactory
        extends com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.sql.error.ErrorFactoryBase {

    /**
     * Source file identification string.
     */
    static String footprint = "$Revision$";

    /**
     * Link to the logger for the factory.
     */
    public final LogHandler logHandler;

    /**
     * Creates a connection error factory with the connection's log handler.
     * 
     * @param logger  the connection's log handler
     */
    public ErrorFactory(LogHandler logger) {
        // The handler may be null, in which case newError skips logging.
        logHandler = logger;
    }

    /**
     * Creates a connection error factory and its log handler.
     * 
     * @param logger  the logger
     */
    public ErrorFactory(Logger logger) {
        logHandler = new LogHandler(logger);
    }

    @Override
    public DriverException newError(int code) {
        // This is the short form: no cause, vendor code 0 and no message arguments, so the
        // reported vendor code becomes the error code.
        return newError(null, code, 0, null);
    }
    /**
     * Builds the error message for the codes, logs it at CONFIG level when
     * enabled and returns it as a <code>DriverSqlException</code>. A vendor
     * code below 11 is replaced by the error code.
     * 
     * @param source      the cause, or null
     * @param errorCode   the error code
     * @param vendorCode  the vendor code
     * @param msgParts    the message arguments
     * @return the exception
     */
    @Override
    public DriverException newError(Throwable source,
                                    int errorCode, int vendorCode, Object[] msgParts) {
        String msg = getMessage(errorCode, vendorCode, msgParts);
        // Any vendor code below 11, including zero and negatives, is replaced by the error code.
        // errorCode 9088 with vendorCode 0 gives vCode 9088, which is passed on as -9088.
        int vCode = vendorCode < 11 ? errorCode : vendorCode;
        // Nothing is written unless a handler exists and CONFIG is enabled. startLogMessage
        // receives the text first, and the cause goes to log only when there is one.
        if (logHandler != null && logHandler.isLoggable(Level.CONFIG)) {
            logHandler.startLogMessage(msg);
            if (source != null) {
                logHandler.log(Level.CONFIG, "PhoenixError.error", source);
            } else {
                logHandler.log(Level.CONFIG, "PhoenixError.error");
            }
        }
        // The message is split by position. The first five characters and the text from index 6
        // onward are passed as separate arguments, and the character at index 5 is dropped. A
        // message shorter than six characters therefore throws StringIndexOutOfBoundsException.
        return new DriverSqlException(source, msg.substring(6),
                msg.substring(0, 5), -vCode);
    }

    /**
     * Creates an exception for a statement syntax error.
     * 
     * @param ln0  the zero-origin line number
     * @param col  the zero-origin column number
     * @return the exception
     */
    public DriverException reportSyntaxError(int ln0, int col) {
        // Both positions are autoboxed into the argument array in the order line, then column.
        return ErrorBuilder.build(9518, new Object[] { ln0, col });
    }

    /**
     * Constructs an exception for a syntax error in the connection string.
     * 
     * @param position   the zero-origin position
     */
    public DriverException connectionStringSyntax(int position) {
        return ErrorBuilder.build(9501, new Object[] { position });
    }

    /**
     * Constructs an exception for a connection option that is not supported by
     * this driver.
     * 
     * @param keyword
     */
    public DriverException keywordNotSupported(String keyword) {
        return ErrorBuilder.build(9502, new Object[] { keyword });
    }

    /**
     * Creates an exception for an invalid keyword value.
     * 
     * @param keyword
     */
    public DriverException invalidConnectionOptionValue(String keyword) {
        return ErrorBuilder.build(9503, new Object[] { keyword });
    }

    /**
     * Creates an exception for an invalid keyword value, showing the value.
     *
     * @param keyword
     * @param value
     */
    public DriverException invalidConnectionOptionValueShowValue(String keyword, String value) {
        // Unlike invalidConnectionOptionValue, this includes the offending value, with the keyword
        // first and the value second.
        return ErrorBuilder.build(9551, new Object[] { keyword, value });
    }

    /**
     * Creates an exception for an out of range option value.
     * 
     * @param keyword  option keyword
     * @param lower    the minimum value of the range inclusive
     * @param upper    the maximum value of the range inclusive
     */
    public DriverException connectOptionOutOfRange(String keyword, int lower,
                                                   int upper) {
        return ErrorBuilder.build(9514, new Object[] { keyword, lower, upper });
    }

    /**
     * Creates an exception for a failed value access.
     * 
     * @param nested the nested exception that caused the failure
     */
    public DriverException valueAccessFailed(Exception nested) {
        // Only the nested exception's message is kept, not the exception itself, so nested must be
        // non-null and its stack trace is not attached.
        String msg = nested.getMessage();
        return ErrorBuilder.build(9513, new Object[] { msg });
    }

    /**
     * Creates an exception for an XML stream error.
     * 
     * @param source
     * @return the error
     */
    public static DriverException xmlStreamError(XMLStreamException source) {
        String msg = source.getMessage();
        // Unlike the builders that use ErrorBuilder, this keeps the source as the cause, via the
        // inherited error helper with vendor code 0.
        return error(source, 9517, 0, new Object[] { msg });
    }

    /**
     * Creates an exception for a timeout of a query causing a retry.
     * 
     * @param count
     *            number of the retry attempt
     * @return the warning
     */
    public DriverException timeoutRetryWarning(int count) {
        // The returned object is not thrown here; the retry count is its only message argument.
        return ErrorBuilder.build(9509, new Object[] { count });
    }

    /**
     * Creates an exception for a bulk job timeout.
     * 
     * @param jobIdentifier  the job id
     * @return the exception
     */
    public DriverException bulkJobTimeout(String jobIdentifier) {
        // The job identifier is the single message argument and is passed as given, even when
        // null.
        return error(9510, jobIdentifier);
    }

    /**
     * Creates an exception for an invalid choice value for a connection
     * parameter.
     * 
     * @param keyword
     * @param values
     * @return the exception
     */
    public DriverException invalidParameterChoiceValue(String keyword,
                                                       String values) {
        return ErrorBuilder.build(9511, new Object[] { keyword, values });
    }

    /**
     * Creates an exception for a modifier being specified for a bad type.
     * 
     * @param modifier
     * @param badValue
     * @return the exception
     */
    public DriverException badModifierForType(String modifier,
                                              String badValue) {
        return ErrorBuilder.build(9523, new Object[] { modifier, badValue });
    }

    /**
     * Creates an exception for a bad type on a standard column.
     * 
     * @param colName
     * @param badValue
     * @return the exception
     */
    public DriverException badTypeForStandardColumn(String colName,
                                                    String badValue) {
        return ErrorBuilder.build(9524, new Object[] { colName, badValue });
    }

    /**
     * Creates an exception for a value with a bad version number.
     * 
     * @param idName
     * @param version
     * @param requiredVersion
     * @return the exception
     */
    public static DriverException badFileVersionNumber(String idName,
                                                       int version,
                                                       int requiredVersion) {
        // The int arguments are autoboxed in the order name, found version, required version.
        return ErrorBuilder.build(9525, new Object[] { idName, version, requiredVersion });
    }

    /**
     * Creates an exception for value out of range.
     * 
     * @param iValue  the value
     * @return the exception
     */
    public static DriverException numberOutOfRangeError(Object iValue) {
        return ErrorBuilder.build(9526, new Object[] { iValue });
    }

    /**
     * Creates an exception for value out of range.
     * 
     * @param iValue  the value
     * @param gValue  the second value
     * @return the warning
     */
    public DriverException numberOutOfRangeWarning(Object iValue, Object gValue) {
        return ErrorBuilder.build(9527, new Object[] { iValue, gValue });
    }

    /**
     * Creates an exception for a missing relationship.
     * 
     * @param source
     * @param udto
     * @return the exception
     */
    public static DriverException missingRelationshipInNative(
                                                              String source,
                                                              String udto) {
        return ErrorBuilder.build(9537, new Object[] { source, udto });
    }

    /**
     * Creates an exception when exceeding a column limit for a table.
     * 
     * @param columns the number of columns exceeded
     * @return the exception
     */
    public DriverException columnLimitExceeded(int columns) {
        return ErrorBuilder.build(9532, new Object[] { columns });
    }

    /**
     * Creates an exception for a query that is to long to be sent to the server
     * in a single operation.
     * 
     * @param length  the length of the query
     * @return the exception
     */
    public DriverException queryTooLong(int length) {
        return ErrorBuilder.build(9534, new Object[] { length });
    }

    /**
     * Creates an exception for a type that only allows an ID field to be queried.
     * 
     * @param tableName the table name
     * @return the exception
     */
    public DriverException idRestrictedType(String tableName) {
        return ErrorBuilder.build(9536, new Object[] { tableName });
    }

    /**
     * This error will be thrown in the case when a required fileDSN value is
     * missing.
     * 
     * @param optionName
     *            the name of the missing option
     * @return the error
     */
    public DriverException missingRequiredFileValue(String optionName) {
        return ErrorBuilder.build(9540, new Object[] { optionName });
    }

    /**
     * The database version isn't supported.
     *
     * @param version the version information
     * @return the exception
     */
    public static DriverException unsupportedDatabaseVersion(String version) {
        return ErrorBuilder.build(9541, new Object[] { version });
    }

    /**
     * Create an exception for an unsupported database command.
     * 
     * @param command
     * @return the exception
     */
    public static DriverException unsupportedCommand(String command) {
        // This uses the same code and arguments as unsupportedTableCommand, with the command as
        // the first of two message arguments.
        return ErrorBuilder.build(9270,
                new String[] { command, "" });
    }

    /**
     * Create an exception for an unsupported table command.
     *
     * @param command
     * @return the exception
     */
    public DriverException unsupportedTableCommand(String command) {
        return ErrorBuilder.build(9270,
                new String[] { command, "" });
    }

    /**
     * Creates an exception for a protocol version mismatch.
     *
     * @param clientVersion
     * @param serverVersion
     * @return the exception
     */
    public static DriverException protocolVersionMismatch(
                                                          int clientVersion,
                                                          int serverVersion) {
        return ErrorBuilder.build(9545, new Object[] { clientVersion, serverVersion });
    }

    /**
     * Creates an exception when streaming is not allowed.
     *
     * @return the exception
     */
    public static DriverException streamingNotAllowed() {
        // This goes through the inherited error helper with no message arguments.
        return error(9552);
    }

    /**
     * Creates an exception for an option being ignored because another option
     * was changed.
     *
     * @param otherName
     * @param otherValue
     * @param ignoredValue
     * @return the warning
     */
    public static DriverException optionIgnored(String otherName, Object otherValue, Object ignoredValue) {
        return ErrorBuilder.build(9554, new Object[] { otherName, otherValue, otherName, ignoredValue });
    }

    /**
     * Throws an exception built from the given cause, texts and code.
     * 
     * @param cause  the exception thrown
     * @param sqlState  the first text argument
     * @param simpleMsg  the second text argument
     * @param vendorCode  the vendor code
     * @return never returns normally
     * @deprecated
     */
    @Deprecated
    public DriverException newException(Throwable cause, String sqlState, String simpleMsg,
            int vendorCode) {
        throw new DriverSqlException(cause, sqlState, simpleMsg, vendorCode);
    }
}
