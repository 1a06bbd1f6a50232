package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

/**
 * A compiled query statement (HSQLDB's StatementQuery): it keeps the compiled query its result
 * comes from.
 */
public abstract class QueryNode extends CachedStatement {

    public SqlContext sqlContext;

    protected QueryNode(int commandType, SqlContext sqlContext) {
        super(commandType, X_SQL_DATA);
        this.sqlContext = sqlContext;
    }
}
