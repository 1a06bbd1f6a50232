package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.navigator.RowBuffer;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.navigator.RowCursor;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.navigator.RowNavigator;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.navigator.RowSource;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.persist.PersistHandle;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.result.QueryResult;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.SqlTypes;

import java.util.ArrayList;
import java.util.List;

/**
 * An INSERT, UPDATE or DELETE (after HSQLDB's StatementDML). A source table's rows are changed by
 * its data session; an engine table's rows in the session's store.
 */
public class BaseStatement extends CachedStatement {

    static final int INSERT = 50, UPDATE = 82, DELETE = 19;

    int kind;
    /** The name of the table written. */
    ColumnRef resultSpec;
    BaseTable baseTable;
    /** The source of the table written. */
    CacheBinding binding;
    /** Every source the statement reads. */
    CacheBinding[] bindings;
    /** The sources scanned for the rows to change. */
    CacheBinding[] conditions;
    /** The columns written, and the expressions of their new values. */
    int[] columnIds;
    DatabaseConnection[] expressions;
    /** For each column of the table, whether the statement writes it. */
    boolean[] flags;
    SqlContextOptions options;
    /** The rows an INSERT ... VALUES adds, or the query an INSERT ... SELECT adds the rows of. */
    DatabaseConnection[][] valueRows;
    SqlStatement insertQuery;

    /** A bulk INSERT, whose subclass fills in the table and the rows. */
    BaseStatement() {
        super(INSERT, GROUP_CHANGE);
        this.kind = INSERT;
    }

    /** An UPDATE of the table through its source. */
    BaseStatement(SqlSession session, CacheBinding[] conditions, BaseTable baseTable, CacheBinding binding,
                  CacheBinding[] bindings, int[] columnIds, DatabaseConnection[] expressions, boolean[] flags,
                  SqlContextOptions options) {
        this(UPDATE, conditions, baseTable, binding, bindings, columnIds, expressions, flags, options);
    }

    BaseStatement(int kind, CacheBinding[] conditions, BaseTable baseTable, CacheBinding binding, CacheBinding[] bindings,
                  int[] columnIds, DatabaseConnection[] expressions, boolean[] flags, SqlContextOptions options) {
        super(kind, GROUP_CHANGE);
        this.kind = kind;
        this.conditions = conditions;
        this.baseTable = baseTable;
        this.resultSpec = baseTable.getName();
        this.binding = binding;
        this.bindings = bindings;
        this.columnIds = columnIds;
        this.expressions = expressions;
        this.flags = flags;
        this.options = options;
    }

    @Override
    public ColumnRef[] getTableNamesForWrite() {
        return new ColumnRef[] {resultSpec};
    }

    /** True when the data session takes a batch of parameter rows in one call. */
    public boolean isParamBatchUpdate() {
        return false;
    }

    @Override
    public QueryResult execute(SqlSession session) {
        session.checkWritable();
        int count;
        switch (kind) {
            case INSERT:
                count = insert(session);
                break;
            case DELETE:
                count = delete(session);
                break;
            default: {
                ChangeList changes = collect(session, true);
                count = changes.getSize() == 0 ? 0 : execute(session, baseTable, changes, null);
                break;
            }
        }
        return new QueryResult(1, count);
    }

    /** The rows the conditions select, each with its new values for an UPDATE. */
    ChangeList collect(SqlSession session, boolean withNewValues) {
        ChangeList changes = new ChangeList();
        SqlTypes[] types = baseTable.getColumnDefs();
        for (CacheBinding source : conditions) {
            source.refresh();
        }
        RowCursor cursor = CacheBinding.select(session, conditions);
        try {
            session.state.rowNumber = 1;
            while (cursor.next()) {
                session.statements.advance();
                Row row = session.state.cursorFor(binding).getCurrentRecord();
                Object[] data = withNewValues ? buildRow(session, binding, baseTable, columnIds, expressions, types, row.data) : null;
                changes.add(row, data);
                session.state.rowNumber++;
            }
        } finally {
            cursor.release();
        }
        return changes;
    }

    /**
     * Applies an UPDATE: the rows of the source get the new values. An engine table's rows are
     * replaced in the session's store; returns the number of rows changed.
     */
    int execute(SqlSession session, BaseTable baseTable, RowSource rowSource, RowNavigator navigator) {
        PersistHandle store = baseTable.getStore(session);
        int count = 0;
        rowSource.reset();
        while (rowSource.next()) {
            Row old = rowSource.getCurrentRow();
            session.fireBeforeEvent(baseTable, store, old, columnIds);
            store.writeRow(session, old);
            Row changed = baseTable.insert(session, store, rowSource.getRowData());
            session.fireAfterEvent(baseTable, store, changed, columnIds);
            count++;
        }
        return count;
    }

