package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.navigator;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.ColumnLayout;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.ConnectionState;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.QueryPlan;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Session;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.error.SqlErrors;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.ColumnType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.typesUtil.BinaryValueHandler;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.typesUtil.BooleanValueHandler;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.typesUtil.DateValueHandler;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.typesUtil.DecimalValueHandler;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.typesUtil.DoubleValueHandler;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.typesUtil.IntegerValueHandler;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.typesUtil.StringValueHandler;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.typesUtil.TextValueHandler;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.typesUtil.TimeValueHandler;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.typesUtil.ValueHandler;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.util.TempFileFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Stack;

/**
 * Sorting row buffer that spills sorted runs to a temporary file when the in-memory limits are exceeded.
 */
public class ExternalSortOperator extends RowBuffer {
  /** Number of rows held by each in-memory block. */
  private static final int initialBlockSize = 2;
  /** Marker written before each row in the spill file. */
  private static final int RECORD_BYTE = 255;
  /** Marker written at the end of the data in the spill file. */
  private static final int END_BYTE = 0;

  private final int columnCount;
  private final Object[][] primaryBuffer;
  private final Object[][] secondaryBuffer;
  private final ValueHandler[] valueHandlers;
  private final int offset;
  /** Row limit of the query. */
  private final int limit;
  /**
   * The maximum number of rows the query can return.
   * Based on {@link #limit} and offset for the query, capped at {@link Integer#MAX_VALUE}.
   */
  private final int maxRows;
  /** Temporary file holding the spilled sorted rows, or null if nothing was spilled. */
  private File spillFile;
  private Object[][] buffer;
  private int bufferCount;
  private int readIndex;
  private Stack<Object[][]> bufferStack;
  private Object[] currentRow;
  private BufferedInputStream spillInput;
  private Object[] pendingRow;
  /** Indicates that no data was stored or no data left to read from spill file. */
  private boolean noSpillData;
  private long maxSpillBytes;
  private long bufferedBytes;
  private int maxBufferRows;
  private int rowsInBuffer;
  private int rowsReturned;
  private boolean duplicateSkipped;
  /** Indicates column is sorted descending. */
  private boolean[] descending;
  /** Indicates column null values are sorted first. */
  private boolean[] nullsFirst;
  private int[] columnIndexes;
  private int sortKeyCount;
  private boolean distinct;
  private int spilledRows;
  /**
   * Whether the first call to next skips the offset rows.
   */
  public boolean applyOffset;

