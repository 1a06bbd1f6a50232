package com.zalmeto.aperturedatastudio.rightnowcloud.error;

/**
 * A transaction that could not be started, committed or rolled back.
 */
public class TransactionException extends SchemaException {

    public TransactionException(String message) {
        super(message, null, 0);
    }
}
