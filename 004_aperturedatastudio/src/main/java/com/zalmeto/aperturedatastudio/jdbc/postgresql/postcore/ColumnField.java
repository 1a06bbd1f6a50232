package com.zalmeto.aperturedatastudio.jdbc.postgresql.postcore;

import com.zalmeto.aperturedatastudio.jdbc.postgresql.base.DataValue;

/**
 * One column of a RowDescription, with the value of the current row.
 */
public class ColumnField {
  public String name;
  public int tableOid;
  public short columnNumber;
  public int typeOid;
  public short typeLength;
  public int typeModifier;
  /** 0 text, 1 binary. */
  public int format;
  public int sqlType;
  public DataValue value;
  /** Filled by the extended metadata query. */
  public String schemaName;
  public String tableName;
  public String baseColumnName;
  public int nullable = 2;
  public String defaultValue;
  public boolean autoIncrement;
}
