/*
 * Exposes the column metadata of a query result as rows shaped like DatabaseMetaData.getColumns,
 * with one row per column and 23 fields per row. The constructor takes the descriptor array from
 * the ColumnMetaData it is given and sets the row count from its column count. getData then builds
 * a new BaseData for one field of the current row. Most fields come from the ColumnDescriptor at
 * that row, and the catalog, schema and table fields come from the constructor arguments. The row
 * cursor starts at 0, so it must be moved to a row before getData is called.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * This class wraps a ResultSetMetaData object so that the column metadata can be
 * obtained using a ResultSet interface.
 */
public class ColumnMetaDataResultSet extends ResultCursor {
  private static String footprint = "$Revision$";
  private ColumnDescriptor[] columns;
  ResultSetMetaData metaData;
  private String db;
  private String schema;
  private String tableName;

  public ColumnMetaDataResultSet (
    ClientContext client, ResultSetMetaData rsmd, String db, String schema, String tableName)
      throws SQLException {
    super();
    metaData = rsmd;
    this.db = db;
    this.schema = schema;
    this.tableName = tableName;
    currentRow = 0;
    // The cast means rsmd must be a ColumnMetaData, and the number of rows comes from
    // getColumnCount rather than from the array length.
    columns = ((ColumnMetaData) rsmd).columns.getColumns();
    rowCount = rsmd.getColumnCount();
    this.client = client;
  }

  @Override
  public void close() throws SQLException {
    reset();
  }

  /** The 23 columns of DatabaseMetaData.getColumns. */
  @Override
  public int getColumnCount() {
    return 23;
  }

  @Override
  public int getKind() {
    return 2;
  }

  @Override
  public BaseData getData(int column, int unusedCursorIndex) throws SQLException {
    BaseData ret = null;
    // currentRow is 1-based, so at 0 this index is -1 and throws.
    ColumnDescriptor cd = columns[currentRow - 1];

    switch (column) {
      case 1: // table_cat
        ret = client.newStringData();
        ret.setString(db);
        break;
      case 2: // table_schem
        ret = client.newStringData();
        ret.setString(schema);
        break;
      case 3: // table_name
        ret = client.newStringData();
        ret.setString(tableName);
        break;
      case 4: // column_name
        ret = client.newStringData();
        ret.setString(cd.name);
        break;
      case 5: // data_type
        ret = client.newIntData();
        // This reports the type field, the same value the later switches compare with
        // java.sql.Types constants.
        ret.setInt(cd.getType());
        break;
      case 6: // type_name
        ret = client.newStringData();
        ret.setString(cd.getTypeName().toUpperCase());
        break;
      case 7: // column_size
        ret = client.newIntData();
        ret.setInt(cd.getColumnSize());
        break;
      case 8: // length
        ret = client.newIntData();
        ret.setInt(0);
        break;
      case 9: // scale
        ret = client.newIntData();
        // Scale is reported only for date, time and numeric types; a VARCHAR column, for example,
        // gets NULL.
        switch (cd.getType()) {
          case Types.DATE:
          case Types.TIME:
          case Types.TIMESTAMP:
          case Types.DECIMAL:
          case Types.NUMERIC:
          case Types.DOUBLE:
          case Types.FLOAT:
          case Types.REAL:
            ret.setInt(cd.getScale());
            break;
          default: // null
            ret.setNull();
            break;
        }
        break;
      case 10: // radix
        ret = client.newIntData();
        // Db2 varies depending on the data type.
        switch (cd.getType()) {
          // Only these three types report radix 10; every other type, NUMERIC and FLOAT included,
          // gets NULL.
          case Types.DOUBLE:
          case Types.DECIMAL:
          case Types.REAL:
            ret.setInt(10);
            break;
          default: // No Radix NULL
            ret.setNull();
            break;
        }
        break;
      case 11: // nullable
        ret = client.newIntData();
        ret.setInt(cd.getNullable());
        break;
      case 12: // remarks
        ret = client.newStringData();
        ret.setNull();
        break;
      case 13: // COLUMN_DEF
        ret = client.newStringData();
        ret.setNull();
        break;
      case 14: // sql_data_type
        ret = client.newIntData();
        ret.setNull();
        break;
      case 15: // sql_datetime_sub
        ret = client.newIntData();
        ret.setNull();
        break;
      case 16: // char_octet_length
        int type = cd.getType();

        ret = client.newIntData();
        switch (type) {
          case Types.CHAR:
          case Types.VARCHAR:
          case Types.LONGVARCHAR:
          case Types.NCHAR:
          case Types.NVARCHAR:
          case Types.LONGNVARCHAR:
            // getCharOctetLength returns precision, so character and CLOB types both report the
            // column size here.
            ret.setInt(cd.getCharOctetLength());
            break;
          case Types.CLOB:
          case Types.NCLOB:
            ret.setInt(cd.getColumnSize());
            break;
          default: // NULL
            ret.setNull();
            break;
        }
        break;
      case 17: // ordinal_position
        ret = client.newIntData();
        // The ordinal is the row number itself, so the third descriptor reports 3.
        ret.setInt(currentRow);
        break;
      case 18: // is_nullable
        ret = client.newStringData();
        int nullable = cd.getNullable();
        // columnNoNulls gives NO and columnNullable gives YES. Anything else, such as the
        // columnNullableUnknown default, gives an empty string.
        ret.setString(
          nullable == java.sql.ResultSetMetaData.columnNoNulls ? "NO" :
            nullable == java.sql.ResultSetMetaData.columnNullable ? "YES" : "");
        break;
      case 19: // JDBC4 - SCOPE_CATLOG
      case 20: // JDBC4 - SCOPE_SCHEMA
      case 21: // JDBC4 - SCOPE_TABLE
      case 22: // JDBC4 - SOURCE_DATA_TYPE
        ret = client.newStringData();
        ret.setNull();
        break;
      case 23: // JDBC4 - IS_AUTOINCREMENT
        ret = client.newStringData();
        // Auto-increment comes from the wrapped metadata, with the row number used as its column
        // index, not from the descriptor's autoIncrement field.
        ret.setString(metaData.isAutoIncrement(currentRow) ? "YES" : "NO");
        break;
    }

    // A column outside 1 to 23 matches no case and returns null.
    return ret;
  }
}
