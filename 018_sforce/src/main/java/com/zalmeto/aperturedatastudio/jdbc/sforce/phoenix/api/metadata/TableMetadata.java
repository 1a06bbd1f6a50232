package com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.metadata;

import java.util.Arrays;
import java.util.Comparator;

/**
 * A table of a database (schema), given by its columns.
 */
public class TableMetadata
{
   private final MetaSchema database;
   private final ColumnMetadata[] columns;

   public TableMetadata( MetaSchema database, ColumnMetadata[] columns )
   {
      this.database = database;
      this.columns = columns;
   }

   public MetaSchema getDatabase()
   {
      return database;
   }

   /**
    * The primary key columns in key order.
    */
   public ColumnMetadata[] getKeyColumns()
   {
      return Arrays.stream( columns )
         .filter( column -> column.getPrimaryKeyOrdinal() >= 0 )
         .sorted( Comparator.comparingInt( ColumnMetadata::getPrimaryKeyOrdinal ) )
         .toArray( ColumnMetadata[]::new );
   }
}
