package com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.metadata;

import java.util.Map;
import java.util.TreeMap;

/**
 * A named schema of meta objects, looked up by name without regard to case.
 */
public class MetaSchema
{
   private final String name;
   private final Map<String, Object> objects = new TreeMap<>( String.CASE_INSENSITIVE_ORDER );

   public MetaSchema( String name )
   {
      this.name = name;
   }

   public String getName()
   {
      return name;
   }

   /**
    * The object of that name, or null if it is unknown (or name is null).
    */
   public Object getMetaObject( String objectName )
   {
      return objectName == null ? null : objects.get( objectName );
   }

   public void addMetaObject( String objectName, Object metaObject )
   {
      objects.put( objectName, metaObject );
   }
}
