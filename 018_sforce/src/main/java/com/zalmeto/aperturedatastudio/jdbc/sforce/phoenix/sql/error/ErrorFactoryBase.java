package com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.sql.error;

import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.DriverException;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.sql.DriverSqlException;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Builds driver errors from the message bundle, where each code maps to "SQLSTATE text" with
 * MessageFormat arguments.
 */
public abstract class ErrorFactoryBase
{
   private static final ResourceBundle MESSAGES =
      ResourceBundle.getBundle( "com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.sql.error.messages" );

   public abstract DriverException newError( int code );

   public abstract DriverException newError( Throwable source, int errorCode, int vendorCode, Object[] msgParts );

   /**
    * The message of the code as "SQLSTATE text"; an unknown code gives state HY000.
    */
   public static String getMessage( int errorCode, int vendorCode, Object[] msgParts )
   {
      String key = Integer.toString( errorCode );
      if( !MESSAGES.containsKey( key ) )
      {
         return "HY000 Error " + errorCode + (vendorCode >= 11 && vendorCode != errorCode ? " (" + vendorCode + ')' : "");
      }
      return MessageFormat.format( MESSAGES.getString( key ), msgParts == null ? new Object[0] : msgParts );
   }

   /**
    * The error for the code with the cause and arguments; as in newError, a vendor code below 11 is
    * replaced by the error code, and the vendor code is reported negated.
    */
   public static DriverException error( Throwable source, int errorCode, int vendorCode, Object[] msgParts )
   {
      String msg = getMessage( errorCode, vendorCode, msgParts );
      int vCode = vendorCode < 11 ? errorCode : vendorCode;
      return new DriverSqlException( source, msg.substring( 0, 5 ), msg.substring( 6 ), -vCode );
   }

   public static DriverException error( int errorCode, String arg )
   {
      return error( null, errorCode, 0, new Object[] { arg } );
   }

   public static DriverException error( int errorCode )
   {
      return error( null, errorCode, 0, null );
   }
}
