package com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.DriverException;

/**
 * The driver error reported to SQL callers.
 */
public class DriverSqlException extends DriverException
{
   private static final long serialVersionUID = 1L;

   public static final DriverSqlException[] EMPTY_ARRAY = new DriverSqlException[0];

   public DriverSqlException( Throwable cause, String message, String sqlState, int vendorCode )
   {
      super( cause, message, sqlState, vendorCode );
   }
}
