package com.zalmeto.aperturedatastudio.jdbc.sforce.adapter;

/**
 * A field of an object and the accessor that reads its values.
 */
public class SfMetaField
{
   public final String name;
   public final SfAccessor accessor;

   public SfMetaField( String name, SfAccessor accessor )
   {
      this.name = name;
      this.accessor = accessor;
   }
}