  public ExternalSortOperator(Session session, QueryPlan plan, int[] bounds) {
    super(session, plan);

    applyOffset = true;
    distinct = plan.distinct || plan.distinctAll;
    offset = bounds[0];
    limit = bounds[1];
    // Adding in long avoids int overflow: limit 100 and offset 20 give 120, while limit
    // Integer.MAX_VALUE and offset 5 are capped at Integer.MAX_VALUE.
    maxRows = (int) Math.min((long) limit + (long) offset, Integer.MAX_VALUE);
    sortKeyCount = plan.layout.getKeyCount();
    if (0 == sortKeyCount) {
      ColumnLayout layout = null;
      if (((ConnectionState) session.state.current).lastPlan != null) {
        layout = ((ConnectionState) session.state.current).lastPlan.layout;
      }

      // Keys from the previous plan's layout come first, then every remaining column is added
      // ascending, so the whole row acts as the key. For example, layout [2] with 4 total columns
      // gives keys [2, 0, 1, 3]. Appended keys default to ascending with nullsFirst false.
      if (!session.isFlagged() && layout != null && layout.columnCount > 0) {
        int totalColumns = plan.totalColumns;
        int columnCount = layout.columnCount;
        columnIndexes = new int[totalColumns + columnCount];
        descending = new boolean[totalColumns + columnCount];
        nullsFirst = new boolean[totalColumns + columnCount];

        boolean[] seen = new boolean[totalColumns];

        for (int i = 0; i < columnCount; i++) {
          // Layout indexes at or beyond totalColumns are still copied as keys but cannot be marked
          // in seen.
          if (layout.columnIndexes[i] < totalColumns) {
            //Mark the ones already available in the layout
            seen[layout.columnIndexes[i]] = true;
          }
          columnIndexes[i] = layout.columnIndexes[i];
          descending[i] = layout.descending[i];
          nullsFirst[i] = layout.nullsFirst[i];
        }

        for (int i = 0; i < totalColumns; i++) {
          if (!seen[i]) {
            //If not available in the layout then sorting on it in this operator
            columnIndexes[columnCount++] = i;
          }
        }
        sortKeyCount = columnCount;
      } else {
        // build comparator based on all columns
        sortKeyCount = plan.totalColumns;
        columnIndexes = new int[sortKeyCount];

        for (int i = 0; i < sortKeyCount; i++) {
          columnIndexes[i] = i;
        }
        descending = new boolean[sortKeyCount];
        // Both arrays are the same all-false array, so every column is ascending with nullsFirst
        // false. A write to one would change the other.
        nullsFirst = descending;
      }
    } else {
      // These arrays are shared with the plan layout, not copied.
      descending = plan.layout.descending;
      nullsFirst = plan.layout.nullsFirst;
      columnIndexes = plan.layout.columnIndexes;
    }

    primaryBuffer = new Object[initialBlockSize][];
    secondaryBuffer = new Object[initialBlockSize][];
    buffer = primaryBuffer;
    columnCount = plan.columns.length;
    valueHandlers = new ValueHandler[columnCount];
    // Handlers are indexed by column, not key position, and serve both for comparison and for
    // spill encoding.
    for (int i = 0; i < columnCount; ++i) {
      ColumnType columnType = plan.columns[i].getType();
      if (columnType != null) {
        switch (columnType.typeCode) {
          case 16:
            valueHandlers[i] = new BooleanValueHandler();
            break;
          case 91:
          case 93:
            valueHandlers[i] = new DateValueHandler();
            break;
          case 92:
            valueHandlers[i] = new TimeValueHandler();
            break;
          case -4:
          case 14:
          case 61:
            valueHandlers[i] = new BinaryValueHandler();
            break;
          case -1:
          case 1:
          case 12:
            valueHandlers[i] = new StringValueHandler(columnType);
            break;
          case -6:
          case 4:
          case 5:
            valueHandlers[i] = new IntegerValueHandler();
            break;
          case 2:
          case 3:
            valueHandlers[i] = new DecimalValueHandler();
            break;
          case 6:
          case 7:
          case 8:
            valueHandlers[i] = new DoubleValueHandler();
            break;
          case 25:
            valueHandlers[i] = new TextValueHandler();
            break;
          default:
            throw PhoenixErrorFactory.createErrorWithArgs(9615, new Object[]{columnType.typeCode});
        }
      } else {
        // string encoding will handle any column type if conversions have been done correctly
        valueHandlers[i] = new StringValueHandler(ColumnType.UNTYPED);
      }
    }
    maxSpillBytes = session.getResultLimit();
    // A result limit of 0 means no byte limit.
    if (0 == maxSpillBytes || plan.unlimited) {
      maxSpillBytes = Integer.MAX_VALUE;
    }

    maxBufferRows = plan.unlimited ? Integer.MAX_VALUE : session.getTempLimit();
    noSpillData = true;
    // -1 means reading hasn't started; the first next() collapses blocks and opens the spill file.
    readIndex = -1;
  }

  /**
   * Shares the source's collapsed buffer and spill file so the source can reuse its own blocks for
   * new rows. The sort key arrays and distinct flag are not copied.
   */
  private ExternalSortOperator(Session session, ExternalSortOperator source) {
    super(session, source.plan);
    spillFile = source.spillFile;
    noSpillData = null == spillFile;
    buffer = source.buffer;
    bufferCount = source.bufferCount;
    columnCount = source.columnCount;
    limit = source.limit;
    maxRows = source.maxRows;
    offset = source.offset;
    primaryBuffer = null;
    secondaryBuffer = null;
    valueHandlers = source.valueHandlers;
  }

