/*
 * Typed base data bound to a connection, always passing type code 3 to its parent.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.base;

public class DecimalBaseData
  extends TypedBaseData
{
  private static String footprint = "$Revision$";
  
  public DecimalBaseData(BaseConnection connection)
  {
    super(connection, 3);
  }
}
