package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

/**
 * A failure to reach the session that a request was sent to, or to read its answer.
 */
public class CommunicationException extends SqlException {

    public CommunicationException(Throwable cause, String message) {
        super(cause, message, "08S01", -1);
    }
}
