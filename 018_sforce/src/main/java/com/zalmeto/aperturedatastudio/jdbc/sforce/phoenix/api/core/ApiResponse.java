package com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.core;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * The status and body of one HTTP call; the body can be read more than once.
 */
public class ApiResponse implements ResponseSource
{
   private final int status;
   private final byte[] body;

   public ApiResponse( int status, byte[] body )
   {
      this.status = status;
      this.body = body;
   }

   public int getStatus()
   {
      return status;
   }

   @Override
   public InputStream getInputStream()
   {
      return new ByteArrayInputStream( body );
   }
}
