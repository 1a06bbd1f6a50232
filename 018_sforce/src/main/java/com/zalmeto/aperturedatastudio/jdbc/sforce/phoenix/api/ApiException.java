package com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api;

import java.io.IOException;

/**
 * A failed web service call: transport failure, SOAP fault or unexpected HTTP status.
 */
public class ApiException extends IOException
{
   private static final long serialVersionUID = 1L;

   public ApiException( String message, Throwable cause )
   {
      super( message, cause );
   }
}
