/*
 * Runs a parameter batch of UPDATE statements against an updatable table and applies all the
 * changes as one keyed RowBatch. executeBatch takes one of two paths for every parameter row. In
 * the single-key path, addBatchRow builds the new row straight from the parameter row. In the
 * general path, collectBatchRows scans the rows matched by the conditions and builds a new row for
 * each one. Both paths append to shared key and value lists and record how many entries each
 * parameter row added. buildResult uses those counts to map the batch's error entries back to
 * parameter rows. isSingleKeyBatch sets keyColumn as a side effect, and addBatchRow reads it, so
 * the check must run first.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

import java.util.ArrayList;
import java.util.Arrays;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.ErrorDetail;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.RowBatch;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMetadata2;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.TableMeta;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.navigator.RowCursor;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.navigator.RowNavigator;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.navigator.RowSource;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.result.QueryResult;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.SqlTypes;

public class BatchUpdate extends BaseStatement {
    private final UpdatableTable table;
    private final TableMeta tableMeta;
    private final ColumnMetadata2[] keyColumns;
    private final boolean paramBatchSupported;
    /**
     * Set by isSingleKeyBatch to the filter operand that holds the key column; addBatchRow reads
     * its valueType, so it only has meaning after that check has run in the same executeBatch
     * call.
     */
    private DatabaseConnection keyColumn;

    static BaseStatement create(SqlSession sqlSession, CacheBinding[] conditions, BaseTable baseTable, CacheBinding binding,
                                CacheBinding[] bindings, int[] columnIds, DatabaseConnection[] expressions,
                                boolean[] flags, SqlContextOptions options) {
        BaseStatement statement;
        // The constructor casts baseTable to UpdatableTable, so the check must happen here; a
        // non-updatable table gets a plain BaseStatement built from the same arguments.
        if (baseTable.isUpdatable()) {
            statement = new BatchUpdate(sqlSession, conditions, baseTable, binding, bindings, columnIds, expressions, flags, options);
        } else {
            statement = new BaseStatement(sqlSession, conditions, baseTable, binding, bindings, columnIds, expressions, flags, options);
        }
        return statement;
    }

    BatchUpdate(SqlSession sqlSession, CacheBinding[] conditions, BaseTable baseTable, CacheBinding binding,
                CacheBinding[] bindings, int[] columnIds, DatabaseConnection[] expressions,
                boolean[] flags, SqlContextOptions options) {
        super(sqlSession, conditions, baseTable, binding, bindings, columnIds, expressions, flags, options);
        table = (UpdatableTable) baseTable;
        tableMeta = table.getMetadata();
        keyColumns = tableMeta.getPrimaryKeyColumns();
        // Worked out once, from the API that serves this table's metadata, and returned unchanged
        // by isParamBatchUpdate.
        paramBatchSupported = sqlSession.apiFor(tableMeta).supportsParamBatchUpdate();
    }

    @Override
    int execute(SqlSession sqlSession, BaseTable baseTable, RowSource rowSource, RowNavigator navigator) {
        // Non-batch execution hands the whole source to the table, restricted to the assigned
        // column ids.
        return table.updateFromSource(sqlSession, rowSource, navigator, columnIds);
    }

    @Override
    public boolean isParamBatchUpdate() {
        return paramBatchSupported;
    }

    // True when the update filters on a single key column and every assigned value
    // can be computed directly from the parameter row, without scanning the table.
    private boolean isSingleKeyBatch() {
        if (keyColumns.length != 1) {
            return false;
        }
        if (conditions.length != 1) {
            return false;
        }
        ScanPlan scanPlan = (ScanPlan) conditions[0];
        if (scanPlan.filter == null) {
            return false;
        }
        DatabaseConnection filter = scanPlan.filter;
        if (!filter.valid) {
            return false;
        }
        DatabaseConnection rightOperand;
        // Whichever side has opType 2 becomes the key column; if the left side does not, the right
        // side is taken without checking it.
        if (filter.left().opType == 2) {
            keyColumn = filter.left();
            rightOperand = filter.right();
        } else {
            keyColumn = filter.right();
            rightOperand = filter.left();
        }
        // The other operand and every assigned expression must be of opType 8 or 1; any other kind
        // sends the batch to the scanning path.
        if (rightOperand.opType != 8) {
            return false;
        }
        if (!keyColumn.getColumn().isPrimaryKey()) {
            return false;
        }
        for (int i = 0; i < columnIds.length; i++) {
            DatabaseConnection expr = expressions[i];
            if (expr.opType != 8 && expr.opType != 1) {
                return false;
            }
        }
        return true;
    }

    @Override
    public QueryResult executeBatch(SqlSession sqlSession, RowNavigator navigator) {
        boolean singleKey = isSingleKeyBatch();
        ArrayList<Object[]> keys = new ArrayList<>();
        ArrayList<Object[]> values = new ArrayList<>();
        // One slot per parameter row; i advances once per row read from the navigator, so slot i
        // always belongs to parameter row i.
        int[] counts = new int[navigator.getRowCount()];
        ColumnMetadata2[] columnDefinitions = table.extendColumns(columnIds);
        int i = 0;
        while (navigator.hasNext()) {
            Object[] transformed = navigator.nextRow();
            sqlSession.state.releaseRow(transformed);
            if (singleKey) {
                addBatchRow(sqlSession, transformed, keys, values);
                // The single-key path adds exactly one key/value pair per parameter row.
                counts[i] = 1;
            } else {
                // The count is the number of matched rows and may be 0; for example, parameter
                // rows matching 2, 0 and 3 rows give counts {2,0,3} and 5 batch entries.
                counts[i] = collectBatchRows(sqlSession, keys, values);
            }
            i++;
        }
        // keys and values grow in lockstep, so index idx pairs a key with its new row.
        int batchSize = keys.size();
        RowBatch batch = new RowBatch(3, tableMeta, columnDefinitions, null, null, batchSize);
        // applyChanges is skipped for an empty batch, but buildResult still runs so that every
        // parameter row gets its count.
        if (batchSize > 0) {
            for (int idx = 0; idx < batchSize; idx++) {
                Object[] key = keys.get(idx);
                Object[] value = values.get(idx);
                batch.addKeyedRow(key, value);
            }
            table.applyChanges(sqlSession, batch);
        }
        return buildResult(counts, batch);
    }

    private int collectBatchRows(SqlSession sqlSession, ArrayList<Object[]> keys, ArrayList<Object[]> values) {
        SqlTypes[] types = baseTable.getColumnDefs();
        RowCursor cursor;
        int count = 0;
        // The cursor is released in the finally block even if buildRow throws; rowNumber counts
        // matched rows from 1 while new rows are built.
        cursor = CacheBinding.select(sqlSession, conditions);
        try {
            sqlSession.state.rowNumber = 1;
            while (cursor.next()) {
                sqlSession.statements.advance();
                Object[] row = cursor.current().data;
                Object[] newRow = buildRow(sqlSession, binding, baseTable, columnIds, expressions, types, row);
                Object[] keyValues = new Object[keyColumns.length];
                for (int i = 0; i < keyColumns.length; i++) {
                    // The key is read from the old row at each primary key column's index, not
                    // from newRow, so the existing record is still addressed if its key is
                    // reassigned.
                    keyValues[i] = row[keyColumns[i].getIndex()];
                }
                keys.add(keyValues);
                values.add(newRow);
                sqlSession.state.rowNumber++;
                count++;
            }
        } finally {
            cursor.release();
        }

        return count;
    }

    void addBatchRow(SqlSession sqlSession, Object[] filterRow, ArrayList<Object[]> keys, ArrayList<Object[]> values) {
        SqlTypes[] types = baseTable.getColumnDefs();
        // Columns that are neither the key nor assigned keep whatever newRow supplies.
        Object[] newRow = baseTable.newRow(sqlSession);
        Object[] keyValues = new Object[1];
        int keyColumnId = table.keyColumnIds[0];
        // the key value is taken from the last entry of the parameter row
        Object keyValue = filterRow[filterRow.length - 1];
        // The key is converted from the filter operand's value type to the table column's type;
        // the same converted object goes into both the row and the key array.
        Object converted = types[keyColumnId].convert(sqlSession, keyValue, keyColumn.valueType);
        newRow[keyColumnId] = converted;
        keyValues[0] = converted;
        for (int i = 0; i < columnIds.length; i++) {
            DatabaseConnection expr = expressions[i];
            int columnId = columnIds[i];
            // Each expression is evaluated against the session alone, which is why
            // isSingleKeyBatch admits only opTypes 8 and 1 here.
            Object value = DatabaseConnection.evaluate(expr, sqlSession);
            newRow[columnId] = types[columnId].convert(sqlSession, value, expr.valueType);
        }
        keys.add(keyValues);
        values.add(newRow);
    }

    static QueryResult buildResult(int[] counts, RowBatch batch) {
        QueryResult batchResult = null;
        // findRowIndex must see the original counts while the copy is changed; an entry with code
        // 0x255c only lowers its row's count, and any other code marks the row -3 and adds an
        // exception to the chain headed by the first one.
        int[] countsCopy = Arrays.copyOf(counts, counts.length);
        int errorCount = batch.getEntryCount();
        for (int idx = 0; idx < errorCount; idx++) {
            ErrorDetail error = batch.getEntry(idx);
            // With counts {2,0,3}, entry 3 maps to row 2 (running totals 2, 2, 5).
            int rowIndex = findRowIndex(counts, error.getIndex());
            if (error.getCode() == 0x255c) {
                countsCopy[rowIndex]--;
                continue;
            }
            countsCopy[rowIndex] = -3;
            SqlException exception = new SqlException(null, error.getMessage(), error.getState(), rowIndex);
            if (batchResult == null) {
                batchResult = QueryResult.fromThrowable((Throwable) exception);
            } else {
                batchResult.chain(QueryResult.fromThrowable((Throwable) exception));
            }
        }
        return QueryResult.of(countsCopy, null, batchResult);
    }

    // Maps a flat batch entry index to the statement row that produced it.
    static int findRowIndex(int[] counts, int index) {
        // Returns the first row whose running total exceeds the index; rows with count 0 are never
        // returned, and an index at or past the sum throws IndexOutOfBoundsException.
        int total = 0;
        for (int i = 0; i < counts.length; i++) {
            total += counts[i];
            if (index < total) {
                return i;
            }
        }
        throw new IndexOutOfBoundsException();
    }
}
