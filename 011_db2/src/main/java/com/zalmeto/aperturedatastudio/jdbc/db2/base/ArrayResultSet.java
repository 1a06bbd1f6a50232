package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * This class is used to hold an array of BaseData output parameters
 * as a minimal result cursor.
 */
public class ArrayResultSet extends com.zalmeto.aperturedatastudio.jdbc.db2.base.ResultCursor {
   private static String footprint =
      "$Revision$";
   
   /**
    * Array of BaseData output parameters
    */
   private Object [] data;
   
   /**
    * the start index of the output parameters
    */
   private int StartIndex;

   /**
    * Constructor for the ArrayResultSet, which takes its values
    * from the values array. It provides the minimum functionality
    * of a ResultCursor.
    *
    * @param v the values array
    * @param startIndex the start index (zero-based)
    * @param clientHandle the client handle
    */
   public ArrayResultSet (Object [] v, int startIndex, ClientContext clientHandle) {
      // The caller's array is kept, not copied, so later changes to its elements show through this
      // cursor.
      data = v;
      StartIndex = startIndex;
      currentRow = 0;
      // The row count is the array length, e.g. three output parameters give rowCount 3.
      rowCount = data.length;
      client = clientHandle;
   }

   /**
    * returns the number of columns in this ResultSet.
    */
   @Override
   public int getColumnCount() { return 1; }
   
   /**
    * Returns the BaseData object of the current row; the given
    * indices are not used.
    *
    * @param rowNumber The 1-based index of a row.
    * @param columnNumber The 1-based index of a column.
    * @return the BaseData object of the current row.
    * @exception SQLException A comms failure occurred.
    */
   @Override
   public BaseData getData (int rowNumber, int columnNumber)
      throws SQLException {
      // currentRow is used as a 1-based position, so 2 reads data[1]. It must be at least 1
      // here, and each element must be a BaseData or the cast throws.
      return (BaseData) data [currentRow -1];
   }

   /**
    * returns JDBC's TYPE_SCROLL_INSENSITIVE.
    */
   @Override
   public int getCursorType() { return ResultSet.TYPE_SCROLL_INSENSITIVE; }

   /**
    * JDBC's concurrency
    */
   @Override
   public int getConcurrency() { return ResultSet.CONCUR_READ_ONLY; }
}
