package com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.io.AdapterContext;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.metadata.MetaMap;

/**
 * What a message needs from its connection: the meta map read by the parsers, and the adapter
 * context that counts the calls (null counts nothing).
 */
public class ConnectionConfig
{
   private final MetaMap metaMap;
   private final AdapterContext adapterContext;

   public ConnectionConfig( MetaMap metaMap, AdapterContext adapterContext )
   {
      this.metaMap = metaMap;
      this.adapterContext = adapterContext;
   }

   public MetaMap getMetaMap()
   {
      return metaMap;
   }

   public AdapterContext getAdapterContext()
   {
      return adapterContext;
   }
}
