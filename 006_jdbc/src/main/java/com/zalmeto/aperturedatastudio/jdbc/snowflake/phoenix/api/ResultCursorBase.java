package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.ExecutionState;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.Column;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query.QueryBlock;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Common state of a query result cursor.
 */
public abstract class ResultCursorBase {

  public static final int UNSET_INDEX = -1;
  protected final QueryBlock query;
  protected final AbstractDriver factory;
  protected int rowIndex;
  protected List<UriBuilder> rows = new LinkedList<>();
  protected DefaultValueResolver handler = null;
  protected boolean finished;
  protected String nextPageToken;
  protected String pageToken;
  protected ExecutionState executionState;
  protected final int[] columnIndexes;
  protected final Column[] columnMetadata;
  protected int rowCount;
  protected Map<Column, Object> _values;

  /**
   * Called from the base constructor, before subclass field initializers have run. Subclass fields
   * are therefore still at their default values here.
   */
  protected abstract void initialize(AbstractPhoenixSession connection);

  /**
   * Creates a new instance of the result cursor.
   * @param query the associated query block.
   * @param connection the current session.
   */
  protected ResultCursorBase(QueryBlock query, AbstractPhoenixSession connection) {
    this.query = query;
    // A null connection is allowed: the factory stays null and initialize is skipped.
    factory = connection == null ? null : connection.getFactory();
    nextPageToken = null;
    // A null query gives zero-length arrays, so every getColumnIndex call throws.
    int columnCount = query == null ? 0 : query.getColumnCount();
    // Both arrays are filled elsewhere. The getters return these same arrays, so changes by
    // callers are seen here.
    columnIndexes = new int[columnCount];
    columnMetadata = new Column[columnCount];
    rowCount = 0;
    if (connection != null) {
      initialize(connection);
    }
  }

  /**
   * Returns the query block associated with this result set.
   * @return the query block.
   */
  public QueryBlock getQuery() {
    return query;
  }

  /**
   * Returns the meta object of the table referenced by the query associated with this result set.
   * @return the meta object, or null if there is no query or table.
   */
  public NativeTable getMetaObject() {
    // Null if there is no query or no table. The meta object must be a NativeTable, or the cast
    // throws.
    return query == null ? null : query.getTableMetadata() == null ? null : (NativeTable) query.getTableMetadata().getMetaObject();
  }

  /**
   * Retrieves if the current result set is finished.
   * @return <code>true</code> if the result set is finished, <code>false</code> otherwise.
   */
  public boolean isFinished() {
    return finished;
  }

  /**
   * Returns the page token.
   * @return the page token.
   */
  public String getPageToken() {
    return pageToken;
  }

  /**
   * Returns the column index mapping.
   *
   * @return the column index mapping.
   */
  public int[] getColumnIndexes() {
    return columnIndexes;
  }

  /**
   * Returns the mapped index of the given column.
   * @param columnIndex the requested column.
   * @return the mapped index of the column.
   */
  public int getColumnIndex(int columnIndex) {
    // There is no bounds check. An index outside 0..columnCount-1 throws
    // ArrayIndexOutOfBoundsException.
    return columnIndexes[columnIndex];
  }

  /**
   * Returns the mapped column metadata.
   * @return the mapped column metadata.
   */
  public Column[] getColumnMetadata() {
    return columnMetadata;
  }

  /**
   * Returns the row count.
   * @return the row count.
   */
  public int getRowCount() {
    return rowCount;
  }

  /**
   * All six row-set indexes start at -1, the same value as UNSET_INDEX, until a subclass sets
   * them.
   */
  private static final int EMPTY_ROWSET = -1;

  protected int beforeFirstIndex = EMPTY_ROWSET;

  protected int firstIndex = EMPTY_ROWSET;

  protected int lastIndex = EMPTY_ROWSET;

  protected int afterLastIndex = EMPTY_ROWSET;

  protected int pageIndex = EMPTY_ROWSET;

  protected int pageEndIndex = EMPTY_ROWSET;

  /**
   * Returns the index before the first record.
   * @return the index before the first record, or -1 if not set.
   */
  public int getBeforeFirstIndex() {
    return beforeFirstIndex;
  }

  /**
   * Returns the index of the first record.
   * @return the index of the first record, or -1 if not set.
   */
  public int getFirstIndex() {
    return firstIndex;
  }

  /**
   * Returns the index of the last record.
   * @return the index of the last record, or -1 if not set.
   */
  public int getLastIndex() {
    return lastIndex;
  }

  /**
   * Returns the index after the last record.
   * @return the index after the last record, or -1 if not set.
   */
  public int getAfterLastIndex() {
    return afterLastIndex;
  }

  /**
   * Returns the index of the current page.
   * @return the current page index, or -1 if not set.
   */
  public int getPageIndex() {
    return pageIndex;
  }

  /**
   * Returns the end index of the current page.
   * @return the page-end index, or -1 if not set.
   */
  public int getPageEndIndex() {
    return pageEndIndex;
  }

  /**
   * Returns the query parameters for the current execution.
   * @return the query parameters for the current execution.
   */
  public Map<Column, Object> getParams() {
    return _values;
  }

  /**
   * Retrieves the parameters for the given row; by default the same for every row.
   *
   * @param rowIndex The index of the row.
   * @return The parameters.
   */
  public Map<Column, Object> getParamsForRow(int rowIndex) {
    // The row index is ignored, so every row shares one parameter map.
    return getParams();
  }

  /**
   * Sets the token of the next page; an empty token is stored as null.
   * @param id the token of the next page.
   */
  public void setNextPageToken(String id) {
    // Storing an empty token as null means "no next page" has a single form.
    nextPageToken = id == null || id.isEmpty() ? null : id;
  }

  /**
   * Returns the token of the next page.
   * @return the token of the next page, or null if there is none.
   */
  public String getNextPageToken() {
    return nextPageToken;
  }

  /**
   * Returns <code>true</code> if this result is prefetching.
   * @return <code>true</code> if this result is prefetching; <code>false</code> otherwise.
   */
  public boolean isPrefetching() {
    return false;
  }

  /**
   * Determines if there are any rows on the current page remaining.
   * @return <code>true</code> if there are rows remaining.
   */
  public boolean hasNext() {
    // Counts only rows buffered for the current page, not later pages.
    return rowIndex < rows.size();
  }

  /**
   * Advances to the next row.
   *
   * @return <code>true</code> if the new position contains a valid data row; <code>false</code> otherwise.
   */
  public boolean next() {
    // The base cursor never advances and leaves rowIndex unchanged.
    return false;
  }

  /**
   * Returns the current row's index in the current result set.
   * @return the current row's index in the current result set.
   */
  public int getRowIndex() {
    return rowIndex;
  }
}
