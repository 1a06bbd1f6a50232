package com.zalmeto.aperturedatastudio.rightnowcloud.adapter;

import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.ColumnMetadata;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.KeyedMetadataMap;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.EntityMetadata;

import java.util.ArrayList;

/**
 * A RowBatch is for passing along rows of data and keys to a cloud service. The kind
 * field specifies how it should be interpreted.
 */
public class RowBatch {

    static String revision = "$Revision$";

    public static final int KIND_SIMPLE = 1;
    public static final int KIND_MULTI = 2;
    public static final int KIND_IDENTITY = 3;
    public static final int KIND_BATCH = 4;


    /**
     * Web service operation to be processed
     */
    public final int type;

    /**
     * Entity to manipulate
     */
    public final EntityMetadata metadata;

    /**
     * Columns to be included in the operation
     */
    public final ColumnMetadata[] columns;

    /**
     * Keys required for lookup, delete or update operations
     */
    public final KeyedMetadataMap keys;

    /**
     * Column that controls batching (e.g. the id column of the parent query).
     * This is generally only applicable to subquery operations
     */
    public final ColumnMetadata rootColumn;

    /**
     * Rows of data
     */
    public final Object[][] rows;

    /**
     * Property indexes for the basic set of columns in the entity. This is required to
     * fill in the elided values in rows that contain a subset of the full entity columns.
     */
    public final int[] columnIndexes;

    /**
     * Column references for the basic set of columns in the entity. This is required to
     * fill in the elided values in rows that contain a subset of the full entity columns.
     */
    public final ColumnMetadata[] columnRefs;

    /**
     * Spans from the response that require additional processing.
     */
    private ArrayList<Span> resultRows;

    /**
     * Position where the next call to addRow will insert data
     */
    private int rowCursor;

    /**
     * Identifier for parallel processing. It is assumed that this is a zero-based count
     * of the batches by the caller.
     */
    private int batchNumber;

    /**
     * rows is sized up front and each add method fills the next slot. Adding more than rowCount
     * rows throws ArrayIndexOutOfBoundsException, and slots that are never filled stay null.
     */
    public RowBatch(int batchIndex, EntityMetadata entity, ColumnMetadata[] columns, KeyedMetadataMap keys, ColumnMetadata rootColumn, int rowCount) {
        this.type = batchIndex;
        this.metadata = entity;
        this.columns = columns;
        this.keys = keys;
        this.rootColumn = rootColumn;
        this.rows = new Object[rowCount][];
        // columnRefs and columnIndexes come from the entity, not from the columns argument, so
        // every batch for the same entity has the same basic set.
        columnRefs = entity.getIndexedColumns();
        columnIndexes = new int[columnRefs.length];
        for (int i = 0; i < columnIndexes.length; i ++) {
            columnIndexes[i] = columnRefs[i].getPosition();
        }
    }

    /**
     * Split a large batch into batches with the target size or smaller.  If the batch
     * does not need to be split, the source batch is returned.  Otherwise, new batches
     * are manufactured and their rows are filled with references from the original.  This
     * method makes the assumption that the batch has been completely populated.  It
     * will not work correctly if the row count is greater than the actual number of rows
     * added to the batch.
     *
     * @param batchSize target batch size
     * @return The source batch or an array of manufactured batches.
     */
    public RowBatch[] split(int batchSize) {
        // Ceiling division. For example, 10 rows with batchSize 4 gives 2 full batches plus 1 for
        // the remainder, 3 in all.
        int size = rows.length;
        int batchCount = size / batchSize;
        if (size % batchSize > 0) {
            batchCount += 1;
        }

        RowBatch[] splitBatches = new RowBatch[batchCount];
        // A single batch returns this same object, so its batch number and results are kept as
        // they are.
        if (batchCount == 1) {
            splitBatches[0] = this;
            return splitBatches;
        }
        int remaining = size;
        int sourceRow = 0;
        int targetRow;
        int rowCount;
        for (int batch = 0; batch < batchCount; batch ++) {
            targetRow = 0;
            // Each batch takes batchSize rows until fewer remain, and the last takes the rest. For
            // example, 10 rows split 4, 4, 2.
            rowCount = remaining > batchSize ? batchSize : remaining;
            // New batches hold references to the source's row arrays rather than copies, so
            // changing a row's values shows in both.
            RowBatch b = new RowBatch(type, metadata, columns, keys, rootColumn, rowCount);
            // Split batches are numbered from 0 in source row order.
            b.setBatchNumber(batch);
            while (targetRow < rowCount) {
                b.rows[targetRow++] = rows[sourceRow++];
            }
            splitBatches[batch] = b;
            remaining -= rowCount;
        }
        return splitBatches;
    }

