package com.zalmeto.aperturedatastudio.jdbc.postgresql.base;

import java.sql.ResultSet;

/**
 * A result set over rows already in memory.
 */
public class RowsResultSet extends BaseResultSet {

  private DataValue[][] rows;

  public RowsResultSet(DataValue[][] rows) {
    this.rows = rows == null ? new DataValue[0][] : rows;
    rowCount = this.rows.length;
  }

  @Override
  public void close() {
    rows = new DataValue[0][];
    rowCount = 0;
  }

  @Override
  public int getType() {
    return ResultSet.TYPE_SCROLL_INSENSITIVE;
  }

  @Override
  public DataValue getValue(int colIndex, int rowIndex) {
    return rows[rowIndex - 1][colIndex - 1];
  }
}
