/*
 * Table definition that reports no native name and takes its native metadata from the owner of the
 * DatabaseInfo it was built with.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.TableDefinition;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.AbstractNativeMetaData;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.DatabaseInfo;

class MongoDBTableDefinition extends TableDefinition {
   private static String footprint = "$Revision$";


   private DatabaseInfo metaTable;

   MongoDBTableDefinition(final DatabaseInfo meta) {
      metaTable = meta;
   }

   @Override
   public String getNativeName() {
      return null;
   }

   @Override
   public AbstractNativeMetaData getMetaNative() {
      // Looked up on every call, so it follows whatever the owner currently returns.
      return metaTable.getOwner().getNativeMetaData();
   }


}
