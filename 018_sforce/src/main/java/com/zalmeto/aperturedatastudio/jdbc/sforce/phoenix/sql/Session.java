package com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.DriverException;

import java.sql.SQLWarning;

/**
 * The SQL session of a connection; it keeps the warnings reported to it as a SQLWarning chain.
 */
public class Session
{
   private SQLWarning warnings;

   public void addWarning( DriverException warn )
   {
      SQLWarning warning = new SQLWarning( warn.getMessage(), warn.getSQLState(), warn.getErrorCode(), warn );
      if( warnings == null )
      {
         warnings = warning;
      }
      else
      {
         warnings.setNextWarning( warning );
      }
   }

   public SQLWarning getWarnings()
   {
      return warnings;
   }

   public void clearWarnings()
   {
      warnings = null;
   }
}
