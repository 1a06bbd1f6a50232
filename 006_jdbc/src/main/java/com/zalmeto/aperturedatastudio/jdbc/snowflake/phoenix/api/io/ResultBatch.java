/*
 * Holds the rows produced for one operation in a fixed-size array, together with its metadata,
 * selected columns, optional key column and any per-row errors. Rows are written in order at an
 * internal cursor by the add methods, so a batch holds at most the rowCount given to its
 * constructor. split cuts a large batch into numbered smaller batches that share the original row
 * arrays.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.Column;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.DbTableMeta;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.RowDescriptor;

import java.util.ArrayList;

public class ResultBatch {
   static String footprint = "$Revision$";

   /**
    * Operation kinds stored in operationType; this class only stores the value and never branches
    * on it.
    */
   public static final int KIND_QUERY = 1;
   public static final int KIND_UPDATE = 2;
   public static final int KIND_INSERT = 3;
   public static final int KIND_DELETE = 4;
   public static final int KIND_CALL = 5;
   public final int operationType;
   public final DbTableMeta metadata;
   public final Column[] columns;
   public final RowDescriptor rowDescriptor;
   public final Column keyColumn;
   public final Object[][] rows;
   /**
    * Filled only by addJoinedRow; the other add methods leave the matching slot null.
    */
   public final Object[][] keyRows;
   public final int[] columnIndexes;
   public final Column[] resultColumns;
   /**
    * Created on the first addError, so a batch with no errors keeps this null.
    */
   private ArrayList<RowErrorInfo> errors;
   /**
    * Next free slot in rows and keyRows; each add method uses it and then advances it by one, and
    * writing past rowCount throws ArrayIndexOutOfBoundsException.
    */
   private int rowCursor;
   private int batchIndex;

   public ResultBatch(int operationType, DbTableMeta metadata, Column[] columns, RowDescriptor rowDescriptor, Column keyColumn, int rowCount) {
      this.operationType = operationType;
      this.metadata = metadata;
      this.columns = columns;
      this.rowDescriptor = rowDescriptor;
      this.keyColumn = keyColumn;
      this.rows = new Object[rowCount][];
      this.keyRows = new Object[rowCount][];
      // The unique columns and their cached getColumnIndex values come from metadata, so metadata
      // must not be null.
      this.resultColumns = metadata.getUniqueColumns();
      this.columnIndexes = new int[this.resultColumns.length];

      for(int i = 0; i < this.columnIndexes.length; ++i) {
         this.columnIndexes[i] = this.resultColumns[i].getColumnIndex();
      }

   }

   /**
    * rowCount must be positive, because zero makes the division throw. Example: 25 rows with
    * rowCount 10 give three batches of 10, 10 and 5 rows, with batch indexes 0, 1 and 2; an empty
    * batch gives an empty array.
    */
   public ResultBatch[] split(int rowCount) {
      int count = this.rows.length;
      int parts = count / rowCount;
      if (count % rowCount > 0) {
         ++parts;
      }

      ResultBatch[] batches = new ResultBatch[parts];
      if (parts == 1) {
         batches[0] = this;
      }

      int remaining = count;
      int offset = 0;

      for(int b = 0; b < parts; ++b) {
         int size = remaining > rowCount ? rowCount : remaining;
         ResultBatch newBatch = new ResultBatch(this.operationType, this.metadata, this.columns, this.rowDescriptor, this.keyColumn, size);
         newBatch.setBatchIndex(b);

         for(int i = 0; i < size; ++i) {
            // Row arrays are shared, not copied, so changing a row in a part also changes it in
            // the original batch.
            newBatch.rows[i] = this.rows[offset + i];
         }

         batches[b] = newBatch;
         remaining -= size;
         offset += size;
      }

      return batches;
   }

   public void setBatchIndex(int batchIndex) {
      this.batchIndex = batchIndex;
   }

   public int getBatchIndex() {
      return this.batchIndex;
   }

   public void addError(RowErrorInfo err) {
      if (this.errors == null) {
         this.errors = new ArrayList();
      }

      this.errors.add(err);
   }

   public int getErrorCount() {
      return this.errors == null ? 0 : this.errors.size();
   }

   /**
    * Call this only after getErrorCount shows more than i errors; with none recorded, the list is
    * null.
    */
   public RowErrorInfo getError(int i) {
      return this.errors.get(i);
   }

   /**
    * Projects a database row onto this batch's columns: with column indexes 3 and 0, the stored
    * row is dbRow[3] followed by dbRow[0].
    */
   public void addSelectedRow(Object[] dbRow) {
      int columnCount = this.columns.length;
      Object[] row = new Object[columnCount];

      for(int i = 0; i < columnCount; ++i) {
         row[i] = dbRow[this.columns[i].getColumnIndex()];
      }

      this.rows[this.rowCursor++] = row;
   }

   /**
    * Builds a row wider than columns: the selected values come first, then one key value per
    * unique column, read from additionalData at that column's getIndex rather than getColumnIndex.
    * With 2 columns and 1 unique column, the row has 3 slots and row[2] equals keyRow[0].
    */
   public void addJoinedRow(Object[] additionalData, Object[] dbRow) {
      Object[] row = new Object[this.columns.length + this.resultColumns.length];
      Object[] keyRow = new Object[this.resultColumns.length];

      for(int i = 0; i < this.resultColumns.length; ++i) {
         keyRow[i] = additionalData[this.resultColumns[i].getIndex()];
         row[this.columns.length + i] = keyRow[i];
      }

      for(int i = 0; i < this.columns.length; ++i) {
         row[i] = dbRow[this.columns[i].getColumnIndex()];
      }

      // The key row is stored at the same cursor position before the cursor advances, which keeps
      // rows and keyRows aligned.
      this.keyRows[this.rowCursor] = keyRow;
      this.rows[this.rowCursor++] = row;
   }

   /**
    * Stores the caller's array as it is, without copying; addRow does the same.
    */
   public void appendRow(Object[] row) {
      this.rows[this.rowCursor++] = row;
   }

   public void addRow(Object[] row) {
      this.rows[this.rowCursor++] = row;
   }
}
