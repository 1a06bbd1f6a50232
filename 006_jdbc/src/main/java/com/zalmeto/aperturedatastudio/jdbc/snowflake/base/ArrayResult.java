package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import java.sql.SQLException;

/**
 * A scrollable result whose rows are held in memory, one BaseData per column.
 */
public class ArrayResult extends BaseResultSet {

    private final BaseData[][] rows;

    public ArrayResult(BaseData[][] rows) {
        this.rows = rows;
        this.rowCount = rows.length;
    }

    @Override
    public BaseData getCurrentValue(int column, int row) throws SQLException {
        if (column < 1 || column > rows[row - 1].length) {
            throw new SQLException("Invalid column index " + column, "07009");
        }
        return rows[row - 1][column - 1];
    }

    @Override
    public int getResultSetType() {
        return TYPE_SCROLL_INSENSITIVE;
    }
}
