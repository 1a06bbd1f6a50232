package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

/**
 * What a bulk operation of a connection works on: the target table and the connection's errors.
 */
public class BulkContext {

    private String tableName;
    private final BaseExceptions exceptions;

    public BulkContext(String tableName, BaseExceptions exceptions) {
        this.tableName = tableName;
        this.exceptions = exceptions;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public BaseExceptions getExceptions() {
        return exceptions;
    }
}
