package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

/** Rows held in memory. */
public class ArrayResult extends ResultSetReturn {
    private final DataValue[][] rows;

    public ArrayResult(DataValue[][] rows) {
        this.rows = rows;
        this.rowCount = rows.length;
    }

    @Override
    public void close() {
    }

    @Override
    public int getType() {
        return 2;
    }

    @Override
    public DataValue getColumnValue(int column, int dataType) {
        return rows[rowIndex - 1][column - 1];
    }
}
