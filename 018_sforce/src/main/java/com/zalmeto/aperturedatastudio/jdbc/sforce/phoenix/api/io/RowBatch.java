package com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.io;

import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.metadata.ColumnMetadata;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.metadata.TableMetadata;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.metadata.TargetTable;

import java.util.ArrayList;

/**
 * Row batch objects are used to send data from a Phoenix connection to the API
 * adapter. A batch may be split into smaller batches with {@link #split(int)}.
 *
 */
public class RowBatch {

    /**
     * Source file identification string.
     */
    static String footprint = "$Revision$";

    /*
     * Row batch operation types.
     */
    public final static int TYPE_ONE = 1;

    public final static int TYPE_TWO = 2;

    public final static int TYPE_THREE = 3;

    public final static int TYPE_FOUR = 4;

    public final static int TYPE_FIVE = 5;

    /**
     * One of the row batch types indicating what the data will be used for.
     */
    public final int operation;

    /**
     * The metadata object's corresponding to the data.
     */
    public final TableMetadata metadata;

    /**
     * The column definitions.
     */
    public final ColumnMetadata[] fields;

    /**
     * The query table.
     */
    public final TargetTable table;

    /**
     * The column definition for the key field in an update or delete.
     */
    public final ColumnMetadata keyField;

    /**
     * The data being passed.
     */
    public final Object[][] rows;

    /**
     * Key values for each row added with keys.
     */
    public final Object[][] keys;

    /**
     * Field indexes for the fields in the same order as keyFields.
     */
    public final int[] fieldIndexes;

    /**
     * Key columns of the metadata object, corresponding to the fieldIndexes.
     */
    public final ColumnMetadata[] keyFields;

    /**
     * The results from the server.
     */
    private ArrayList<RowResult> results;

    /**
     * Index of the next row.
     */
    private int current;

    /**
     * Zero-origin position of this batch within a set of split data.
     */
    private int partIndex;

    /**
     * Creates an instance with a priori length and the target table and columns
     * upon which it will be used.
     *
     * @param operation  the row batch type
     * @param metadata   the metadata for the target table
     * @param fields     the data columns
     * @param table      the target table
     * @param keyField   the key field
     * @param rowCount   allocated size of the rows cache
     */
    public RowBatch(int operation, TableMetadata metadata,
                    ColumnMetadata[] fields,
                    TargetTable table,
                    ColumnMetadata keyField,
                    int rowCount) {
        this.operation = operation;
        this.metadata = metadata;
        this.fields = fields;
        this.table = table;
        this.keyField = keyField;
        // rows and keys are sized once and never grow. The add methods fill them in order through
        // current, so adding more than rowCount rows throws ArrayIndexOutOfBoundsException.
        rows = new Object[rowCount][];
        keys = new Object[rowCount][];
        // metadata must be non-null. keyFields and fieldIndexes come from its key columns, not
        // from the fields argument.
        keyFields = metadata.getKeyColumns();
        fieldIndexes = new int[keyFields.length];
        for (int i = 0; i < fieldIndexes.length; i++) {
            fieldIndexes[i] = keyFields[i].getFieldIndex();
        }
    }

    /**
     * Splits a row batch because the server can only handle a smaller batch
     * size than the connection provides.
     *
     * @param maxBatch  the maximum size of a single batch
     * @return the batches the data was split into
     */
    public RowBatch[] split(int maxBatch) {
        // The part count is the row count divided by maxBatch, rounded up, so maxBatch must be
        // positive. 250 rows with maxBatch 100 give three parts of 100, 100 and 50 rows, and an
        // empty batch gives a zero-length array.
        int nrows = rows.length;
        int batch = nrows / maxBatch;
        if (nrows % maxBatch > 0) {
            batch++;
        }
        RowBatch[] rb = new RowBatch[batch];
        if (batch == 1) {
            rb[0] = this;
        }
        int remain = nrows;
        int index = 0;
        for (int i = 0; i < batch; i++) {
            int size = remain > maxBatch ? maxBatch : remain;
            // Each part starts with empty keys, no results and its own current position. Only row
            // references are copied, so the parts share their row arrays with this batch.
            RowBatch b = new RowBatch(operation, metadata, fields,
                    table, keyField, size);
            // The part index equals the part's position in the returned array.
            b.setPartIndex(i);
            for (int r = 0; r < size; r++) {
                b.rows[r] = rows[index + r];
            }
            rb[i] = b;
            remain -= size;
            index += size;
        }
        return rb;
    }

    /**
     * Sets the zero-origin position in a set of split data.
     *
     * @param partIndex  the position
     */
    public void setPartIndex(int partIndex) {
        this.partIndex = partIndex;
    }

    /**
     * Gets the zero-origin position in a set of split data.
     *
     * @return the position
     */
    public int getPartIndex() {
        return partIndex;
    }

    /**
     * Adds a result row.
     *
     * @param result  the row result
     */
    public void addResult(RowResult result) {
        // The result list is created on first use; until then getResultCount reports 0.
        if (results == null) {
            results = new ArrayList<RowResult>();
        }
        results.add(result);
    }

    /**
     * Gets the number of results in the row batch.
     *
     * @return the number of results
     */
    public int getResultCount() {
        if (results == null) {
            return 0;
        }
        return results.size();
    }

    /**
     * Gets a row result for the specified position.
     *
     * @param index  the zero-origin position
     * @return the row result
     */
    public RowResult getResult(int index) {
        // Before any addResult the list is still null, so this throws NullPointerException.
        return results.get(index);
    }

    /**
     * Adds a row data to the next element position by mapping the input array
     * to the row batch field order.
     *
     * @param row  the input row
     */
    public void addMappedRow(Object[] row) {
        // Stored field i comes from input position fields[i].getFieldIndex(). Field indexes {2, 0}
        // turn input [a, b, c] into [c, a].
        int size = fields.length;
        Object[] data = new Object[size];
        for (int i = 0; i < size; i++) {
            data[i] = row[fields[i].getFieldIndex()];
        }
        rows[current++] = data;
    }

    /**
     * Adds a row built from the key values of one row and the field values of
     * another. The key values are stored in <code>keys</code>.
     *
     * @param row   the structure with key field(s)
     * @param vals  the value row from which to extract the fields
     */
    public void addKeyedRow(Object[] row, Object[] vals) {
        Object[] data = new Object[fields.length];
        Object[] key = new Object[keyFields.length];
        // Key values are read from row by each key column's primary key ordinal, so row is laid
        // out in key order, not field order.
        for (int i = 0; i < keyFields.length; i++) {
            key[i] = row[keyFields[i].getPrimaryKeyOrdinal()];
        }
        for (int i = 0; i < fields.length; i++) {
            data[i] = vals[fields[i].getFieldIndex()];
        }
        // keys and rows are written at the same position, so keys[i] belongs to rows[i].
        keys[current] = key;
        rows[current++] = data;
    }

    /**
     * Adds a row that is already in the proper order.
     *
     * @param row    the data
     */
    public void addRow(Object[] row) {
        // The array is stored as is, not copied, so later changes by the caller show in the batch.
        rows[current++] = row;
    }

    /**
     * Adds a row that is already in the proper order without validation to the
     * batch update.
     *
     * @param rows the data
     */
    public void addRowDirect(Object[] rows) {
        this.rows[current++] = rows;
    }
}
