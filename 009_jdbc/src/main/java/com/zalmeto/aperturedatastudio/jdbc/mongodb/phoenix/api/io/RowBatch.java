package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMetadata2;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.KeyMetadata;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.TableMeta;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Rows that one call to the adapter inserts (kind 1), deletes (kind 2) or updates (kind 3) in a
 * table. Each row holds the values of the batch columns in order; the table's key columns come
 * first where a row names its target by key (deletes hold the keys only). columnIndexes maps each
 * batch column to its position in a full table row. The rows of an update also keep the key the
 * row had before (groupKeys). The adapter reports each failed row as an entry.
 */
public class RowBatch {

    public final int kind;
    public final TableMeta table;
    public final ColumnMetadata2[] columns;
    public final ColumnMetadata2[] keyColumns;
    public final int[] columnIndexes;
    /** The foreign keys binding the rows of a nested table to their parent; may be null. */
    public final KeyMetadata keys;
    /** The parent's key column of a nested table's rows; may be null. */
    public final ColumnMetadata2 keyColumn;
    public Object[][] rows;
    public Object[][] groupKeys;

    private int size;
    private final int batchIndex;
    private final ArrayList<ErrorDetail> entries;

    public RowBatch(int kind, TableMeta table, ColumnMetadata2[] columns, KeyMetadata keys, ColumnMetadata2 keyColumn,
            int capacity) {
        this(kind, table, columns, keys, keyColumn, new Object[capacity][], new Object[capacity][], 0,
                new ArrayList<ErrorDetail>());
    }

    private RowBatch(int kind, TableMeta table, ColumnMetadata2[] columns, KeyMetadata keys, ColumnMetadata2 keyColumn,
            Object[][] rows, Object[][] groupKeys, int batchIndex, ArrayList<ErrorDetail> entries) {
        this.kind = kind;
        this.table = table;
        this.columns = columns;
        this.keys = keys;
        this.keyColumn = keyColumn;
        ColumnMetadata2[] primary = table.getPrimaryKeyColumns();
        this.keyColumns = primary == null ? new ColumnMetadata2[0] : primary;
        this.columnIndexes = new int[columns.length];
        for (int i = 0; i < columns.length; i++) {
            columnIndexes[i] = columns[i].getIndex();
        }
        this.rows = rows;
        this.groupKeys = groupKeys;
        this.size = rows.length == 0 || rows[rows.length - 1] == null ? 0 : rows.length;
        this.batchIndex = batchIndex;
        this.entries = entries;
    }

    /** Adds the batch columns' values taken from a full table row. */
    public void addRow(Object[] fullRow) {
        Object[] row = new Object[columns.length];
        for (int i = 0; i < row.length; i++) {
            row[i] = fullRow[columnIndexes[i]];
        }
        add(row, null);
    }

    /** Adds a row already in batch column order. */
    public void addValues(Object[] values) {
        add(values, null);
    }

    /** Adds a record already in batch column order. */
    public void addRecord(Object[] record) {
        add(record, null);
    }

    /**
     * Adds an update of the row that had the given key: the key values lead, the other batch
     * columns are taken from the full table row values.
     */
    public void addKeyedRow(Object[] key, Object[] values) {
        Object[] row = new Object[columns.length];
        for (int i = 0; i < row.length; i++) {
            row[i] = i < key.length ? key[i] : values[columnIndexes[i]];
        }
        add(row, key.clone());
    }

    private void add(Object[] row, Object[] key) {
        if (size == rows.length) {
            rows = Arrays.copyOf(rows, size + 1);
            groupKeys = Arrays.copyOf(groupKeys, size + 1);
        }
        rows[size] = row;
        groupKeys[size] = key;
        size++;
    }

    /** Chunks of at most chunkSize rows, in order; they share this batch's entries. */
    public RowBatch[] split(int chunkSize) {
        int count = size;
        if (chunkSize <= 0 || count <= chunkSize) {
            return new RowBatch[] {this};
        }
        RowBatch[] chunks = new RowBatch[(count + chunkSize - 1) / chunkSize];
        for (int c = 0; c < chunks.length; c++) {
            int from = c * chunkSize;
            int to = Math.min(count, from + chunkSize);
            chunks[c] = new RowBatch(kind, table, columns, keys, keyColumn, Arrays.copyOfRange(rows, from, to),
                    Arrays.copyOfRange(groupKeys, from, to), batchIndex + from, entries);
        }
        return chunks;
    }

    /** The position of this batch's first row in the batch it was split from. */
    public int getBatchIndex() {
        return batchIndex;
    }

    public void addEntry(ErrorDetail entry) {
        entries.add(entry);
    }

    public int getEntryCount() {
        return entries.size();
    }

    public ErrorDetail getEntry(int index) {
        return entries.get(index);
    }
}
