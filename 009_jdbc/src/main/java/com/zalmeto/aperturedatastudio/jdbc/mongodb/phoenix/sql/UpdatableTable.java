package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.Preconditions;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.AbstractDataAdapter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.ErrorDetail;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.RowBatch;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.RowCursor;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMetadata2;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.DatabaseInfo;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.KeyMetadata;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.TableMeta;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.QueryNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.index.IndexHelper;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.navigator.RowLookup;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.navigator.RowNavigator;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.navigator.RowSource;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.persist.PersistHandle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A table which maps directly to persistent source data.
 * 
 */
public class UpdatableTable extends BaseTable {
    public TableMeta metadata;

    /**
     * Highest value passed to {@link #updateHighWaterMark(long)}.
     */
    public long highWaterMark;

    UpdatableTable(Catalog catalog, ColumnRef tableRef, int type) {
        super(catalog, tableRef, type);
        updateable = true;
        metadata = catalog.metadataSource.getTableInfo(tableRef.name);
    }

    public UpdatableTable(Catalog catalog, ColumnRef tableRef, TableMeta metadata) {
        super(catalog, tableRef, 9);
        updateable = true;
        this.metadata = metadata;
    }

    /**
     * Creates a copy of this table with the given storage type.
     */
    UpdatableTable copy(SqlSession session, int type) {
        // Columns are added in this table's order so column indexes stay the same in the copy.
        // Index 0 gives the key index name and indexes from 1 upward are added again as index
        // parts. The indexInfo reference is shared with this table, not duplicated.
        UpdatableTable table = new UpdatableTable(database, tableRef, type);
        for (int i = 0; i < columnCount; i++)
            table.addColumn(getColumnInfo(i));
        table.setIndex(getIndex(0).getName(), keyColumnIds, true);
        table.flags = this.flags;
        for (int i = 1; i < getIndexCount(); i++)
            table.addIndexPart(session, getIndex(i), -1, 0);
        table.indexInfo = indexInfo;
        return table;
    }

    public void setMetadata(TableMeta metadata) {
        this.metadata = metadata;
    }

    @Override
    public TableMeta getMetadata() {
        return metadata;
    }

    /**
     * Sends one row as a batch of one. On success the values the adapter returns are written back
     * into values in place. Any result other than 1 counts as failure, and exactly one error entry
     * must then exist.
     */
    void applyRow(SqlSession session, Object[] values, KeyMetadata keys, boolean[] selected) throws SqlException {
        ColumnMetadata2[] columns = selectColumns(selected);
        RowBatch batch = new RowBatch(1, metadata, columns, keys, null, 1);
        batch.addRow(values);

        AbstractDataAdapter adapter = session.apiFor(metadata);
        if (adapter.changeRows(batch) == 1) {
            // copy to current row
            int[] indexes = batch.columnIndexes;
            Object[] user = batch.rows[0];
            // indexes[i] maps batch column i back to its position in the full row array.
            for (int i = 0; i < indexes.length; i++)
                values[indexes[i]] = user[i];

            if (this.changeNotifier.notifyChange()) {
            }
        } else {
            Preconditions.check(batch.getEntryCount() == 1);
            ErrorDetail detail = batch.getEntry(0);
            throw new SqlException(null, detail.getMessage(), detail.getState(), detail.getCode());
        }
    }

    /**
     * Puts a row read from the source into the table's rows, in place of the stored row with the
     * same key.
     */
    void applyRow(SqlSession session, Object[] values) {
        PersistHandle handle = getStore(session);
        RowLookup lookup = indexHelper().lookup(session, handle, values);
        if (lookup.hasNext()) {
            handle.writeRow(session, lookup.nextRow());
        }
        insert(session, handle, values);
    }

