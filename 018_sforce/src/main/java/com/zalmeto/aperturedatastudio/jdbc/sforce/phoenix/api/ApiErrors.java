package com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.sql.error.ErrorFactoryBase;

/**
 * Errors raised by the API layer, by code.
 */
public class ApiErrors
{
   public static DriverException error( int code )
   {
      return ErrorFactoryBase.error( code );
   }
}
