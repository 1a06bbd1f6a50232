package com.zalmeto.aperturedatastudio.jdbc.sforce.adapter;

import java.sql.Types;

/**
 * Values kept as their text.
 */
public class SfAccessorString extends SfAccessor
{
   public static final SfAccessorString INSTANCE = new SfAccessorString();

   private SfAccessorString()
   {
      super( Types.VARCHAR );
   }

   @Override
   protected Object convert( String text )
   {
      return text;
   }
}
