/*
 * Wraps another Cell so that a query's skip and limit are applied on the client: initialize()
 * reads and discards the first skipCount rows, and next() then returns true for at most top rows.
 * Every other Cell method passes straight through to the wrapped reader. Callers must construct
 * the wrapper and then call initialize(reader) before any other method, because the source reader
 * is only stored there. The session is used only for its log builder.
 */
package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.ResultLimits;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.io.Cell;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.io.Column;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.ColumnMetadata;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.Metadata;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.SelectQuery;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.type.ValueType;

import java.util.logging.Level;

/**
 * Cell wrapper that enforces top and skip on a set of results.
 * 
 */
public class TopSkipReader implements Cell {
   
   /**
    * The maximum number of rows next() will report; Integer.MAX_VALUE stands for no limit.
    */
   private int top;
   private int skipCount;
   
   /**
    * Counts the calls to next() that returned true, and is compared against top.
    */
   private int rowsFetched;
   /**
    * Once set, it stays true, so every later next() returns false without touching the source.
    */
   private boolean exhausted;
   
   private Cell sourceReader;
   
   private ODataSession session;

   public TopSkipReader(SelectQuery query, ODataSession session) {
      this.session = session;
      // If there is no limit, then default to the max integer value.
      final ResultLimits limits = query.getLimits();
      // e.g. a query limited to 10 rows gives top 10, and one with no limit gives
      // Integer.MAX_VALUE; skipCount is 0 when there is no skip.
      top = query.hasLimit ? limits.getLimit() : Integer.MAX_VALUE;
      skipCount = query.hasSkip ? limits.getSkip() : 0;
   }
   
   public void initialize(Cell reader) {
      sourceReader = reader;
      // Skip the first few records (if skip was specified). 
      int rowsSkipped = 0;
      exhausted = false;
      // Each pass consumes one source row. If the source runs out first, the loop stops and
      // exhausted is set; e.g. with skip 3 and only 2 rows, the third call returns false, and
      // rowsSkipped is logged as 3.
      while (!exhausted && rowsSkipped < skipCount) {
         rowsSkipped++;
         exhausted = !reader.next();
      }
      LogBuilder logBuilder = session.getLogBuilder();
      if (logBuilder.isLoggable(Level.CONFIG)) {
         logBuilder.startLogMessage("Initializing top skip reader:");
         logBuilder.addLogPair("top", top);
         logBuilder.addLogPair("skip", skipCount);
         logBuilder.addLogPair("rowsSkipped", rowsSkipped);
         logBuilder.log(Level.CONFIG, "PxOData4TopSkipReader.initialize");
      }
   }

   // Methods from Cell delegated to the source reader
   @Override
   public int getFieldCount() {
      return sourceReader.getFieldCount();
   }

   @Override
   public int getCurrentRow() {
      return sourceReader.getCurrentRow();
   }

   @Override
   public int getRowCount() {
      return sourceReader.getRowCount();
   }

   /**
    * Moves the source directly, so rows reached this way are not counted against top or skipped.
    */
   @Override
   public Cell goToRow(int row) {
      return sourceReader.goToRow(row);
   }

   @Override
   public Column getColumn(int index) {
      return sourceReader.getColumn(index);
   }

   @Override
   public ColumnMetadata getColumnMetadata(int index) {
      return sourceReader.getColumnMetadata(index);
   }

   @Override
   public Metadata getMetadata() {
      return sourceReader.getMetadata();
   }

   @Override
   public Object getValue(int index) {
      return sourceReader.getValue(index);
   }

   @Override
   public Object getValueAs(int index, ValueType type) {
      return sourceReader.getValueAs(index, type);
   }
   
   @Override
   public boolean next() {
      if (exhausted) {
         // Just repeat the result when exhausted so that cumbersome checks
         // for next are not required
         return false;
      }
      // The limit is checked before the source is advanced, so the source never moves past the
      // last allowed row; e.g. with top 2, the third call returns false without calling the
      // source.
      if (rowsFetched >= top) {
         exhausted = true;
         return false;
      }
      // A source that ends before top rows have been read also makes the reader exhausted.
      if (!sourceReader.next()) {
         exhausted = true;
         return false;
      }
      rowsFetched++;
      return true;
   }

   @Override
   public void close() {
      sourceReader.close();
      LogBuilder logBuilder = session.getLogBuilder();
      if (logBuilder.isLoggable(Level.CONFIG)) {
         logBuilder.startLogMessage("Closing top skip reader:");
         logBuilder.addLogPair("top", top);
         logBuilder.addLogPair("skip", skipCount);
         logBuilder.addLogPair("rowsFetched", rowsFetched);
         logBuilder.log(Level.CONFIG, "PxOData4TopSkipReader.close");
      }
   }

   @Override
   public boolean isClosed() {
      return sourceReader.isClosed();
   }

   @Override
   public boolean isScrollable() {
      return sourceReader.isScrollable();
   }

   @Override
   public long getTotalRowCount() {
      return sourceReader.getTotalRowCount();
   }
}
