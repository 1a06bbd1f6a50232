package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

/**
 * The ORDER BY of a query (HSQLDB's SortAndSlice): the columns sorted on, in order, each ascending
 * or descending and with nulls first or last.
 */
public class ColumnLayout {

    public final int columnCount;
    public final int[] columnIndexes;
    public final boolean[] descending;
    public final boolean[] nullsFirst;

    public ColumnLayout(int[] columnIndexes, boolean[] descending, boolean[] nullsFirst) {
        this.columnCount = columnIndexes.length;
        this.columnIndexes = columnIndexes;
        this.descending = descending;
        this.nullsFirst = nullsFirst;
    }

    /** The number of sort keys. */
    public int getKeyCount() {
        return columnCount;
    }
}
