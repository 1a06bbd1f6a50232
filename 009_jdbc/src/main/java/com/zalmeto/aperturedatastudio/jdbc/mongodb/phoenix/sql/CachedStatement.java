package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.navigator.RowNavigator;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.result.QueryResult;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.result.ResultDescriptor;

/**
 * A compiled SQL statement (HSQLDB's Statement): its type and group, the layout of its result and
 * of its parameters, the tables it writes, and its execution.
 */
public abstract class CachedStatement {

    /** Statement types (HSQLDB's StatementTypes) the session tells apart. */
    public static final int CALL = 7;
    public static final int SELECT_CURSOR = 85;
    /** The group of statements that return rows. */
    public static final int GROUP_QUERY = 2003;
    /** The group of statements that change data. */
    public static final int GROUP_CHANGE = 2004;

    static final ColumnRef[] NO_TABLES = new ColumnRef[0];

    protected final int type;
    protected final int group;
    protected long id;
    protected String sql;
    /** The schema-change time the statement was compiled at. */
    public long compileTimestamp;
    protected boolean autoCommit;
    protected int generatedKeyMode;
    protected ResultDescriptor generatedResultMetaData;
    protected ResultDescriptor resultDescriptor = ResultDescriptor.EMPTY_DESCRIPTOR;
    protected ResultDescriptor rowDescriptor = ResultDescriptor.EMPTY_DESCRIPTOR;

    protected CachedStatement(int type, int group) {
        this.type = type;
        this.group = group;
    }

    /** Runs the statement with the session's current parameter values. */
    public abstract QueryResult execute(SqlSession session);

    public int getType() {
        return type;
    }

    public int getGroup() {
        return group;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public void setCompileTimestamp(long timestamp) {
        this.compileTimestamp = timestamp;
    }

    /** True for a statement that commits by itself (a schema change). */
    public boolean isAutoCommit() {
        return autoCommit;
    }

    /** True for a statement that reads or writes data and so runs inside the transaction. */
    public boolean isTransactionStatement() {
        return group == GROUP_QUERY || group == GROUP_CHANGE;
    }

    /** The names of the tables the statement writes; none for a query. */
    public ColumnRef[] getTableNamesForWrite() {
        return NO_TABLES;
    }

    /** True for a statement that takes a whole parameter batch in one executeBatch. */
    public boolean isBatchStatement() {
        return false;
    }

    /** Runs the statement once per row of parameter values; the statement's own batch handling. */
    public QueryResult executeBatch(SqlSession session, RowNavigator parameters) {
        int[] counts = new int[parameters.getSize()];
        int n = 0;
        parameters.reset();
        while (parameters.hasNext()) {
            session.state.setParameters(parameters.getNext());
            QueryResult r = execute(session);
            if (r.isError()) {
                return QueryResult.newBatchResponse(java.util.Arrays.copyOf(counts, n), null, r);
            }
            counts[n++] = r.isUpdateCount() ? r.getUpdateCount() : -2;
        }
        return QueryResult.newBatchResponse(counts, null, null);
    }

    /** Asks for the generated keys of the given columns (mode 1) or none (mode 2). */
    public void setGeneratedColumnInfo(int mode, ResultDescriptor columns) {
        this.generatedKeyMode = mode;
        this.generatedResultMetaData = mode == 1 ? columns : null;
    }

    public int getGeneratedKeyMode() {
        return generatedKeyMode;
    }

    public boolean hasGeneratedKeys() {
        return generatedResultMetaData != null;
    }

    public ResultDescriptor getGeneratedResultMetaData() {
        return generatedResultMetaData;
    }

    /** The columns of the statement's result. */
    public ResultDescriptor getResultDescriptor() {
        return resultDescriptor;
    }

    /** The statement's parameters. */
    public ResultDescriptor getRowDescriptor() {
        return rowDescriptor;
    }
}