  @Override
  public void insertRow(Object[] row) {
    // Blocks hold two rows with the smaller at index 0, so every full block is already a sorted
    // run.
    duplicateSkipped = false;
    //Rotate to the other block when the active one is full.
    if (initialBlockSize == bufferCount) {
      rotateBuffers();
    }

    // The row is recorded in seenRows even when it is later dropped as a duplicate.
    if (null != seenRows) {
      // add row prior to checking size against limit
      seenRows.put(row, row);
    }

    //If the buffer is empty just add it
    if (0 == bufferCount) {
      buffer[bufferCount++] = row;
    } else {
      //Compare with the current smallest value.
      int cmp = compareKeys(row, buffer[0], 0);
      if (0 > cmp) {
        //When the new value is smaller move the current one to index 1 and put the new one at index 0,
        // keeping the smallest value as the first value
        buffer[1] = buffer[0];
        buffer[0] = row;
      } else {
        // Only duplicates within this block are dropped here; duplicates across blocks are dropped
        // when runs merge.
        if (0 == cmp && distinct) {
          duplicateSkipped = true;
          return;
        }
        //In other cases the current smallest value is staying index 0
        buffer[1] = row;
      }

      //Increment the buffer count
      bufferCount++;

      //Disregard rows that are outside the maximum row count
      if (maxRows < bufferCount) {
        // This is reached only when maxRows is 0 or 1. With maxRows 1, only the smaller row
        // survives.
        rowsInBuffer = bufferCount = maxRows;
        buffer[bufferCount] = null;
      }
    }
  }

  @Override
  public void appendRow(Object[] row) {
    insertRow(row);
    // Skipped duplicates add neither bytes nor rows toward the spill limits.
    if (!duplicateSkipped) {
      currentRow = row;
      int rowSize = sizeOfCurrentRow();
      bufferedBytes += rowSize;
      rowsInBuffer++;
      if (rowsInBuffer >= maxBufferRows || bufferedBytes > maxSpillBytes) {
        spillToFile();
      }
    }
    // Rows visible after the offset, clamped to 0..limit. For example, 25 rows with offset 20 and
    // limit 3 give 3, and offset 30 gives 0.
    this.size = this.rowsInBuffer + spilledRows - offset;
    if (size < 0) {
      size = 0;
    } else if (size > limit) {
      size = limit;
    }
  }

  @Override
  public boolean isOrdered() {
    return true;
  }

  @Override
  public int sizeOfCurrentRow() {
    return measureRow(currentRow);
  }

  @Override
  public void exceptWith(Session session, RowBuffer otherRows) {
    ExternalSortOperator left = null;
    if (null == spillFile) {
      // All rows must form one sorted run, in memory or in the spill file, before the copy is
      // taken. Both sides must be sorted by the same keys for the merge below.
      collapseBuffers();
    } else {
      spillToFile();
    }

    left = new ExternalSortOperator(session, this);
    // This operator is emptied so the result can be appended while the copy holds the old rows.
    spillFile = null;
    spilledRows = 0;
    noSpillData = true;
    spillInput = null;
    buffer = primaryBuffer;
    bufferCount = 0;
    bufferedBytes = 0;
    rowsInBuffer = 0;
    Object[] leftRow = null;
    Object[] rightRow = null;
    boolean hasMoreLeft = left.next();
    boolean hasMoreRight = otherRows.next();

    if (hasMoreRight) {
      while (hasMoreLeft) {
        leftRow = left.getCurrentRow();
        int cmp = compareKeys(leftRow, otherRows.getCurrentRow(), 0);
        if (0 == cmp) {
          // move both cursors
          hasMoreLeft = left.next();
          hasMoreRight = otherRows.next();
          // Once the right side is exhausted, every remaining left row is kept by the loop below.
          if (!hasMoreRight) {
            // no more rows to compare to
            break;
          }
        } else if (0 > cmp) {
          // keep from left cursor, move left cursor
          appendRow(leftRow);
          hasMoreLeft = left.next();
        } else if (0 < cmp) {
          hasMoreRight = otherRows.next();
          // skip the right row, move right cursor
          if (!hasMoreRight) {
            break;
          }
        }
      }
    }
    // keep any leftover rows from left cursor
    while (hasMoreLeft) {
      appendRow(left.getCurrentRow());
      hasMoreLeft = left.next();
    }
    left.release();
  }

