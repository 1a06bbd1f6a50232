package com.zalmeto.aperturedatastudio.jdbc.sforce.adapter;

/**
 * Values kept as their text.
 */
public class SfAccessorString extends SfAccessor
{
   public static final SfAccessorString INSTANCE = new SfAccessorString();

   @Override
   protected Object convert( String text )
   {
      return text;
   }
}
