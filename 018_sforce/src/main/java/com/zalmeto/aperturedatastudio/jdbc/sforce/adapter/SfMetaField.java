package com.zalmeto.aperturedatastudio.jdbc.sforce.adapter;

/**
 * A field of an object, its type (as describeSObjects names it) and the accessor that reads its
 * values.
 */
public class SfMetaField
{
   public final String name;
   public final String typeName;
   public final SfAccessor accessor;

   public SfMetaField( String name, String typeName, SfAccessor accessor )
   {
      this.name = name;
      this.typeName = typeName;
      this.accessor = accessor;
   }
}