  @Override
  public void except(Session session, RowBuffer otherRows) {
    exceptWith(session, otherRows);
  }

  @Override
  public Object[] getCurrentRow() {
    return currentRow;
  }

  @Override
  int prepareSize() {
    if (null == spillFile) {
      collapseBuffers();
    } else {
      spillToFile();
    }
    return size;
  }

  @Override
  public boolean hasNext() {
    // Before the first read, readIndex -1 counts as position 0.
    return null != pendingRow || !noSpillData || (-1 == readIndex ? 0 : readIndex) < bufferCount;
  }

  @Override
  public void intersectWith(Session session, RowBuffer otherRows) {
    ExternalSortOperator left = null;

    if (null == spillFile) {
      collapseBuffers();
    } else {
      spillToFile();
    }

    // make a copy of our sorted rows in an operator we call "left"
    // our rows will be added back into this operator as we iterate over left
    left = new ExternalSortOperator(session, this);
    spillFile = null;
    spilledRows = 0;
    noSpillData = true;
    spillInput = null;

    buffer = primaryBuffer;
    bufferCount = 0;
    bufferedBytes = 0;
    rowsInBuffer = 0;

    Object[] leftRow = null;
    Object[] rightRow = null;
    // The non-short-circuit & advances both cursors even when one is exhausted.
    boolean hasMore = left.next() & otherRows.next();
    while (hasMore) {
      leftRow = left.getCurrentRow();

      int cmp = compareKeys(leftRow, otherRows.getCurrentRow(), 0);
      if (0 == cmp) {
        appendRow(leftRow); // keep rows present on both sides
        hasMore = left.next() & otherRows.next();
      } else if (0 > cmp) {
        hasMore = left.next();
      } else if (0 < cmp) {
        hasMore = otherRows.next();
      }
    }
    left.release();
  }

  @Override
  public void intersect(Session session, RowBuffer otherRows) {
    intersectWith(session, otherRows);
  }

  @Override
  public boolean next() {
    // rowsReturned includes the offset rows skipped by the first call. With offset 20 and limit 5,
    // this stops after 25.
    if (rowsReturned == maxRows) {
      // Stop as soon as we've produced the max requested rows.
      return false;
    }

    if (-1 == readIndex) {
      readIndex = 0;
      collapseBuffers();

      if (null != spillFile) {
        // With distinct, rows still in memory are first merged into the spill file, because
        // duplicates are dropped only in that merge and not in the buffer/file merge below.
        if (distinct) {
          spillToFile();
        }

        try {
          spillInput = new BufferedInputStream(new FileInputStream(spillFile));
        } catch (IOException e1) {
          throw SqlErrors.createError(466, e1);
        }
      }

      // The recursive calls see readIndex 0, so they don't re-enter this setup. Skipped rows count
      // toward rowsReturned, so maxRows (limit plus offset) bounds the total.
      if (applyOffset) {
        //Skip the offset rows
        for (int i = 0; i < offset; i++) {
          if (!next()) {
            return false; // handle OFFSET >= # of rows
          }
        }
      }
    }

    currentRow = null;

    // read the next spilled row if none is pending
    if (null == pendingRow && !noSpillData) {
      pendingRow = readRow(spillInput);
    }

    // Merges the in-memory run with the spill stream, taking the smaller row; ties take the buffer
    // row first.
    Object[] bufferRow = readIndex >= bufferCount ? null : buffer[readIndex];
    if (null != bufferRow && null != pendingRow) {
      int cmp = compareKeys(bufferRow, pendingRow, 0);
      if (0 < cmp) {
        currentRow = pendingRow;
        pendingRow = readRow(spillInput);
      } else {
        currentRow = bufferRow;
        readIndex++;
      }
    } else if (null != bufferRow) {
      currentRow = bufferRow;
      readIndex++;
    } else if (null != pendingRow) {
      currentRow = pendingRow;
      pendingRow = readRow(spillInput);
    }

    // Incremented even when nothing is left and currentRow is null.
    rowsReturned++;
    rowPosition++;
    return null != currentRow;
  }