    /**
     * Sends every navigator row in one batch and returns one slot per row: null where the row
     * succeeded, an exception where the adapter reported an error. The navigator is walked twice.
     * Both passes must give rows in the same order, because batch.rows[row] is matched by
     * position.
     */
    SqlException[] updateRows(SqlSession session, RowNavigator nav, KeyMetadata keys, boolean[] selected, RowNavigator updated) throws SqlException {
        ColumnMetadata2[] columns = selectColumns(selected);
        int count = nav.getSize();
        SqlException[] statuses = new SqlException[count];
        RowBatch batch = new RowBatch(1, metadata, columns, keys, null, count);

        nav.reset();
        while (nav.hasNext())
            batch.addRow(nav.nextValues());

        AbstractDataAdapter adapter = session.apiFor(metadata);
        adapter.changeRows(batch);

        nav.reset();
        int row = 0;
        while (nav.hasNext()) {
            // fetch current row and batch row
            Object[] user = batch.rows[row];
            Object[] curr = nav.nextValues();
            Object[] modified = null;
            if (updated != null)
                modified = new Object[keyColumnIds.length];
            boolean newValues = false;
            // user[i] lines up with indexColumns[i] because selectColumns puts the index columns
            // first. A null from the adapter leaves the current value unchanged.
            for (int i = 0; i < keyColumnIds.length; i++) {
                int index = keyColumnIds[i];
                Object value = user[i];
                if (value != null) {
                    curr[index] = value;
                    if (modified != null)
                        modified[i] = value;
                    newValues = true;
                }
            }

            if (modified != null)
                updated.add(modified);

            if (newValues && this.changeNotifier.notifyChange()) {
            }
            row++;
        }

        // overwrite status codes if there was an error
        int failed = batch.getEntryCount();
        // detail.getIndex() must lie in 0..count-1, the row's position in the navigator.
        for (int i = 0; i < failed; i++) {
            ErrorDetail detail = batch.getEntry(i);
            statuses[detail.getIndex()] = new SqlException(null, detail.getMessage(), detail.getState(), detail.getCode());
        }
        return statuses;
    }

    /**
     * Returns the index columns first, in indexColumns order, then the selected columns not
     * already among them. Example: indexColumns {0} and selected {true,false,true} gives count 2 +
     * 0 = 2 and columns [0, 2]. indexColumns must be sorted for binarySearch, and selected must
     * cover every index column.
     */
    private ColumnMetadata2[] selectColumns(boolean[] selected) {
        // count affected columns
        int count = 0;
        for (int i = count; i < selected.length; i++)
            if (selected[i])
                count++;
        for (int i = 0; i < keyColumnIds.length; i++)
            if (!selected[keyColumnIds[i]])
                count++;

        // fill column array
        ColumnMetadata2[] columns = new ColumnMetadata2[count];
        int n = 0;
        for (; n < keyColumnIds.length; n++)
            columns[n] = metadata.getColumn(keyColumnIds[n]);
        for (int i = 0; i < selected.length; i++) {
            if (selected[i]) {
                ColumnMetadata2 column = metadata.getColumn(i);
                if (Arrays.binarySearch(keyColumnIds, column.getIndex()) < 0)
                    columns[n++] = metadata.getColumn(i);
            }
        }
        return columns;
    }

    /**
     * Inserts the given rows into the underlying table.
     */
    int insertRows(SqlSession session, RowSource source) {
        // Only primary key values are sent, reordered into getPrimaryKeyColumns order. Example:
        // key columns at row positions 3 and 1 give {values[3], values[1]}. Listeners are notified
        // whenever any row changed, even if an error is thrown afterwards. Only the first error is
        // reported.
        int count = source.getSize();
        AbstractDataAdapter adapter = session.apiFor(metadata);

        // add primary key columns only
        ColumnMetadata2[] keys = metadata.getPrimaryKeyColumns();
        RowBatch batch = new RowBatch(2, metadata, keys, null, null, count);

        // add each row: must swap columns around into key order
        source.reset();
        while (source.next()) {
            Row row = source.getCurrentRow();
            Object[] key = new Object[keys.length];
            for (int i = 0; i < keys.length; i++)
                key[i] = row.data[keys[i].getIndex()];
            batch.addValues(key);
        }

        // call input function and handle result
        int rows = adapter.changeRows(batch);
        if (rows > 0)
            changeNotifier.notifyChange();

        if (batch.getEntryCount() > 0) {
            ErrorDetail detail = batch.getEntry(0);
            throw new SqlException(null, detail.getMessage(), detail.getState(), detail.getCode());
        }

        return rows;
    }

    /**
     * Uses a pre-built batch
     */
    int applyChanges(SqlSession session, RowBatch batch) {
        // The caller builds the batch; errors recorded in it are not checked here.
        AbstractDataAdapter adapter = session.apiFor(metadata);

        // call input function and handle result
        int rows = adapter.changeRows(batch);
        if (rows > 0)
            changeNotifier.notifyChange();
        return rows;
    }

