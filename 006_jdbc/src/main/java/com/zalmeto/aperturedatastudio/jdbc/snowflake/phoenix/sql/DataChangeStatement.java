package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.error.SqlErrors;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.navigator.Cursor;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.navigator.Navigator;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.navigator.ParameterBatch;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.result.QueryResult;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.ColumnType;

/**
 * A statement that changes the rows of a table (HSQLDB's StatementDML): its target table and the
 * schema it was compiled in. An UPDATE reads the rows of its tables that meet its conditions,
 * works out their new values and applies them as one change. The bulk load is one too; its steps
 * run through the session's bulk requests (start, rows, errors), not as a statement of its own.
 */
public class DataChangeStatement extends CachedStatement {

    /** The kind of an insert (HSQLDB's StatementTypes.INSERT). */
    static final int INSERT = 50;
    /** The kind of a searched update (HSQLDB's StatementTypes.UPDATE_WHERE). */
    static final int UPDATE_WHERE = 82;

    /** The table the statement changes. */
    protected ColumnCatalog catalog;
    /** The schema the statement was compiled in. */
    protected Names.NameSpace nameSpace;
    /** The DEFAULT of each assigned column (used where its value expression is null). */
    protected ExpressionNode[] expressions;
    protected StatementSpec spec;
    protected BaseTable table;
    /** The tables the rows to change are found in; the first is the target. */
    protected BaseTable[] tables;
    /** The positions of the assigned columns, and the values they get. */
    protected int[] columnIndexes;
    protected ExpressionNode[] valueExprs;
    /** The columns of the target the statement changes, by position. */
    protected boolean[] indexes;
    protected Hooks.Listener listener;

    protected DataChangeStatement() {
        super(INSERT, X_SQL_DATA_CHANGE);
    }

    DataChangeStatement(Session session, ExpressionNode[] expressions, StatementSpec spec, BaseTable table,
            BaseTable[] tables, int[] columnIndexes, ExpressionNode[] valueExprs, boolean[] indexes,
            Hooks.Listener listener) {
        super(UPDATE_WHERE, X_SQL_DATA_CHANGE);
        this.expressions = expressions;
        this.spec = spec;
        this.table = table;
        this.tables = tables;
        this.columnIndexes = columnIndexes;
        this.valueExprs = valueExprs;
        this.indexes = indexes;
        this.listener = listener;
        this.catalog = spec instanceof ColumnCatalog ? (ColumnCatalog) spec : null;
        this.nameSpace = session.currentSchema;
    }

    /** A bulk statement is run by its start, rows and errors requests; run alone it fails. */
    @Override
    public QueryResult executeNative(Session session) {
        if (spec == null) {
            return QueryResult.failed(SqlErrors.createError(1252, "a bulk load runs through its bulk requests"));
        }
        Navigator navigator = collect(session);
        return new QueryResult(1, execute(session, spec, navigator, null));
    }

    /** Whether the statement's source takes the changes of a whole parameter batch at once. */
    public boolean isParamBatchSupported() {
        return false;
    }

    @Override
    public boolean canExecuteBatch() {
        return isParamBatchSupported();
    }

    @Override
    public QueryResult executeParameterBatch(Session session, ParameterBatch rows) {
        return spec != null ? executeBatchUpdate(session, rows) : super.executeParameterBatch(session, rows);
    }

    /** Runs the statement for each parameter set of the batch; answers with the update counts. */
    public QueryResult executeBatchUpdate(Session session, ParameterBatch parameterBatch) {
        int[] counts = new int[parameterBatch.getSize()];
        int done = 0;
        QueryResult error = null;
        while (parameterBatch.hasNext()) {
            session.state.notifyResult(parameterBatch.nextParams());
            try {
                counts[done++] = execute(session, spec, collect(session), parameterBatch);
            } catch (RuntimeException e) {
                counts[done - 1] = -3;
                error = QueryResult.fromThrowable(e);
                break;
            }
        }
        return QueryResult.of(java.util.Arrays.copyOf(counts, done), null, error);
    }

    /** The rows of the tables that meet the conditions, each with its new values. */
    Navigator collect(Session session) {
        Navigator navigator = new Navigator();
        ColumnType[] types = spec.getColumnTypes();
        Cursor cursor = BaseTable.openCursor(session, tables);
        session.state.currentRow = 1;
        try {
            while (cursor.next()) {
                session.resultSetManager.beforeRow();
                Row row = cursor.getRecord();
                Object[] data = evaluateRow(session, expressions, spec, columnIndexes, valueExprs, types, row.getValues());
                navigator.addRow(row, data);
                ++session.state.currentRow;
            }
        } finally {
            cursor.release();
        }
        return navigator;
    }

    /**
     * Applies the changes the navigator holds to the target (HSQLDB's update): the rows the table
     * holds get their new values. Returns the rows changed.
     */
    int execute(Session session, StatementSpec spec, Navigator navigator, ParameterBatch parameterBatch) {
        int size = navigator.getSize();
        for (int i = 0; i < size; i++) {
            Object[] values = navigator.getRow(i).getValues();
            Object[] data = navigator.getNewData(i);
            System.arraycopy(data, 0, values, 0, Math.min(data.length, values.length));
        }
        return size;
    }

    /**
     * The new values of a row (HSQLDB's getUpdatedData): a copy of the row with each assigned
     * column set to its value, converted to the column's type.
     */
    static Object[] evaluateRow(Session session, ExpressionNode[] expressions, StatementSpec spec, int[] columnIndexes,
            ExpressionNode[] valueExprs, ColumnType[] columnTypes, Object[] data) {
        Object[] row = spec.newRow(session);
        System.arraycopy(data, 0, row, 0, Math.min(data.length, row.length));
        for (int i = 0; i < columnIndexes.length; i++) {
            ExpressionNode e = valueExprs[i] != null ? valueExprs[i] : expressions == null ? null : expressions[i];
            int column = columnIndexes[i];
            Object value = e == null ? null : e.getValue(session);
            row[column] = e == null || value == null ? value : columnTypes[column].convert(session, value, e.dataType);
        }
        return row;
    }
}
