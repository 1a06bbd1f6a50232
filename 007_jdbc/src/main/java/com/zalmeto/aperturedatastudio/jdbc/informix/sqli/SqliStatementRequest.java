/*
 * Holds one SQL text for a statement by storing it in the sql field inherited from
 * FastPathConnection, beside the channel and statement.
 */
package com.zalmeto.aperturedatastudio.jdbc.informix.sqli;

import com.zalmeto.aperturedatastudio.jdbc.informix.InformixImplStatement;

public class SqliStatementRequest extends FastPathConnection
{
   private static String footprint = "$Revision$";

   public SqliStatementRequest(ConnectionChannel comm, InformixImplStatement stmt, String sql)
   {
      super(comm, stmt);
      this.sql = sql;
   }
}
