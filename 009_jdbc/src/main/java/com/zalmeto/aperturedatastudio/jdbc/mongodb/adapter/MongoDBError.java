package com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.MongoDBLocalMessages;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.LoadException;

import java.util.Locale;

/**
 * The error factory of a MongoDB session: the errors of the wire protocol, the network layer and
 * authentication, on top of the cloud-layer errors. The messages arrive ready-made from the
 * callers (often the server's own errmsg), so each error's code has the message "$$" that takes
 * the text whole; a server error code, where there is one, is the vendor code.
 */
public class MongoDBError extends ExceptionFactory {

    public MongoDBError(LogBuilder logBuilder) {
        super("MongoDB", logBuilder);
    }

    /** True for a server message that refuses an operation for want of (valid) credentials. */
    public static boolean isAuthError(String message) {
        if (message == null) {
            return false;
        }
        String m = message.toLowerCase(Locale.ROOT);
        return m.contains("not authorized") || m.contains("unauthorized") || m.contains("requires authentication")
                || m.contains("authentication failed") || m.contains("auth failed");
    }

    private PhoenixException error(Throwable cause, int code, String state, int vendorCode, String message) {
        if (logHandler != null && logHandler.isConfigLoggable()) {
            logHandler.startLogMessage(message);
            logHandler.addLogPair("error", code);
            logHandler.addLogPair("state", state);
            logHandler.log(java.util.logging.Level.CONFIG, "MongoDBError.error");
        }
        return new SqlException(cause, message, state, vendorCode);
    }

    /** A failure of the network or utility layer; a lost link is reported as a connection failure. */
    public PhoenixException utilException(LoadException ex) {
        return error(ex, MongoDBLocalMessages.errorCode10200,
                ex.isConnectionLost() ? sqlStateConnectionFailure : sqlStateGeneralError, -ex.getCode(), ex.getMessage());
    }

    public PhoenixException generalError(Exception ex) {
        return error(ex, MongoDBLocalMessages.errorCode10201, sqlStateGeneralError, -MongoDBLocalMessages.errorCode10201, String.valueOf(ex.getMessage()));
    }

    /** A command whose reply has ok 0, with the server's message. */
    public PhoenixException commandNotOk(String message) {
        return error(null, MongoDBLocalMessages.errorCode10205, sqlStateGeneralError, -MongoDBLocalMessages.errorCode10205, message);
    }

    /** A server error with the server's error code; an authentication failure has state 28000. */
    public PhoenixException bsonError(String message, int serverCode) {
        return error(null, MongoDBLocalMessages.errorCode10208,
                isAuthError(message) ? sqlStateInvalidAuthorization : sqlStateGeneralError,
                serverCode, message);
    }

    /** The write errors of an insert, update or delete, joined. */
    public PhoenixException writeError(String message) {
        return error(null, MongoDBLocalMessages.errorCode10210, sqlStateGeneralError, -MongoDBLocalMessages.errorCode10210, message);
    }

    public PhoenixException authenticationError(String message) {
        return error(null, MongoDBLocalMessages.errorCode10213, sqlStateInvalidAuthorization, -MongoDBLocalMessages.errorCode10213, message);
    }

    public PhoenixException authenticationFailedError(String database, String detail) {
        return error(null, MongoDBLocalMessages.errorCode10214, sqlStateInvalidAuthorization, -MongoDBLocalMessages.errorCode10214,
                "Authentication failed for database " + database + (detail == null ? "." : ": " + detail));
    }

    public PhoenixException connectionError(String message) {
        return error(null, MongoDBLocalMessages.errorCode10215, "08001", -MongoDBLocalMessages.errorCode10215, message);
    }

    public PhoenixException noNodeForReadPreferenceException(String readPreference) {
        return error(null, MongoDBLocalMessages.errorCode10216, "08001", -MongoDBLocalMessages.errorCode10216,
                "No server node matches the read preference " + readPreference + ".");
    }

    public PhoenixException operationNotSupportedOnComplexField(String operation) {
        return error(null, MongoDBLocalMessages.errorCode10217, "0A000", -MongoDBLocalMessages.errorCode10217,
                operation + " is not supported on a column of a nested document or array table.");
    }

    public PhoenixException deleteNotSupportedOnNormalizedTable() {
        return error(null, MongoDBLocalMessages.errorCode10218, "0A000", -MongoDBLocalMessages.errorCode10218,
                "DELETE is not supported on a normalized array table.");
    }
}