  @Override
  public void release() {
    buffer = emptyRows;
    bufferCount = 0;
    if (null != bufferStack) {
      bufferStack.clear();
    }

    if (null != spillInput) {
      try {
        spillInput.close();
      } catch (Exception e1) { /* ignore */ }
    }

    if (null != spillFile) {
      spillFile.delete();
      spillFile = null;
      noSpillData = true;
    }

    reset();
  }

  @Override
  public void reset() {
    super.reset();
    rowsReturned = 0;
    readIndex = -1;
    rowPosition = -1;
    currentRow = null;
    // Reading restarts from the spill file, which the next call to next() reopens.
    if (null != spillFile) {
      if (null != spillInput) {
        try {
          spillInput.close();
        } catch (IOException e1) { /* ignore */ }
      }
      spillInput = null;
      noSpillData = false;
    }
  }

  @Override
  public int compare(Object left, Object right) {
    Object[] leftRow = (Object[]) left;
    Object[] rightRow = (Object[]) right;
    int cmp = 0;

    // Compares raw column positions, not sort keys: nulls sort after non-nulls and the descending
    // flags are not applied.
    int start;
    int end;

    if (ranged) {
      start = startColumn;
      end = startColumn + rangeColumnCount;
    } else {
      start = 0;
      end = startColumn;
    }

    // compare values in key columns, unless null.
    for (int columnIndex = start; columnIndex < end && 0 == cmp; ++columnIndex) {
      Object leftValue = leftRow[columnIndex];
      Object rightValue = rightRow[columnIndex];
      if (null == leftValue) {
        cmp = null == rightValue ? 0 : 1;
      } else if (null == rightValue) {
        cmp = -1;
      } else {
        cmp = valueHandlers[columnIndex].compare(leftValue, rightValue);
      }
    }

    return cmp;
  }

  @Override
  public void initialize(Session session) {
  }

  @Override
  public void prepareForRead(Session session) {
    if (null == spillFile) {
      collapseBuffers();
    } else {
      spillToFile();
    }
  }

  @Override
  public void initMetadata(Session session, ColumnLayout layout) {
  }

  @Override
  public void onRangeChanged(int fromRow, int toRow) {
  }

  @Override
  public void addAllRows(Session session, RowBuffer source) {
    while (source.next()) {
      appendRow(source.getCurrentRow());
    }
  }

  @Override
  public void addAllKeepingDuplicates(Session session, RowBuffer source) {
    //Reverse the distinct marker to force all rows to be kept
    boolean prevDistinct = distinct;
    distinct = false;

    try {
      while (source.next()) {
        appendRow(source.getCurrentRow());
      }
    } finally {
      if (distinct != prevDistinct) {
        //Collapse the buffers when distinct was switched off
        collapseBuffers();
      }
      // Distinct is restored even if reading the source fails.
      distinct = prevDistinct;
    }
  }

