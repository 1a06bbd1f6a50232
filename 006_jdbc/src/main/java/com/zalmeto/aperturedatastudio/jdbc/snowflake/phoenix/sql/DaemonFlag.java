package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

/**
 * How a transaction ended, as reported to the database's event listeners.
 */
public enum DaemonFlag {
    COMMIT,
    ROLLBACK
}
