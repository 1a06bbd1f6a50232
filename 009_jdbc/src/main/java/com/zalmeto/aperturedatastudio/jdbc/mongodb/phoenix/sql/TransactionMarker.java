package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

/**
 * How a transaction ended, as the event log records it.
 */
public enum TransactionMarker {
    COMMIT,
    ROLLBACK
}