  private void rotateBuffers() {
    if (buffer == primaryBuffer) {
      //Primary is full
      if (null == bufferStack) {
        bufferStack = new Stack<>();
      }
      bufferStack.push(primaryBuffer);
      buffer = secondaryBuffer;
      bufferCount = 0;
    } else {
      //Secondary is full
      Object[][] buffer1 = secondaryBuffer;
      int enqueuedRows = initialBlockSize;

      // A full secondary block is merged with the runs on the stack while the stack top is no more
      // than 1.5 times its length, so run lengths grow geometrically and each row is merged a
      // logarithmic number of times. For example, with stack [2] and a full secondary of 2, 3 >= 2
      // merges to a run of 4. The stack is never empty here because the primary block is pushed
      // before the secondary is filled.
      while (buffer1.length * 1.5 >= bufferStack.peek().length) {
        Object[][] buffer0 = bufferStack.pop();
        int size0 = buffer0.length;
        if (distinct) {
          //Exclude trailing empty slots
          while (null == buffer0[size0 - 1]) {
            --size0;
          }
        }

        int newSize = size0 + enqueuedRows;
        if (maxRows < newSize) {
          //Never merge more than max rows
          newSize = maxRows;
        }
        Object[][] newBuffer = new Object[newSize][];
        //Merge the popped buffer with the current run
        enqueuedRows = mergeBuffers(newBuffer, buffer0, size0, buffer1, enqueuedRows);
        buffer1 = newBuffer;
        if (bufferStack.isEmpty()) {
          //There are no more old buffers on the stack
          break;
        }
      }

      //Push the merged run and switch back to the primary buffer
      bufferStack.push(buffer1);
      buffer = primaryBuffer;
      bufferCount = 0;
    }
  }

  public int measureRow(Object[] row) {
    int size = 0;
    if (null != row) {
      size = plan.rowSize(row);
      // maxRowSize tracks the largest row seen.
      if (size > maxRowSize) {
        maxRowSize = size;
      }
    }
    return size;
  }

  private int compareKeys(Object[] leftRow, Object[] rightRow, int index) {
    int cmp = 0;
    int columnIndex = columnIndexes[index];
    Object leftValue = leftRow[columnIndex];
    Object rightValue = rightRow[columnIndex];
    if (null == leftValue) {
      // Nulls are placed by nullsFirst alone: when it is set a null compares smaller than a
      // non-null, otherwise greater. Descending inverts only non-null comparisons.
      cmp = null == rightValue ? 0 : nullsFirst[index] ? -1 : 1;
    } else if (null == rightValue) {
      cmp = nullsFirst[index] ? 1 : -1;
    } else {
      cmp = valueHandlers[columnIndex].compare(leftValue, rightValue);
      if (descending[index]) {
        cmp = 0 - cmp;
      }
    }

    if (0 == cmp) {
      ++index;
      if (index == sortKeyCount) {
        return 0;
      }
      // Recurses one key position at a time until a difference is found or all sortKeyCount keys
      // compare equal.
      return compareKeys(leftRow, rightRow, index);
    }

    return cmp;
  }

  private int mergeBuffers(Object[][] source, Object[][] left, int leftSize, Object[][] right, int rightSize) {
    int leftIndex = 0;
    int rightIndex = 0;
    int newBufferIndex = 0;
    int sum = source.length;
    // Both inputs are subtracted from rowsInBuffer and only rows actually written are added back,
    // so rows dropped as distinct duplicates or cut off by the maxRows cap leave the count.
    rowsInBuffer = rowsInBuffer - leftSize - rightSize;

    for (; newBufferIndex < sum; ++newBufferIndex) {
      if (leftIndex >= leftSize) {
        // copy all from right
        int count = rightSize - rightIndex;
        count = (count > source.length - newBufferIndex)
            ? source.length - newBufferIndex : count;
        System.arraycopy(right, rightIndex, source, newBufferIndex, count);
        newBufferIndex += count;
        rowsInBuffer += count;
        break;
      }

      if (rightIndex < rightSize) {
        int cmp = compareKeys(left[leftIndex], right[rightIndex], 0);
        ++rowsInBuffer;
        if (0 > cmp) {
          // On an equal distinct pair the right row is dropped and its bytes and size are removed.
          source[newBufferIndex] = left[leftIndex++];
        } else if (0 < cmp) {
          source[newBufferIndex] = right[rightIndex++];
        } else {
          // duplicate row, only add once if DISTINCT, subtract from size
          if (distinct) {
            bufferedBytes -= measureRow(right[rightIndex++]);
            --size;
          }
          source[newBufferIndex] = left[leftIndex++];
        }

      } else {
        // copy all from left
        int count = leftSize - leftIndex;
        count = (count > source.length - newBufferIndex)
            ? source.length - newBufferIndex : count;
        System.arraycopy(left, leftIndex, source, newBufferIndex, count);
        newBufferIndex += count;
        rowsInBuffer += count;
        break;
      }
    }

    // The count of rows written can be less than the destination length when distinct duplicates
    // were dropped, leaving trailing null slots.
    return newBufferIndex;
  }

