package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

/**
 * The state of the query a session is running, as the parts of its execution share it: the
 * compiled query and the plan of the last result built, whose sort order a following sort can
 * reuse.
 */
public class ConnectionState {

    public SqlContext context;
    public QueryPlan lastPlan;
    /** The cached tables of the data source the query reads, with the refresh mode each has. */
    public BaseTable[] cachedTables;

    public ConnectionState(SqlContext context) {
        this.context = context;
    }
}
