package com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api;

import java.io.IOException;

/**
 * Turns lower level failures into ApiException.
 */
public class ExceptionFactory
{
   public static ApiException ioException( IOException ex )
   {
      return new ApiException( ex.getMessage(), ex );
   }
}