    /**
     * Set a number to identify this batch for parallel processing
     *
     * @param batchNumber batch number
     */
    public void setBatchNumber(int batchNumber) {
        this.batchNumber = batchNumber;
    }

    /**
     * Return a number set on the batch by set batch number.
     *
     * @return batch number
     */
    public int getBatchNumber() {
        return batchNumber;
    }

    /**
     * Add a span to the results of this batch.
     *
     * @param span span to add
     */
    public void addResult (Span span) {
        // The list is created only on the first add, which is why getResultCount handles null.
        if (resultRows == null) {
            resultRows = new ArrayList<>();
        }
        resultRows.add(span);
    }

    /**
     * Return the number of spans associated with this batch.
     *
     * @return spans in the batch
     */
    public int getResultCount() {
        if (resultRows == null) {
            return 0;
        }
        else {
            return resultRows.size();
        }
    }

    /**
     * Return the span at the given index
     *
     * @param spanNumber span index
     * @return matching span
     */
    public Span getResult(int spanNumber) {
        // Throws NullPointerException if no span was ever added, so check getResultCount first.
        return resultRows.get(spanNumber);
    }

    /**
     * Add a row the batch. Since rows are arrays of data (usually with holes), the row
     * is mapped to the given columns instead of the entity table columns.
     *
     * @param row  row to be added
     */
    public void addRow (Object[] row) {
        // The stored row follows this batch's column order. Value c is read from the source row at
        // columns[c]'s position, so the source row must reach the largest position used.
        Object[] r = new Object[columns.length];
        int c = 0;
        while (c < r.length) {
            r[c] = row[columns[c].getPosition()];
            c += 1;
        }
        rows[rowCursor++] = r;
    }

    /**
     * Add a merged row to the batch.  The new row is first filled from the 'last' row
     * added to the batch and then values from the new row are mapped against the columns
     * of this batch.
     * This functionality is required by the implementation of a group-by column, where the
     * result from multiple rows must be combined into a single row based on how the grouping
     * columns change. This operation is more efficient than constructing the new row and then
     * copying the values from it into the source row.
     *
     * @param last last row added to the batch
     * @param row  new row to be added the overwrite values in last
     */
    public void addMergedRow(Object[] last, Object[] row) {
        // This is filled from last first, then from row. Because the second pass runs after the
        // first, values present in row take precedence.
        Object[] r = new Object[columns.length];
        int c = 0;
        while (c < columnRefs.length && c < r.length) {
            r[c] = last[columnRefs[c].getSourceIndex()];
            c += 1;
        }
        c = 0;
        while (c < columns.length) {
            Object v = row[columns[c].getPosition()];
            if (v != null) {
                r[c] = v;
            }
            c += 1;
        }
        rows[rowCursor++] = r;
    }

    /**
     * Add an already constructed row to the batch. The row is added as-is.
     * Assumes column counts match
     *
     * @param row row to add
     */
    public void addRawRow(Object[] row) {
        // The caller's array is stored without copying or remapping, so later changes to it show
        // in the batch.
        rows[rowCursor++] = row;
    }

    /**
     * Add a manufactured row to the batch. The row is add as is, with no attempt to verify
     * the column count or ordering.
     *
     * @param row row to add.
     */
    public void addPrebuiltRow(Object[] row) {
        rows[rowCursor++] = row;
    }

}
