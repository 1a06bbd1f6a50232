package com.zalmeto.aperturedatastudio.jdbc.greenplum.base;

/**
 * An INSERT to load in bulk: its table (maybe schema-qualified), its column list ("*" for all
 * columns) and its number of parameters a row.
 */
public class InsertStatement {
  private final String tableName;
  private final String columnList;
  private final int parameterCount;

  public InsertStatement(String tableName, String columnList, int parameterCount) {
    this.tableName = tableName;
    this.columnList = columnList;
    this.parameterCount = parameterCount;
  }

  public String getTableName() {
    return tableName;
  }

  public String getColumnList() {
    return columnList;
  }

  public int getParameterCount() {
    return parameterCount;
  }
}
