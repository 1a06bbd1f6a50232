package com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.io.AdapterContext;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.metadata.MetaMap;

/**
 * The context handed to the messages that use request(...).
 */
public class ApiContext extends ConnectionConfig
{
   public ApiContext( MetaMap metaMap, AdapterContext adapterContext )
   {
      super( metaMap, adapterContext );
   }
}
