package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlException;

import javax.xml.stream.XMLStreamException;

/**
 * Base of the connection error factories: the log builder the errors of a connection are logged
 * to, the instance errors a subclass makes from a code, and the engine's code errors
 * (phoenix.sql.error.ErrorFactory) under the factory's name.
 */
public abstract class ErrorFactory {

    /** Error code of a failure reading or writing an XML file. */
    public static final int XML_STREAM_ERROR = 9517;

    /** The log builder of the connection; may be null, in which case nothing is logged. */
    public final LogBuilder logHandler;

    protected ErrorFactory(LogBuilder logHandler) {
        this.logHandler = logHandler;
    }

    /** The error of code with the arguments in its message, logged to this factory's log. */
    public abstract PhoenixException newException(Exception cause, int code, Object... args);

    public PhoenixException newError(int code) {
        return newException(null, code);
    }

    public static SqlException error(int code) {
        return com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.error.ErrorFactory.error(code);
    }

    public static SqlException error(int code, String add) {
        return com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.error.ErrorFactory.error(code, add);
    }

    public static SqlException error(int code, Object[] args) {
        return com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.error.ErrorFactory.error(code, args);
    }

    public static SqlException error(Throwable cause, int code, String add) {
        return com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.error.ErrorFactory.error(cause, code, add);
    }

    public static SqlException error(Throwable cause, int code, int subCode, Object[] args) {
        return com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.error.ErrorFactory.error(cause, code, subCode, args);
    }

    /** A command the data source does not support: 0A000, feature not supported. */
    public static SqlException unsupportedCommand(String command) {
        return error(org.hsqldb.error.ErrorCode.X_0A000, command);
    }

    /** The warning (01000) that an option's value was not used: the value given and the one used. */
    public static SqlException optionIgnored(String option, int given, int used) {
        return error(org.hsqldb.error.ErrorCode.W_01000, option + " " + given + " ignored, " + used + " used");
    }

    /** A connection-string keyword the driver does not support: 0A000. */
    public SqlException keywordNotSupported(String keyword) {
        return error(org.hsqldb.error.ErrorCode.X_0A000, keyword);
    }

    /** An option whose value is not of its type (a whole number expected): 22018, with the option. */
    public SqlException invalidConnectionOptionValue(String option) {
        return error(org.hsqldb.error.ErrorCode.X_22018, option);
    }

    /** An option set outside its range: 22003, with the option, its limit and the value given. */
    public SqlException connectOptionOutOfRange(String option, int limit, int value) {
        return error(org.hsqldb.error.ErrorCode.X_22003, option + " " + value + " (limit " + limit + ")");
    }

    /** A failure reading or writing XML, with the parser's message; the parser error is the cause. */
    public static SqlException xmlStreamError(XMLStreamException source) {
        return error(source, XML_STREAM_ERROR, 0, new Object[] {source.getMessage()});
    }
}
