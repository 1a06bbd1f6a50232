package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Rows held on the client: currentRow is 1-based once the cursor is on a row (0 before the
 * first) and rowCount the number of rows.
 */
public abstract class ResultCursor {

  public int currentRow;
  public int rowCount;
  public ClientContext client;

  public abstract int getColumnCount();

  /** The value of a column of a row. */
  public abstract BaseData getData(int rowNumber, int columnNumber) throws SQLException;

  public int getCursorType() {
    return ResultSet.TYPE_FORWARD_ONLY;
  }

  public int getConcurrency() {
    return ResultSet.CONCUR_READ_ONLY;
  }
}