    private int delete(SqlSession session) {
        ChangeList changes = collect(session, false);
        if (changes.getSize() == 0) {
            return 0;
        }
        if (baseTable instanceof UpdatableTable) {
            return ((UpdatableTable) baseTable).insertRows(session, changes);
        }
        PersistHandle store = baseTable.getStore(session);
        changes.reset();
        while (changes.next()) {
            session.fireBeforeEvent(baseTable, store, changes.getCurrentRow(), null);
            store.writeRow(session, changes.getCurrentRow());
        }
        return changes.getSize();
    }

    private int insert(SqlSession session) {
        List<Object[]> rows = new ArrayList<>();
        SqlTypes[] types = baseTable.getColumnDefs();
        if (insertQuery != null) {
            QueryResult result = insertQuery.openResult(session, 0);
            RowNavigator nav = result.getNavigator();
            SqlTypes[] from = result.descriptor.types;
            nav.reset();
            while (nav.hasNext()) {
                Object[] values = nav.nextRow();
                Object[] row = new Object[baseTable.getColumnCount()];
                for (int i = 0; i < columnIds.length; i++) {
                    row[columnIds[i]] = types[columnIds[i]].convert(session, values[i], from[i]);
                }
                rows.add(row);
            }
        } else {
            for (DatabaseConnection[] valueRow : valueRows) {
                Object[] row = new Object[baseTable.getColumnCount()];
                for (int i = 0; i < columnIds.length; i++) {
                    row[columnIds[i]] = types[columnIds[i]].convert(session, valueRow[i].getValue(session), valueRow[i].valueType);
                }
                rows.add(row);
            }
        }
        for (Object[] row : rows) {
            for (int i = 0; i < row.length; i++) {
                ColumnInfo column = baseTable.getColumnInfo(i);
                if (row[i] == null && !flags[i] && column.getDefaultValue() != null) {
                    row[i] = column.getDefaultValue();
                }
                if (row[i] == null && !column.isNullable() && !(baseTable instanceof UpdatableTable && !flags[i])) {
                    throw ErrorFactory.error(10, column.getName().name);
                }
            }
        }
        if (baseTable instanceof UpdatableTable) {
            UpdatableTable table = (UpdatableTable) baseTable;
            if (rows.size() == 1) {
                table.applyRow(session, rows.get(0), null, flags);
                return 1;
            }
            RowBuffer nav = new RowBuffer(rows.size());
            for (Object[] row : rows) {
                nav.add(row);
            }
            SqlException[] statuses = table.updateRows(session, nav, null, flags, null);
            int count = 0;
            for (SqlException status : statuses) {
                if (status != null) {
                    throw status;
                }
                count++;
            }
            return count;
        }
        PersistHandle store = baseTable.getStore(session);
        for (Object[] row : rows) {
            Row added = baseTable.insert(session, store, row);
            session.fireAfterEvent(baseTable, store, added, null);
        }
        return rows.size();
    }

    /**
     * The row's values with the written columns set to their new values, each converted to its
     * column's type.
     */
    static Object[] buildRow(SqlSession session, CacheBinding binding, BaseTable baseTable, int[] columnIds,
                             DatabaseConnection[] expressions, SqlTypes[] types, Object[] row) {
        Object[] newRow = row.clone();
        for (int i = 0; i < columnIds.length; i++) {
            DatabaseConnection expression = expressions[i];
            newRow[columnIds[i]] = types[columnIds[i]].convert(session, expression.getValue(session), expression.valueType);
        }
        return newRow;
    }

    /** The rows a change applies to, each with its new values (for an UPDATE). */
    static final class ChangeList implements RowSource {
        private final List<Row> rows = new ArrayList<>();
        private final List<Object[]> newData = new ArrayList<>();
        private int position = -1;

        void add(Row row, Object[] data) {
            rows.add(row);
            newData.add(data);
        }

        @Override
        public int getSize() {
            return rows.size();
        }

        @Override
        public void reset() {
            position = -1;
        }

        @Override
        public boolean next() {
            return ++position < rows.size();
        }

        @Override
        public Row getCurrentRow() {
            return rows.get(position);
        }

        @Override
        public Object[] getRowData() {
            return newData.get(position);
        }
    }
}
