package com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api;

/**
 * A driver error or warning with its SQL state and vendor code.
 */
public class DriverException extends RuntimeException
{
   private static final long serialVersionUID = 1L;

   private final String sqlState;
   private final int vendorCode;

   public DriverException( Throwable cause, String message, String sqlState, int vendorCode )
   {
      super( message, cause );
      this.sqlState = sqlState;
      this.vendorCode = vendorCode;
   }

   public String getSQLState()
   {
      return sqlState;
   }

   public int getErrorCode()
   {
      return vendorCode;
   }
}
