package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import java.sql.SQLException;

/**
 * The rows of a result as the driver side hands them to a result set: a current row (rowIndex,
 * 1-based; 0 before the first) and its column values. rowCount is -1 while the number of rows is
 * not known.
 */
public abstract class ResultSetReturn {
    protected int rowIndex;
    protected int rowCount = -1;
    protected ValueFactory valueFactory = ValueFactory.INSTANCE;

    public abstract void close() throws SQLException;

    /** The result set type: 1 forward only, 2 scrollable. */
    public abstract int getType();

    /** The value of a column (1-based) of the current row, wanted as the given JDBC type. */
    public abstract DataValue getColumnValue(int column, int dataType) throws SQLException;

    /** Moves to the next row; false after the last. */
    public boolean next() throws SQLException {
        if (rowCount >= 0 && rowIndex >= rowCount) {
            rowIndex = rowCount + 1;
            return false;
        }
        rowIndex++;
        return rowCount < 0 || rowIndex <= rowCount;
    }

    /** Moves to a row (1-based; 0 before the first, rowCount + 1 after the last). */
    public boolean absolute(int row) throws SQLException {
        if (rowCount < 0) throw new SQLException("The result is not scrollable", "HY106");
        rowIndex = Math.max(0, Math.min(row, rowCount + 1));
        return rowIndex >= 1 && rowIndex <= rowCount;
    }

    public int getRow() {
        return rowCount >= 0 && rowIndex > rowCount ? 0 : rowIndex;
    }

    public int getRowCount() {
        return rowCount;
    }
}
