package com.zalmeto.aperturedatastudio.jdbc.sforce.adapter;

import java.util.Map;
import java.util.TreeMap;

/**
 * The fields of an object type, looked up by name without regard to case.
 */
public class SfMetaObject
{
   private final Map<String, SfMetaField> fields = new TreeMap<>( String.CASE_INSENSITIVE_ORDER );

   public SfMetaField getField( String fieldName )
   {
      return fields.get( fieldName );
   }

   public void addField( SfMetaField field )
   {
      fields.put( field.name, field );
   }
}
