/*
 * Bundles a block of rows with their descriptor, row count and covered column indexes in public
 * final fields.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data;

import java.util.List;

public class RowBlock {
    public final RowMeta              descriptor;
    public final int                  rowCount;
    public final int                  columnIndexes[];
    public final Object[][]           rows;
    public final Row[]                blocks;

    /**
     * Lists are copied to arrays, so later list changes do not show here, but each inner row array
     * is shared; rowCount is kept as passed, not taken from rows.
     */
    public RowBlock(RowMeta desc, int rowCount, List<Integer> colIndex, List<Object[]> rows, List<Row> blocks) {
        this.descriptor = desc;
        this.rowCount = rowCount;
        this.columnIndexes = new int[colIndex.size()];
        for (int i = 0; i < this.columnIndexes.length; ++i) {
            this.columnIndexes[i] = colIndex.get(i);
        }
        this.rows = rows.toArray(new Object[rows.size()][]);
        this.blocks = blocks.toArray(new Row[blocks.size()]);
    }
}
