package com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.sql.error.ErrorFactoryBase;

/**
 * Builds an error from its code and message arguments, without a cause.
 */
public class ErrorBuilder
{
   public static DriverException build( int code, Object[] args )
   {
      return ErrorFactoryBase.error( null, code, 0, args );
   }
}
