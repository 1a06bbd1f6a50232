package com.zalmeto.aperturedatastudio.jdbc.postgresql.base;

import java.sql.SQLException;

/**
 * A result set of the driver's own: a 1-based cursor over rows whose values it supplies.
 */
public abstract class BaseResultSet {

  /** 0 is before the first row. */
  protected int currentRow;
  protected int rowCount;
  protected final ValueFactory valueFactory = new ValueFactory();

  /** Moves to the next row; false after the last. */
  public boolean next() {
    if (currentRow < rowCount) {
      currentRow++;
      return currentRow <= rowCount;
    }
    currentRow = rowCount + 1;
    return false;
  }

  public abstract void close() throws SQLException;

  /** A java.sql.ResultSet type code (TYPE_FORWARD_ONLY and so on) or a driver kind. */
  public abstract int getType();

  public abstract DataValue getValue(int colIndex, int rowIndex) throws SQLException;
}
