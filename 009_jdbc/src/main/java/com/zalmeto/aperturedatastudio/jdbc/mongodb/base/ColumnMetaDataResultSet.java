package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import java.sql.SQLException;

/**
 * Result set should return column 1 = name, col 2 = precision, col 3 = typeName,
 * col 4 = description.
 */
public class ColumnMetaDataResultSet extends ResultSetReturn {
    private static String footprint = "$Revision$";

    private ColumnInfoList columnList;

    /**
     * Construct over a list of columns.
     *
     * @param columnList columns to return.
     */
    public ColumnMetaDataResultSet(ColumnInfoList columnList) {
        // The list is used by reference, so changes to it after construction show up in this
        // result set.
        this.columnList = columnList;
        // rowIndex is 1-based: 0 means before the first row, and a row must be advanced to before
        // values are read.
        this.rowIndex = 0;
        this.rowCount = columnList.size();
    }

    /**
     * Close the result set.
     *
     */
    @Override
    public void close() throws SQLException {
    }

    /**
     * Result set type.
     *
     */
    @Override
    public int getType() {
        return 2;
    }

    /**
     * Column value at colunnIndex on current row.
     *
     */
    @Override
    public DataValue getColumnValue(int column, int dataType) throws SQLException {
        DataValue ret = null;
        // Row n reads list entry n-1. Reading while rowIndex is 0 makes the index -1.
        ColumnMetaDataRow colInfo = columnList.get(rowIndex - 1);

        switch (column) {
            case 1:
                ret = valueFactory.createValue(10, DataFormat.DEFAULT, colInfo.name);
                break;
            case 2:

                ret = valueFactory.createValue(4, DataFormat.DEFAULT, colInfo.precision);
                break;
            case 3:

                ret = valueFactory.createValue(10, DataFormat.DEFAULT, colInfo.typeName);
                break;
            case 4:

                ret = valueFactory.createValue(10, DataFormat.DEFAULT, colInfo.description);
                break;
        }

        // A column number outside 1 to 4 returns null.
        return ret;
    }
}
