package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

/**
 * Kept with a query's result: the query, whose base table the rows that the client changes
 * through the result are written to.
 */
public class PreparedHandle {

    public final SqlStatement statement;

    PreparedHandle(SqlStatement statement) {
        this.statement = statement;
    }
}
