package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Rows held on the client: currentRow is 1-based once the cursor is on a row (0 before the
 * first) and rowCount the number of rows (-1 while it is not known). Values are made by the dataFactory, the connection's
 * ClientContext.
 */
public abstract class ResultCursor {

  public int currentRow;
  public int rowCount;
  public ClientContext client;
  public ClientContext dataFactory;

  public abstract int getColumnCount();

  /** The value of a column (1-based) of the current row; the second index is not used by all cursors. */
  public abstract BaseData getData(int columnIndex, int index) throws SQLException;

  public int getCursorType() {
    return ResultSet.TYPE_FORWARD_ONLY;
  }

  public int getConcurrency() {
    return ResultSet.CONCUR_READ_ONLY;
  }

  /** 1 for rows of a query, 2 for rows describing columns. */
  public int getKind() {
    return 1;
  }

  /** Moves to the next row; false after the last. rowCount -1 means the count is not known. */
  public boolean next() throws SQLException {
    if (rowCount >= 0 && currentRow >= rowCount) {
      currentRow = rowCount + 1;
      return false;
    }
    currentRow++;
    return true;
  }

  /** Puts the cursor back before the first row. */
  public void reset() {
    currentRow = 0;
  }

  public void close() throws SQLException {
    reset();
  }
}
