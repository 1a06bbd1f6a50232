package com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.query;

/**
 * The query a result reader is created for: the table name and the SQL text.
 */
public class QueryContext
{
    public final String table;
    public final String sql;

    public QueryContext(String table, String sql)
    {
        this.table = table;
        this.sql = sql;
    }
}
