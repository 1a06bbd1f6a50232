package com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.io;

import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.DriverException;

/**
 * The outcome of one row of a bulk job: the id the server gave it, or the error.
 */
public class RowResult
{
   public final String id;
   public final DriverException error;

   public RowResult( String id, DriverException error )
   {
      this.id = id;
      this.error = error;
   }
}
