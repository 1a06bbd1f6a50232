package com.zalmeto.aperturedatastudio.jdbc.informix.base;

import java.sql.SQLException;
import java.sql.Types;

import org.h2.tools.SimpleResultSet;

/**
 * The result set of an array: columns INDEX (1-based) and VALUE, one row per element.
 */
public class ArrayResultSet extends SimpleResultSet {
    private BaseConnection connection;

    public void init(BaseConnection connection, ColumnList columns, ArrayRowSource rows) throws SQLException {
        this.connection = connection;
        ColumnInfo value = columns.getColumn(1);
        addColumn("INDEX", Types.INTEGER, 10, 0);
        addColumn("VALUE", value.dataType, value.getTypeName(), 0, 0);
        for (int row = 1; row <= rows.getRowCount(); row++)
            addRow(row, rows.getValue(row, value.dataType));
    }

    public BaseConnection getConnection() {
        return connection;
    }
}
