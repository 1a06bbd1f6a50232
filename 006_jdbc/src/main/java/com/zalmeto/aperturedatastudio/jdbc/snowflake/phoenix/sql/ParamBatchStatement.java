/*
 * Runs a batched data-change statement against a single target table, taking one parameter set
 * after another. executeBatchUpdate collects a key array and a new-values array for each affected
 * row. On the single-key path both come straight from the parameters; otherwise a cursor scan over
 * the source tables produces them. The rows are joined into a ResultBatch, which the batch plan
 * applies, and buildBatchResult turns per-entry row counts and the batch's errors into a
 * QueryResult. isSingleKeyBatch also sets autoKeyColumn, which addRow reads, so it must run first.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.ResultBatch;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.RowErrorInfo;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.Column;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.DbTableMeta;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.navigator.Cursor;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.navigator.Navigator;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.navigator.ParameterBatch;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.result.QueryResult;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.ColumnType;
import java.util.ArrayList;
import java.util.Arrays;

public class ParamBatchStatement extends DataChangeStatement {

   private final BatchStatementSpec batchPlan;
   private final DbTableMeta targetTable;
   /**
    * The target's unique columns; collectRows copies their values out of each scanned record to
    * form the row key.
    */
   private final Column[] keyColumns;
   private final boolean paramBatchSupported;
   /**
    * Set as a side effect of isSingleKeyBatch and null until that runs.
    */
   private ExpressionNode autoKeyColumn;

   static DataChangeStatement create(
      Session session,
      ExpressionNode[] expressions,
      StatementSpec spec,
      BaseTable table,
      BaseTable[] tables,
      int[] columnIndexes,
      ExpressionNode[] valueExprs,
      boolean[] indexes,
      Hooks.Listener listener) {
      // The batch subclass is chosen only when the spec reports it can be batched; it then casts
      // the spec to BatchStatementSpec.
      return spec.isBatchable()
         ? new ParamBatchStatement(session, expressions, spec, table, tables, columnIndexes, valueExprs, indexes,
         listener)
         : new DataChangeStatement(session, expressions, spec, table, tables, columnIndexes, valueExprs, indexes, listener);
   }

   ParamBatchStatement(Session session, ExpressionNode[] expressions, StatementSpec spec, BaseTable table,
                             BaseTable[] tables, int[] columnIndexes, ExpressionNode[] valueExprs, boolean[] indexes,
                             Hooks.Listener listener) {
      super(session, expressions, spec, table, tables, columnIndexes, valueExprs, indexes, listener);
      this.batchPlan = (BatchStatementSpec) spec;
      this.targetTable = this.batchPlan.getTargetTable();
      this.keyColumns = this.targetTable.getUniqueColumns();
      // Worked out once, from the store that the session resolves for the target table.
      this.paramBatchSupported = session.getStoreFor(this.targetTable).supportsParamBatchUpdate();
   }

   @Override
   int execute(Session session, StatementSpec spec, Navigator navigator, ParameterBatch parameterBatch) {
      return this.batchPlan.executeWith(session, navigator, parameterBatch, this.columnIndexes);
   }

   @Override
   public boolean isParamBatchSupported() {
      return this.paramBatchSupported;
   }

   // True when the statement targets one table by a simple comparison on its single identity key,
   // so each parameter set maps to exactly one row without scanning.
   private boolean isSingleKeyBatch() {
      if (this.keyColumns.length != 1) {
         return false;
      } else if (this.tables.length != 1) {
         return false;
      } else {
         MaterializedTable table = (MaterializedTable) this.tables[0];
         if (table.predicate == null) {
            return false;
         } else {
            ExpressionNode predicate = table.predicate;
            if (!predicate.isSimple) {
               return false;
            } else {
               ExpressionNode valueExpr;
               // The side whose opType is 2 becomes the key column; if the left side is not, the
               // right side is taken without checking it.
               if (predicate.leftArg().opType == 2) {
                  this.autoKeyColumn = predicate.leftArg();
                  valueExpr = predicate.rightArg();
               } else {
                  this.autoKeyColumn = predicate.rightArg();
                  valueExpr = predicate.leftArg();
               }

               if (valueExpr.opType != 8) {
                  return false;
               } else if (!this.autoKeyColumn.getColumnRef().isIdentity()) {
                  return false;
               } else {
                  // Every assigned value expression must have opType 8 or 1; any other makes the
                  // statement fall back to scanning.
                  for (int i = 0; i < this.columnIndexes.length; ++i) {
                     ExpressionNode expr = this.valueExprs[i];
                     if (expr.opType != 8 && expr.opType != 1) {
                        return false;
                     }
                  }

                  return true;
               }
            }
         }
      }
   }

   @Override
   public QueryResult executeBatchUpdate(Session session, ParameterBatch parameterBatch) {
      // Worked out once before the loop, which also guarantees autoKeyColumn is set before addRow
      // uses it.
      boolean singleKey = this.isSingleKeyBatch();
      ArrayList keys = new ArrayList();
      ArrayList rows = new ArrayList();
      // One count per parameter set, indexed in the order the batch yields them.
      int[] statuses = new int[parameterBatch.getSize()];
      Column[] batchColumns = this.batchPlan.getColumnsFor(this.columnIndexes);
      int rowIndex = 0;

      while (parameterBatch.hasNext()) {
         Object[] params = parameterBatch.nextParams();
         session.state.notifyResult(params);
         if (singleKey) {
            this.addRow(session, params, keys, rows);
            // The single-key path always counts one row per entry, without checking that the key
            // exists.
            statuses[rowIndex] = 1;
         } else {
            // The scan path counts the rows the scan actually matched, which may be 0.
            statuses[rowIndex] = this.collectRows(session, keys, rows);
         }

         ++rowIndex;
      }

      int size = keys.size();
      // The batch is built even when no rows were collected, so buildBatchResult always has one to
      // read; applyResults runs only when there are rows.
      ResultBatch batch = new ResultBatch(3, this.targetTable, batchColumns, null, null, size);
      if (size > 0) {
         for (int i = 0; i < size; ++i) {
            batch.addJoinedRow((Object[]) keys.get(i), (Object[]) rows.get(i));
         }

         this.batchPlan.applyResults(session, batch);
      }

      return buildBatchResult(statuses, batch);
   }

   private int collectRows(Session session, ArrayList<Object[]> keys, ArrayList<Object[]> rows) {
      ColumnType[] columnTypes = this.spec.getColumnTypes();
      int count = 0;
      // A fresh cursor is opened for each parameter set and released in finally, even if
      // evaluation throws.
      Cursor cursor = BaseTable.openCursor(session, this.tables);
      try {
         // currentRow restarts at 1 for each parameter set.
         session.state.currentRow = 1;

         while (cursor.next()) {
            session.resultSetManager.beforeRow();
            Object[] data = cursor.getRecord().getValues();
            Object[] rowValues = evaluateRow(session, this.expressions, this.spec, this.columnIndexes, this.valueExprs,
               columnTypes, data);
            // The key is read from the scanned record, not from the new values, so it holds the
            // row's values before the update.
            Object[] key = new Object[this.keyColumns.length];

            for (int i = 0; i < this.keyColumns.length; ++i) {
               key[i] = data[this.keyColumns[i].getColumnIndex()];
            }

            keys.add(key);
            rows.add(rowValues);
            ++session.state.currentRow;
            ++count;
         }
      } finally {
         cursor.release();
      }
      return count;
   }

   void addRow(Session session, Object[] params, ArrayList<Object[]> keys, ArrayList<Object[]> rows) {
      ColumnType[] columnTypes = this.spec.getColumnTypes();
      Object[] rowValues = this.spec.newRow(session);
      Object[] key = new Object[1];
      int keyColumn = this.batchPlan.keyColumns[0];
      // The key value comes from the last parameter. Example: params [a, b, 42] give key 42,
      // converted to the key column's type from autoKeyColumn's data type.
      Object keyValue = params[params.length - 1];
      Object converted = columnTypes[keyColumn].convert(session, keyValue, this.autoKeyColumn.dataType);
      rowValues[keyColumn] = converted;
      key[0] = converted;

      for (int i = 0; i < this.columnIndexes.length; ++i) {
         ExpressionNode valueExpr = this.valueExprs[i];
         int column = this.columnIndexes[i];
         Object value = ExpressionNode.evaluate(valueExpr, session);
         rowValues[column] = columnTypes[column].convert(session, value, valueExpr.dataType);
      }

      keys.add(key);
      rows.add(rowValues);
   }

   static QueryResult buildBatchResult(int[] statuses, ResultBatch batch) {
      QueryResult result = null;
      // A copy, so the adjustments below leave the caller's statuses untouched.
      int[] updated = Arrays.copyOf(statuses, statuses.length);
      int errorCount = batch.getErrorCount();

      for (int e = 0; e < errorCount; ++e) {
         RowErrorInfo error = batch.getError(e);
         // Batch errors number rows across the whole batch; findRowSegment maps each one back to
         // its parameter entry.
         int rowIndex = findRowSegment(statuses, error.getRowNumber());
         // code 9564 only lowers the entry's update count; any other error marks the entry as failed
         if (error.getColumn() == 9564) {
            --updated[rowIndex];
         } else {
            updated[rowIndex] = -3;
            // The exception carries the entry index, and later failures are chained after the
            // first one.
            SqlException ex = new SqlException(null, error.getMessage(), error.getSqlState(), rowIndex);
            if (result == null) {
               result = QueryResult.fromThrowable((Throwable) ex);
            } else {
               result.chain(QueryResult.fromThrowable((Throwable) ex));
            }
         }
      }

      // The chained result stays null when no error other than code 9564 occurred.
      return QueryResult.of(updated, null, result);
   }

   // Maps a flat row number to the batch entry whose row range contains it.
   static int findRowSegment(int[] counts, int rowNumber) {
      int total = 0;

      for (int i = 0; i < counts.length; ++i) {
         total += counts[i];
         if (rowNumber < total) {
            return i;
         }
      }

      throw new IndexOutOfBoundsException();
   }
}
