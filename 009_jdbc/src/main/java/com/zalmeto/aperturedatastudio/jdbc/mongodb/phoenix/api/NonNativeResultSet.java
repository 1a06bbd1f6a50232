/*
 * A RowDataReader over a nested select whose readNativeRow always returns false, so it never
 * reports a native row.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.NestedSelect;

public class NonNativeResultSet extends RowDataReader
{

  public NonNativeResultSet(NestedSelect select, RestSession session, ResultSetBase parentResultSet)
  {
    super(select, session, parentResultSet);
  }


  @Override
  protected boolean readNativeRow()
  {
    return false;
  }
}
