package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import java.sql.BatchUpdateException;
import java.sql.SQLException;

/**
 * A failed batch: the cause's message, SQLState and vendor code, with the update count or
 * status of each row.
 */
public class BatchExecutionException extends BatchUpdateException {

  public BatchExecutionException(SQLException cause, int[] updateCounts) {
    super(cause.getMessage(), cause.getSQLState(), cause.getErrorCode(), updateCounts, cause);
  }
}
