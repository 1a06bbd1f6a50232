package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import com.zalmeto.aperturedatastudio.jdbc.db2.util.CharConverter;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;

import java.sql.SQLException;
import java.util.Properties;

/**
 * A column descriptor for a column of data returned from the Db2 server.
 */
public class ColumnDescriptor implements ColumnInfo {
  private static String footprint = "$Revision$";

  ////////////////////////////////////////////////////////////////////////////
  //
  // DATA FIELDS
  //
  ////////////////////////////////////////////////////////////////////////////

  public String db;
  public int jdbcType;
  public String label;
  public String name;
  public int type; // The Db2 type code
  public String typeName;
  public int precision;
  public int scale;
  public int displaySize; // The column's width in characters
  public String remarks;
  public String tableName;
  public boolean caseSensitive;
  public boolean hasDefault = false;
  public boolean autoIncrement; // Whether the server generates the column's value, resolved once hasDefault is set
  public boolean signed; // Whether the value for this column is a signed number
  public boolean searchable; // Whether the value for this column is searchable
  public boolean readOnly; // Whether the column is read only
  public int nullable; // nullable code as defined by JDBC
  public boolean writable; // Whether the column is writable
  public boolean readable;
  public int columnUsage;

  // Parameter mode values, 1 based
  public static final int PARAMETER_MODE_IN = 1;
  public static final int PARAMETER_MODE_OUT = 2;
  public static final int PARAMETER_MODE_INOUT = 3;
  public static final int PARAMETER_MODE_RETURN = 4;

  public boolean isKey; // mark field for key columns in ColumnSet
  public boolean selectable;
  public boolean modified;
  public int typeGroup;
  public CharConverter converter;
  // converterName names a CharConverter that is looked up when no
  // converter is set.
  public String converterName;

  public boolean dirty;

  ////////////////////////////////////////////////////////////////////////////
  //
  // PUBLIC METHODS
  //
  ////////////////////////////////////////////////////////////////////////////

  public ColumnDescriptor (int type) {
    // Defaults are set first so that the values from setType override them. Any value setType does
    // not supply keeps its default.
    resetDefaults();
    setType(type);
  }

  public ColumnDescriptor () {
    resetDefaults();
  }

  /**
   * nullable starts as unknown, readable and selectable start true, and writable starts false.
   * columnUsage 4 is one of the usages markColumns treats as modifiable. converter, converterName,
   * typeGroup, hasDefault, autoIncrement and type are not reset here.
   */
  public void resetDefaults() {
    db = "";
    label = null;
    name = null;
    typeName = "";
    remarks = "";
    tableName = "";
    caseSensitive = false;
    signed = false;
    searchable = false;
    readOnly = false;
    readable = true;
    writable = false;
    nullable = java.sql.ResultSetMetaData.columnNullableUnknown;
    columnUsage = 4;
    isKey = false;
    jdbcType = 0;
    precision = 0;
    scale = 0;
    displaySize = 0;
    selectable = true;
    modified = false;
    dirty = false;
  }

  /**
   * @see java.sql.ResultSetMetaData#isSigned(int)
   */
  public boolean isSigned() throws SQLException {
    return signed;
  }

  /**
   * Set the numeric type value for this column.
   */
  public void setType(int t) {
    type = t;
    // params[0] to params[3] are jdbcType, precision, scale and typeGroup. A -1 keeps the current
    // value, so a second setType call can leave values from the earlier type.
    int[] params = BaseData.getTypeParameters(type);
    // Only take the values for jdbcType, precision, scale and typeGroup
    // that are supplied by this call (-1 means not supplied).

    if (params[0] != -1) {
      jdbcType = params[0];
    }
    if (params[1] != -1) {
      precision = params[1];
    }
    if (params[2] != -1) {
      scale = params[2];
    }

    if (params[3] != -1) {
      typeGroup = params[3];
    }
  }

  @Override
  public CharConverter getConverter(Properties props) {
    // An explicit converter wins over converterName. A DrdaException from the lookup is dropped
    // and null is returned, so callers must handle null.
    CharConverter theConverter = null;
    if (converter != null) {
      theConverter = converter;
    }
    else if (converterName != null) {
      try {
        theConverter = CharConverter.forName(converterName, props);
      }
      catch (DrdaException e) {}
    }

    return theConverter;
  }

  public String getJavaClassName() {
    return "unknown";
  }

  public int getRadix() {
    return 0;
  }

  @Override
  public int getScale() {
    return scale;
  }

  /**
   * Returns the Db2 type code; getDataType returns jdbcType.
   */
  @Override
  public int getSqlType() {
    return type;
  }

  @Override
  public int getColumnSize() {
    return precision;
  }

  /**
   * Returns precision, the same value as getColumnSize.
   */
  public int getCharOctetLength() {
    return precision;
  }

  public String getTypeName() {
    return typeName;
  }

  public int getDataType() {
    return jdbcType;
  }

  public int getType() {
    return type;
  }

  public boolean isCaseSensitive() {
    return caseSensitive;
  }

  public void setCaseSensitive(boolean b) {
    caseSensitive = b;
  }

  public boolean isSearchable() {
    return searchable;
  }

  public boolean isReadOnly() {
    return readOnly;
  }

  public int getNullable() {
    return nullable;
  }

  public boolean isWritable() {
    return writable;
  }

  public boolean isReadable() {
    return readable;
  }

  public int getColumnUsage() {
    return columnUsage;
  }

  public boolean isSelectable() {
    return selectable;
  }
}
