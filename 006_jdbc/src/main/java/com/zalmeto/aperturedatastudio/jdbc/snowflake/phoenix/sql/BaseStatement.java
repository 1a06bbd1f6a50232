package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.result.QueryResult;

/**
 * The statement of a routine's body (HSQLDB's StatementProcedure as a routine holds it): named as
 * its routine, it runs through the executor its prepare builds.
 */
public abstract class BaseStatement extends CachedStatement {

    /** The statement that runs the body, built by prepare. */
    protected CachedStatement executor;
    private Names.NameSpace name;

    protected BaseStatement(int type) {
        super(type);
    }

    /** Builds the executor. */
    public abstract void prepare(Session session, Hooks.Listener context);

    /** Whether the statement returns rows (above 0) or not. */
    public int getRowKind() {
        return 0;
    }

    public void setName(Names.NameSpace name) {
        this.name = name;
    }

    /** The name of the routine. */
    public Names.NameSpace getTable() {
        return name;
    }

    /** The schema of the routine. */
    public Names.NameSpace getCatalog() {
        return name == null ? null : name.schema;
    }

    @Override
    public QueryResult executeNative(Session session) {
        if (executor == null) {
            prepare(session, null);
        }
        return executor.executeNative(session);
    }
}
