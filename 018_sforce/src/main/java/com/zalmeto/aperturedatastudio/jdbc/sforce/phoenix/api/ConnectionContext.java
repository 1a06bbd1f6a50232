package com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.io.AdapterContext;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.metadata.MetaMap;

/**
 * The context of one connection, handed to the messages that use invoke(...) as well as to those
 * that take an ApiContext.
 */
public class ConnectionContext extends ApiContext
{
   public ConnectionContext( MetaMap metaMap, AdapterContext adapterContext )
   {
      super( metaMap, adapterContext );
   }
}
