package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

/**
 * A row of an engine table: its values and its number in the table.
 */
public class Row {

    public final Object[] data;
    protected final TableSchema table;
    long rowNumber;

    public Row(TableSchema table, Object[] data) {
        this.table = table;
        this.data = data;
    }

    public void setRowNumber(long rowNumber) {
        this.rowNumber = rowNumber;
    }

    /** The row's number, which identifies it within its table. */
    public long getRowId() {
        return rowNumber;
    }

    public Object[] toArray() {
        return data;
    }

    public TableSchema getTable() {
        return table;
    }
}
