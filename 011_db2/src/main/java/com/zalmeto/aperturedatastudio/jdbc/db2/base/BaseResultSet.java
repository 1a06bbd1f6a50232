package com.zalmeto.aperturedatastudio.jdbc.db2.base;

/**
 * A result set: its columns, its rows (null once closed), its connection and the statement that
 * reports its errors.
 */
public class BaseResultSet {
  public ColumnSet columns;
  public ResultCursor rows;
  public BaseConnection connection;
  public ErrorHandler errorHandler;
}
