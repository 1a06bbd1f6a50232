/*
 * Defines the abstract shape of an operation that streams rows for one adapter: subclasses supply
 * open, process for incoming ResultBatch objects, fill with a count and a list for RowErrorInfo
 * entries, and getCount. The nested OperationSettings bundles the fixed inputs of an operation
 * and, in mode 3, derives the key position from the columns.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.Column;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.DbTableMeta;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.RowDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.SqlException;

import java.util.ArrayList;

public abstract class DataStreamOperation {
   static String footprint = "$Revision$";

   public static final int NONE = -1;
   protected final AbstractPhoenixAdapter handle;
   public final DataStreamOperation.OperationSettings settings;
   /**
    * Never set in this class; it stays false unless a subclass sets it, and isStarted reports it.
    */
   protected boolean started;

   protected DataStreamOperation(AbstractPhoenixAdapter handle, DataStreamOperation.OperationSettings settings) {
      this.handle = handle;
      this.settings = settings;
   }

   public abstract void open() throws SqlException;

   public abstract void process(ResultBatch batch) throws SqlException;

   public abstract int fill(int count, ArrayList<RowErrorInfo> errors) throws SqlException;

   public abstract int getCount();

   /**
    * The base versions of getIdentifier and getValues return null; subclasses override them to
    * supply data.
    */
   public String getIdentifier() {
      return null;
   }

   public boolean isStarted() {
      return this.started;
   }

   public Object[] getValues() {
      return null;
   }

   public static class OperationSettings {
      public final DbTableMeta table;
      public final Column[] columns;
      public final RowDescriptor rowDescriptor;
      public final int mode;
      public final int fetchSize;
      public final boolean sorted;
      public final int limit;
      public final Column keyColumn;
      /**
       * Position in columns of the key, or -1 (the same value as NONE) when mode is not 3 or no
       * column qualifies.
       */
      public final int keyIndex;
      /**
       * The only mutable setting; every other field is final.
       */
      private boolean flagged;

      public OperationSettings(DbTableMeta table, Column[] columns, RowDescriptor rowDescriptor, Column keyColumn, int mode, int fetchSize, boolean sorted, int limit) {
         this.table = table;
         this.columns = columns;
         this.rowDescriptor = rowDescriptor;
         this.keyColumn = keyColumn;
         this.mode = mode;
         this.fetchSize = fetchSize;
         this.sorted = sorted;
         this.limit = limit;
         // In mode 3 the first column with a non-negative index is taken as the key position
         int keyIndex = -1;
         // Example: column indexes -1, 4 and 2 give keyIndex 1, which is the array position, not
         // the column's own index 4.
         if (mode == 3) {
            for(int i = 0; i < columns.length; ++i) {
               if (columns[i].getIndex() >= 0) {
                  keyIndex = i;
                  break;
               }
            }
         }

         this.keyIndex = keyIndex;
      }

      public boolean isFlagged() {
         return this.flagged;
      }

      public void setFlagged(boolean flagged) {
         this.flagged = flagged;
      }
   }
}
