package com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.metadata;

/**
 * A column of a table: its position in the input rows and its position in the primary key
 * (negative when it is not part of it).
 */
public class ColumnMetadata
{
   private final int fieldIndex;
   private final int primaryKeyOrdinal;

   public ColumnMetadata( int fieldIndex, int primaryKeyOrdinal )
   {
      this.fieldIndex = fieldIndex;
      this.primaryKeyOrdinal = primaryKeyOrdinal;
   }

   public int getFieldIndex()
   {
      return fieldIndex;
   }

   public int getPrimaryKeyOrdinal()
   {
      return primaryKeyOrdinal;
   }
}
