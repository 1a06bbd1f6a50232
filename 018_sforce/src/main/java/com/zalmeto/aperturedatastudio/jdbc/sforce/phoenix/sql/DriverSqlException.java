package com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.DriverException;

/**
 * The driver error reported to SQL callers.
 */
public class DriverSqlException extends DriverException
{
   private static final long serialVersionUID = 1L;

   public static final DriverSqlException[] EMPTY_ARRAY = new DriverSqlException[0];

   /**
    * ErrorFactory.newException gives the SQL state before the message, newError the message before
    * the state; the state is the text of the form of one (five digits or capitals), the other the
    * message.
    */
   public DriverSqlException( Throwable cause, String sqlState, String message, int vendorCode )
   {
      super( cause, isState( message ) && !isState( sqlState ) ? sqlState : message,
         isState( message ) && !isState( sqlState ) ? message : sqlState, vendorCode );
   }

   private static boolean isState( String text )
   {
      return text != null && text.matches( "[0-9A-Z]{5}" );
   }
}
