/*
 * Holds one batch of rows with its schema in final fields. The constructor copies the ordinal, row
 * and type lists into arrays, so later edits to those lists do not reach the batch, while each row
 * array stays shared. rowCount is stored as passed.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data;

import java.util.List;

public class RowBatch {

    public final RecordSchema meta;

    public final Object[][] rows;

    public final int[] ordinals;

    public final int rowCount;

    public final Row[] types;

    public RowBatch(RecordSchema meta, int rowCount, List<Integer> ordinals,
            List<Object[]> rows, List<Row> types) {
        this.meta = meta;
        this.rowCount = rowCount;

        this.ordinals = new int[ordinals.size()];
        for (int i = 0; i < this.ordinals.length; i++) {
            this.ordinals[i] = ordinals.get(i);
        }
        this.rows = rows.toArray(new Object[rows.size()][]);
        this.types = types.toArray(new Row[types.size()]);
    }

}
