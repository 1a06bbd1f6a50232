package com.zalmeto.aperturedatastudio.jdbc.postgresql.base;

import java.sql.BatchUpdateException;

/**
 * A batch failure of the driver's own, with the update counts of the rows before it.
 */
public class BaseBatchUpdateException extends BatchUpdateException {

  private static final long serialVersionUID = 1L;

  public BaseBatchUpdateException(String message, int[] updateCounts) {
    super(message, "HY000", updateCounts);
  }
}
