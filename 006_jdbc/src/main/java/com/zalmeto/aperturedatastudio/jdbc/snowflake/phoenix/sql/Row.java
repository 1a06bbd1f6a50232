package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

/**
 * A row of an engine table (HSQLDB's Row): its values and its id within the table.
 */
public class Row {

    public final Object table;
    public final Object[] values;
    private long rowId;

    public Row(Object table, Object[] values) {
        this.table = table;
        this.values = values;
    }

    public long getRowId() {
        return rowId;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public Object[] getValues() {
        return values;
    }
}
