package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.navigator.ParameterBatch;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.result.QueryResult;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.result.ResultCallback;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.ColumnType;

/**
 * A compiled statement a session keeps and runs (HSQLDB's Statement): its id in the statement
 * cache, its kind (commandType, HSQLDB's StatementTypes values such as 85 for a query, 7 for a
 * call), its group (statementType: 2003 reads data, 2004 changes data, 2001 defines schema
 * objects), the metadata of its result and parameters, and the generated columns it was asked to
 * return.
 */
public abstract class CachedStatement {

    /** Statement groups (HSQLDB's StatementTypes.X_SQL_*). */
    static final int X_SQL_SCHEMA_DEFINITION = 2001;
    static final int X_SQL_DATA = 2003;
    static final int X_SQL_DATA_CHANGE = 2004;

    private long id;
    /** The schema version the statement was compiled against. */
    public long lastUsed;
    protected final int commandType;
    protected final int statementType;
    protected ResultCallback resultMeta;
    protected ResultCallback parameterMeta = ResultCallback.forParameters(0);
    protected ResultCallback generatedMeta;
    protected int generatedKeysMode;
    protected long maxRows;
    public int resultType;
    /** The open result, action, table, value types and columns of a result update. */
    protected QueryResult updateTarget;
    protected int updateAction;
    protected DataCatalog updateTable;
    protected ColumnType[] updateTypes;
    protected int[] updateColumns;

    protected CachedStatement(int commandType, int statementType) {
        this.commandType = commandType;
        this.statementType = statementType;
    }

    /** A statement that reads data, of the command type. */
    protected CachedStatement(int commandType) {
        this(commandType, X_SQL_DATA);
    }

    /** The statement as text for the plan description: its kind and id. */
    public String describe(Session session) {
        return "STATEMENT " + commandType + " ID " + getId();
    }

    /** Runs the statement in the session, with the parameters bound in the session's state. */
    public abstract QueryResult executeNative(Session session);

    public long getId() {
        return id;
    }

    void setId(long id) {
        this.id = id;
    }

    public int getCommandType() {
        return commandType;
    }

    public int getStatementType() {
        return statementType;
    }

    /** The kind of the statement, for the driver deciding how to read its parameters. */
    public int getErrorKind() {
        return commandType;
    }

    /** Schema definitions end the open transaction before they run and commit after. */
    public boolean isTransactional() {
        return statementType == X_SQL_SCHEMA_DEFINITION;
    }

    /** Statements that read or change data run under the session's transaction control. */
    public boolean isPrepared() {
        return statementType == X_SQL_DATA || statementType == X_SQL_DATA_CHANGE;
    }

    /** The metadata of the rows the statement returns, null when it returns none. */
    public ResultCallback describeResult() {
        return resultMeta;
    }

    public ResultCallback getParameterMeta() {
        return parameterMeta;
    }

    public ColumnType[] getParameterTypes() {
        return parameterMeta.columnTypes;
    }

    /** True when the statement was asked to return generated columns. */
    public boolean hasResultMeta() {
        return generatedMeta != null;
    }

    /** The metadata of the generated columns the statement returns. */
    public ResultCallback getResultMeta() {
        return generatedMeta;
    }

    /** Asks for generated columns: the keys mode of the request and the columns it named. */
    public void applyArgs(int generatedKeysMode, ResultCallback generatedColumns) {
        this.generatedKeysMode = generatedKeysMode;
        this.generatedMeta = generatedColumns;
    }

    /**
     * Makes this the update of rows of an open result: the result, the action (HSQLDB's
     * ResultConstants: 80 update, 18 delete, 50 insert), the table the rows come from, the types of
     * the new values and the table columns they go to.
     */
    public void bind(QueryResult result, int action, DataCatalog table, ColumnType[] types, int[] columns) {
        this.updateTarget = result;
        this.updateAction = action;
        this.updateTable = table;
        this.updateTypes = types;
        this.updateColumns = columns;
    }

    public void setMaxRows(long maxRows) {
        this.maxRows = maxRows;
    }

    /** Whether executeParameterBatch runs a whole batch at once. */
    public boolean canExecuteBatch() {
        return false;
    }

    /**
     * Runs the statement once per parameter row and answers with the update counts; the first
     * failure ends the batch and is chained to the answer.
     */
    public QueryResult executeParameterBatch(Session session, ParameterBatch rows) {
        int[] counts = new int[rows.getSize()];
        int done = 0;
        QueryResult error = null;
        while (rows.hasNext()) {
            session.state.bindParams(rows.nextParams());
            QueryResult r = executeNative(session);
            if (r.isError()) {
                error = r;
                break;
            }
            counts[done++] = r.isUpdate() ? r.getUpdateCount() : -2;
        }
        int[] result = new int[done];
        System.arraycopy(counts, 0, result, 0, done);
        return QueryResult.ofCounts(result, null, error);
    }
}