    /**
     * Batch columns are the key columns followed by the updated columns. Each row is added as its
     * key values plus the source's row data. As in insertRows, a partial change still notifies
     * before the first error is thrown.
     */
    @SuppressWarnings("resource")
    int updateFromSource(SqlSession session, RowSource src, RowNavigator target, int[] indexes) {
        int count = src.getSize();
        AbstractDataAdapter adapter = session.apiFor(metadata);

        // key columns plus the updated columns
        ColumnMetadata2[] keys = extendColumns(indexes);
        RowBatch batch = new RowBatch(3, metadata, keys, null, null, count);

        // add each row: must swap columns around into key order
        ColumnMetadata2[] columns = metadata.getPrimaryKeyColumns();
        Object[] row = new Object[columns.length];
        src.reset();
        while (src.next()) {
            Row sourceRow = src.getCurrentRow();
            Object[] values = src.getRowData();
            for (int i = 0; i < columns.length; i++)
                row[i] = sourceRow.data[columns[i].getIndex()];
            batch.addKeyedRow(row, values);
        }

        // call input function and handle result
        int rows = adapter.changeRows(batch);
        if (rows > 0)
            changeNotifier.notifyChange();

        if (batch.getEntryCount() > 0) {
            ErrorDetail detail = batch.getEntry(0);
            throw new SqlException(null, detail.getMessage(), detail.getState(), detail.getCode());
        }

        return rows;
    }

    /**
     * Returns the key columns, plus the given columns.
     */
    ColumnMetadata2[] extendColumns(int[] indexes) {
        // Duplicates are dropped by equals. Example: key column 0 with indexes {0, 2} gives [col0,
        // col2]. Key columns always come first.
        List<ColumnMetadata2> list = new ArrayList<ColumnMetadata2>(metadata.getColumnCount());
        list.addAll(Arrays.asList(metadata.getPrimaryKeyColumns()));
        for (int index : indexes) {
            ColumnMetadata2 column = metadata.getColumn(index);
            if (!list.contains(column))
                list.add(column);
        }

        return list.toArray(new ColumnMetadata2[list.size()]);
    }

    /**
     * Throws on the first column that cannot be updated. The name is built as
     * catalog.table.column, skipping null or empty parts. Example: "db", "t", "c" gives "db.t.c";
     * with no catalog it gives "t.c".
     */
    public void checkUpdateable(int[] indexes) {
        for (int index : indexes) {
            ColumnMetadata2 columnMeta = metadata.getColumn(index);
            if (!columnMeta.getColumn().isUpdateable()) {
                // build the qualified column name for the error message
                String name = "";
                TableMeta meta = columnMeta.getOwningTable();
                if (meta != null) {
                    DatabaseInfo info = meta.getCatalog();
                    if (info != null) {
                        String s = info.getName();
                        if (s != null && s.length() > 0) {
                            name += s;
                            name += ".";
                        }
                    }

                    String s = meta.getName();
                    if (s != null && s.length() > 0) {
                        name += s;
                        name += ".";
                    }
                }

                String s = columnMeta.getName();
                if (s != null && s.length() > 0) {
                    name += s;
                }
                throw ErrorFactory.error(5558, name);
            }
        }
    }

    //
    // HANDLING CDC DELETES ON RELATIONAL TABLES
    //

    /**
     * Reads the deleted rows from the CDC cache and passes each matching row
     * of this table to the persist handle.
     */
    public void processDeletedRows(SqlSession session, QueryNode node, long maxTime) {
        // The row buffer is reused for every deleted row. Only the first matching row is written
        // for each deleted entry.
        AbstractDataAdapter adapter = session.apiFor(metadata);
        RowCursor deleted = adapter.getCacheDeletedRows(metadata, node, maxTime);

        Object[] row = new Object[deleted.getFieldCount()];
        IndexHelper index = indexHelper();
        while (deleted.read()) {
            // read deleted row
            for (int i = 0; i < row.length; i++)
                row[i] = deleted.getData(i);

            // find row; rows that are not present are ignored
            RowLookup lookup = index.lookup(session, store, row);
            if (lookup.hasNext()) {
                store.writeRow(session, lookup.nextRow());
            }
        }

        deleted.close();
    }

    /**
     * Looks up the row matching the given values and, if found, passes it to
     * the persist handle.
     */
    void processDeletedRow(SqlSession session, Object[] values) throws SqlException {
        // Values must be in the order the index helper expects for its lookup. A missing row is
        // ignored.
        RowLookup lookup = indexHelper().lookup(session, store, values);
        if (lookup.hasNext()) {
            Row row = lookup.nextRow();
            store.writeRow(session, row);
        }
    }

    /**
     * Only ever raises the mark. Since it starts at 0, zero or negative values are never recorded.
     */
    void updateHighWaterMark(long value) {
        if (value > highWaterMark) {
            highWaterMark = value;
        }
    }
}
