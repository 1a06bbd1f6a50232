package com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.metadata;

import java.util.HashMap;
import java.util.Map;

/**
 * The metadata of a connection: the adapter's own metadata object and the schemas by entry name.
 */
public class MetaMap
{
   private final Object metaData;
   private final Map<String, Entry> entries = new HashMap<>();

   public MetaMap( Object metaData )
   {
      this.metaData = metaData;
   }

   public Object getMetaData()
   {
      return metaData;
   }

   public Entry getEntry( String name )
   {
      return entries.get( name );
   }

   public void addEntry( String name, MetaSchema schema )
   {
      entries.put( name, new Entry( schema ) );
   }

   public static class Entry
   {
      private final MetaSchema schema;

      Entry( MetaSchema schema )
      {
         this.schema = schema;
      }

      public MetaSchema getSchema()
      {
         return schema;
      }
   }
}
