package com.zalmeto.aperturedatastudio.jdbc.postgresql.postcore;

import java.sql.ResultSet;

/**
 * The rows of a statement whose result set is held over commits.
 */
public class UpdatableResultSet extends ExtendedResultSet {

  @Override
  public int getType() {
    return ResultSet.TYPE_SCROLL_INSENSITIVE;
  }
}
