package com.zalmeto.aperturedatastudio.jdbc.sforce.adapter;

import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.metadata.MetaSchema;

/**
 * The adapter's metadata: the schema of the object types known to the connection.
 */
public class SfMetaData
{
   public final MetaSchema schema;

   public SfMetaData( MetaSchema schema )
   {
      this.schema = schema;
   }
}
