/*
 * Presents a result set's column metadata as rows in the layout of JDBC
 * DatabaseMetaData.getColumns, one row per column with 23 values each. The row count is the
 * metadata's column count. getData builds each value on demand from the ColumnMetadata at
 * currentRow, which BaseResultSet positions. Catalog, schema and table are fixed by the caller and
 * repeated on every row. The metadata must be a ResultSetMetaDataImpl, because its column list is
 * read directly.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

public class ColumnsResultSet extends BaseResultSet {
    private static String footprint = "$Revision$";

    /**
     * The same array the metadata's ColumnList holds, not a copy, so changes made to it there also
     * show up here.
     */
    private ColumnMetadata[] columns;

    ResultSetMetaData metaData;
    private String catalog;
    private String schema;
    private String table;

    public ColumnsResultSet(RowSetContext context, ResultSetMetaData metaData, String catalog, String schema, String table) throws SQLException {
        super();
        this.metaData = metaData;
        this.catalog = catalog;
        this.schema = schema;
        this.table = table;
        currentRow = 0;
        // The cast requires a ResultSetMetaDataImpl; any other metadata type raises
        // ClassCastException here.
        columns = ((ResultSetMetaDataImpl) metaData).columnList.getColumns();
        // One row per column, and rows are 1-based, so row 1 describes column 1.
        rowCount = metaData.getColumnCount();
        this.context = context;
    }

    @Override
    public void close() throws SQLException {
        reset();
    }

    @Override
    public int getSourceKind() {
        return 2;
    }

    @Override
    public BaseData getData(int dataIndex, int row) throws SQLException {
        BaseData data = null;
        // currentRow is 1-based and must point at a row; the array index is one less.
        ColumnMetadata column = columns[currentRow - 1];

        switch (dataIndex) {

        case 1: // TABLE_CAT character
            data = context.createStringData();
            data.setString(catalog);
            break;

        case 2: // TABLE_SCHEM character
            data = context.createStringData();
            data.setString(schema);
            break;

        case 3: // TABLE_NAME character
            data = context.createStringData();
            data.setString(table);
            break;

        case 4: // COLUMN_NAME character
            data = context.createStringData();
            data.setString(column.name);
            break;

        case 5: // DATA_TYPE smallint
            data = context.createIntData();
            data.setInt(column.getType());
            break;

        case 6: // TYPE_NAME character
            data = context.createStringData();
            // Type names are reported in upper case.
            data.setString(column.getTypeName().toUpperCase());
            break;

        case 7: // COLUMN_SIZE integer
            data = context.createIntData();
            data.setInt(column.getPrecision());
            break;

        case 8: // BUFFER_LENGTH integer
            data = context.createIntData();
            data.setInt(0);
            break;

        case 9: // DECIMAL_DIGITS integer
            data = context.createIntData();

            int type = column.getType();

            // Scale is reported for these numeric and date/time types; every other type gets NULL.
            if (type == Types.DATE
             || type == Types.DECIMAL
             || type == Types.DOUBLE
             || type == Types.FLOAT
             || type == Types.NUMERIC
             || type == Types.REAL
             || type == Types.TIME
             || type == Types.TIMESTAMP) {
                data.setInt(column.getScale());
            } else {
                data.setNull();
            }
            break;

        case 10: // NUM_PREC_RADIX integer
            data = context.createIntData();

            int type2 = column.getType();

            // Radix 10 is reported only for numeric types; every other type gets NULL.
            if (type2 == Types.REAL
             || type2 == Types.DOUBLE
             || type2 == Types.FLOAT
             || type2 == Types.NUMERIC
             || type2 == Types.TINYINT
             || type2 == Types.SMALLINT
             || type2 == Types.INTEGER
             || type2 == Types.BIGINT
             || type2 == Types.DECIMAL) {
                data.setInt(10);
            } else {
                data.setNull();
            }
            break;

        case 11: // NULLABLE integer
            data = context.createIntData();
            data.setInt(column.getNullable());
            break;

        case 12: // REMARKS character
            data = context.createStringData();
            data.setNull();
            break;

        case 13: // COLUMN_DEF character
            data = context.createStringData();

            // Always returns null.

            data.setNull();
            break;

        case 14: // SQL_DATA_TYPE integer
            data = context.createIntData();
            data.setNull();
            break;

        case 15: // SQL_DATETIME_SUB integer
            data = context.createIntData();
            data.setNull();
            break;

        case 16: // CHAR_OCTET_LENGTH integer
            {
                int dataType = column.getType();

                data = context.createIntData();

                // Character types report their display precision and CLOB types their precision;
                // every other type gets NULL.
                switch (dataType) {
                case Types.CHAR:
                case Types.VARCHAR:
                case Types.LONGVARCHAR:
                case Types.NCHAR:
                case Types.NVARCHAR:
                case Types.LONGNVARCHAR:
                    data.setInt(column.getDisplayPrecision());
                    break;

                case Types.CLOB:
                case Types.NCLOB:
                    data.setInt(column.getPrecision());
                    break;

                default:
                    data.setNull();
                    break;
                }
            }
            break;
        case 17: // ORDINAL_POSITION integer
            data = context.createIntData();

            // The ordinal position is the row number, since rows follow column order.
            data.setInt(currentRow);
            break;

        case 18: // IS_NULLABLE character
            data = context.createStringData();

            int nullable = column.getNullable();

            // columnNoNulls maps to NO and columnNullable to YES. columnNullableUnknown, the
            // default from ColumnMetadata, maps to an empty string.
            data.setString((nullable == ResultSetMetaData.columnNoNulls) ? "NO" : ((nullable == ResultSetMetaData.columnNullable) ? "YES" : ""));
            break;

        case 19: // SCOPE_CATLOG character
        case 20: // SCOPE_SCHEMA character
        case 21: // SCOPE_TABLE character
        case 22: // SOURCE_DATA_TYPE short
            // The scope columns and SOURCE_DATA_TYPE are all NULL, each held in a string holder,
            // including the short-typed one.
            data = context.createStringData();

            data.setNull();
            break;

        case 23: // IS_AUTOINCREMENT character
            data = context.createStringData();
            // The metadata is asked by row number, which equals the column number.
            data.setString(metaData.isAutoIncrement(currentRow) ? "YES" : "NO");
            break;

        default:
            // Any index outside 1..23 returns null.
            break;
        }

        return data;
    }
}