  /**
   * Spills rows that have been added to the RowBuffer.
   * Merges with spill file if it exists.
   */
  private void spillToFile() {
    File newFile = null;
    BufferedOutputStream out = null;
    BufferedInputStream oldIn = null;
    // writeRow recounts spilledRows from zero for the new file.
    spilledRows = 0;

    try {
      collapseBuffers();

      int newLength = bufferCount;
      if (0 == rowsInBuffer) {
        //That's it, nothing to spill
        return;
      }

      newFile = TempFileFactory.createTempFile("sort");
      // The temporary file is removed at JVM exit if it is not deleted earlier.
      newFile.deleteOnExit();
      out = new BufferedOutputStream(new FileOutputStream(newFile));
      File oldFile;
      if (null == spillFile) {
        //Haven't spilled yet, write the collapsed buffer as the first spill file
        spillFile = newFile;
        // The first spill writes rows directly, so spilledRows is set afterwards instead of
        // through writeRow.
        for (int newBufferIndex = 0; newBufferIndex < newLength; ++newBufferIndex) {
          out.write(RECORD_BYTE);
          for (int columnIndex = 0; columnIndex < columnCount; ++columnIndex) {
            valueHandlers[columnIndex].write(out, buffer[newBufferIndex][columnIndex]);
          }
        }

        //Add end of data marker and close this file
        out.write(END_BYTE);
        out.flush();
        out.close();
        spilledRows = newLength;
        return;
      }

      // previous file exists, merge it with the buffer into the new file
      oldFile = spillFile;
      oldIn = new BufferedInputStream(new FileInputStream(oldFile));
      spillFile = newFile;
      boolean exit = false;

      try {
        // load first row
        Object[] oldRow = readRow(oldIn);
        Object[] newRow = newLength == 0 ? null : buffer[0];
        int newBufferIndex = 0;
        do {
          if ((null == newRow) || (null == oldRow)) {
            //At the end of one but maybe there are more on the other.
            if (null != newRow) {
              // more rows in new buffer
              while (null != newRow) {
                writeRow(out, newRow);

                if (newLength == ++newBufferIndex) {
                  newRow = null;
                  break;
                }
                newRow = buffer[newBufferIndex];
              }
              out.write(END_BYTE);

              if (spilledRows == maxRows) {
                // already have max rows in new file
                out.write(END_BYTE);
              }
            } else {
              // more rows in old file
              while (null != oldRow) {
                writeRow(out, oldRow);
                oldRow = readRow(oldIn);
              }
              out.write(END_BYTE);
            }

            break;
          }

          // On a non-distinct tie the old row is written and the buffer row stays for the next
          // comparison, so both copies are kept.
          int cmp = compareKeys(newRow, oldRow, 0);
          if (0 < cmp) {
            // buffer larger, write old row first
            writeRow(out, oldRow);
            oldRow = readRow(oldIn);
          } else if (0 > cmp) {
            // old larger, buffer row goes first
            writeRow(out, newRow);
            if (newLength == ++newBufferIndex) {
              newRow = null;
            } else {
              newRow = buffer[newBufferIndex];
            }
          } else {
            // rows are identical, skip the buffer row if distinct and write the old one
            if (distinct) {
              if (newLength == ++newBufferIndex) {
                newRow = null;
              } else {
                newRow = buffer[newBufferIndex];
              }
            }

            writeRow(out, oldRow);
            oldRow = readRow(oldIn);
          }

          // Once maxRows rows are written, the remaining rows on both sides are discarded.
          if (spilledRows == maxRows) {
            out.write(END_BYTE);
            exit = true;
          }

        } while (!exit);

      } finally {
        //Close and delete the previous spill file.
        oldIn.close();
        // The previous file is deleted even if the merge failed.
        oldFile.delete();
      }

    } catch (Exception e) {
      throw SqlErrors.createError(466, e);
    } finally {
      try {
        if (null != out) {
          out.flush();
          out.close();
        }
      } catch (Exception e) { /* ignore */ }

      // Runs on every exit, including the early return when nothing was spilled, leaving the
      // blocks empty and marking spill data as readable.
      buffer = primaryBuffer;
      bufferCount = 0;
      noSpillData = false;
      bufferedBytes = 0;
      rowsInBuffer = 0;
    }
  }

  /**
   * Writes a row to the stream.
   *
   * @param stream the stream to write to
   * @param row    the values from the row to write
   * @throws Exception thrown if the row cannot be written
   */
  private void writeRow(BufferedOutputStream stream, Object[] row) throws Exception {
    ++spilledRows;
    stream.write(RECORD_BYTE);
    for (int column = 0; column < columnCount; ++column) {
      valueHandlers[column].write(stream, row[column]);
    }
  }

  /**
   * Reads the next row from the stream.
   *
   * @param stream the stream to read from
   * @return read row, or null at the end of data marker
   */
  private Object[] readRow(BufferedInputStream stream) {
    try {
      // This sets noSpillData for any stream it reads, including the old file during a spill
      // merge; spillToFile's finally block sets it back to false.
      if (END_BYTE == stream.read()) {
        noSpillData = true;
        stream.close();
        return null;
      }

      // A row record is RECORD_BYTE followed by one value per column from that column's handler;
      // END_BYTE ends the data.
      Object[] row = new Object[columnCount];
      for (int column = 0; column < columnCount; ++column) {
        row[column] = valueHandlers[column].read(stream);
      }

      return row;
    } catch (IOException e1) {
      throw SqlErrors.createError(466, e1);
    }
  }

  /**
   * Collapses the active buffer and the buffer stack into a single sorted buffer.
   */
  private void collapseBuffers() {
    Object[][] result = buffer;
    int resultSize = bufferCount;
    // With no stack, the active block is copied into a new array so the result doesn't alias
    // primaryBuffer.
    if (null == bufferStack) {
      //Special case where active buffer is the only buffer
      if (bufferCount < initialBlockSize) {
        buffer = new Object[initialBlockSize][];
      } else {
        buffer = new Object[bufferCount][];
      }
      System.arraycopy(result, 0, buffer, 0, bufferCount);
    } else {
      //Buffers are on the stack
      while (!bufferStack.isEmpty()) {
        final Object[][] nextBuffer = bufferStack.pop();
        int nextBufferSize = nextBuffer.length;
        if (distinct) {
          //Exclude trailing empty slots
          while (null == nextBuffer[nextBufferSize - 1]) {
            --nextBufferSize;
          }
        }
        int sum = nextBufferSize + resultSize;
        if (maxRows < sum) {
          sum = maxRows;
        }
        Object[][] sortedRows = new Object[sum][];
        resultSize = mergeBuffers(sortedRows, nextBuffer, nextBufferSize, result, resultSize);
        result = sortedRows;
      }
      buffer = result;
      // bufferCount comes from rowsInBuffer, which mergeBuffers keeps equal to the merged row
      // count, rather than from the array length, which may include trailing nulls.
      bufferCount = rowsInBuffer;
    }
  }
}
