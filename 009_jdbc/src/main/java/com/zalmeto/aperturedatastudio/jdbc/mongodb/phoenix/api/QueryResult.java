package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api;

import org.apache.http.Header;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.CachedResponseStream;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.ReadAheadTask;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.PagingCursor;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.ProgressListener;

import java.util.ArrayList;
import java.util.Map;

/**
 * Result of a query, held either as buffered rows or as a stream, together with its paging state.
 */
public abstract class QueryResult extends ReadAheadTask implements RowCursor, ResultMarker {

  protected final int limit;

  private final int parallelism;

  protected QueryResult(RestSession session, PagedResultReader details, ResultSetBase rs, PagingCursor cursor, boolean first, int limitValue) {
    
    super(session, details);
    
    source = rs;
    pager = cursor;
    firstPage = first;
    limit = limitValue;

    // Parallelism is read from rs.getCurrentRow() only when details and rs are both present and
    // parallel commands are requested. Otherwise it is -1, the RowCursor value for not known.
    if( details != null && rs != null && details.shouldProcessMultipleCommandsInParallel() ) {
      this.parallelism = rs.getCurrentRow();
    }
    else {
      this.parallelism = -1;
    }
  }

  /**
   * @return Configured batch size
   */
  public abstract int getBatchSize();

  /**
   * Returns the maximum possible rows this query result can be paged to.
   * @return Maximum row limit.
   */
  public abstract int getRowLimit();

  /**
   * True if this is the first query result.
   */
  private final boolean firstPage;

  @Override
  public final boolean first() {
    return firstPage;
  }

  @Override
  public final int getLimit() {
    return this.limit;
  }

  @Override
  public final int getParallelism() {
    return this.parallelism;
  }

  /**
   * True if we are streaming, False if not, null if not yet known.
   */
  private Boolean streaming = null;

  private final ResultSetBase source;

  /**
   * Number of items iterated in the source data.
   */
  private int iteratedCount;

  public void onComplete() {
    // by default does nothing
  }

  /**
   * Parameters configured on this result, if any.
   */
  private Map<String,Object> parameters = null; 

  private final PagingCursor pager;

  protected ArrayList<String[]> rows = null;
  private CachedResponseStream stream = null;
  private Header[] headers = null;

  /*
   * Offset markers; setRowsAt resets the pager on -1 and leaves it untouched for other negative values.
   */
  public static final int SKIP_OFFSET = -3;
  public static final int KEEP_OFFSET = -2;
  public static final int RESET_OFFSET = -1;

  /**
   * Fetch the page unless already finished or the result set is closed.
   * Any error is kept on the task.
   */
  @Override
  protected synchronized void fetchPage() {

    // The page is fetched at most once. Later calls return at once, even after an error or a
    // closed result set.
    if (finished) {
      return;
    }

    try {

      if (!resultSet.isClosed()) {
        dispatch();
      }
    }
    catch (Exception e) {
      // The exception is kept on the task rather than thrown, so callers must check error after
      // fetching.
      error = e;
    }

    // This sits after the try/catch so a failed or skipped dispatch also counts as finished.
    finished = true;
  }

  protected void dispatch() {

    connection.getRequest().execute(connection, this);
  }

  /**
   * @return ResultSet it was created from.
   */
  public ResultSetBase getSource() {
    return this.source;
  }

  /**
   * Set the stream.
   * @param responseStream Stream contained in result
   */
  public void setStreamWithHeaders(CachedResponseStream responseStream, Header [] headersToSave) {

    stream = responseStream;
    // An empty header array is stored as null, so getHeader needs only one "no headers" check.
    headers = (headersToSave != null && headersToSave.length > 0) ? headersToSave : null;
  }

  /**
   * Sets the rows contained in this buffer.
   *
   * @param data Data to be parsed and used.
   */
  public void setRows(ArrayList<String[]> data) {

    streaming = false;
    // Null data counts as 0 iterated rows, and getRowCount also reports 0 for it. Any earlier
    // stream is dropped.
    iteratedCount = data == null ? 0 : data.size();
    rows = data;
    stream = null;
  }

  /**
   * Updates rows and the cursor offset at the same time.
   *
   * @param data   Data to use
   * @param offset Offset to apply in pager.
   * @param count  Count of data (iterated) - this is not necessarily "returned", but the number of items present
   *               in the source array of data
   */
  public void setRowsAt(ArrayList<String[]> data, int offset, int count) {

    streaming = false;
    // The count is taken as given and not checked against data.size(). For example,
    // setRowsAt(rows, 50, 120) limits the pager to 50 and records 120 iterated rows.
    iteratedCount = count;
    rows = data;
    stream = null;

    if (offset == -1) {
      pager.limitTo(0);
    }

    else if (offset >= 0) {
      pager.limitTo(offset);
    }
  }

  /**
   * Get true number of returned items.
   * This attribute represents the number of rows returned to the caller.
   */
  public final int getRowCount() {

    // These row accessors refuse only when streaming is TRUE. While streaming is still null they
    // are allowed, as is getStream.
    if (streaming != null && streaming) {
      throw new IllegalArgumentException("Cannot use returned() when using streaming mode");
    }

    return this.rows == null ? 0 : this.rows.size();
  }

  /**
   * Returns how many items were iterated, this may be different from the row count where
   * some items do not qualify for return.
   *
   * @return How many items were iterated.
   */
  public final int getIteratedCount() {

    if (streaming != null && streaming) {
      throw new IllegalArgumentException("Cannot use iterated() when using streaming mode");
    }

    return this.iteratedCount;
  }

  /**
   * Gets the row at the given index.
   *
   * @param row Row to get
   */
  public final String[] getRow(int row) {

    if (streaming != null && streaming) {
      throw new IllegalArgumentException("Cannot use get(int) when using streaming mode");
    }

    // If rows is null this throws NullPointerException, and a bad index throws
    // IndexOutOfBoundsException.
    return this.rows.get(row);
  }

  /**
   * @return Returned stream
   */
  public final CachedResponseStream getStream() {

    if (streaming != null && !streaming) {
      throw new IllegalArgumentException("Cannot use stream() when not in streaming mode");
    }

    return stream;
  }

  /**
   * @param params Parameters to set
   */
  public void setParameters(Map<String,Object> params) {
    this.parameters = params;
  }

  /**
   * @return Parameters which have been configured on this result.
   */
  public Map<String,Object> getParameters() {
    return this.parameters;
  }

  private int maxRowCount = 0;

  /**
   * Keeps the largest single-request count seen so far. Because it starts at 0, zero or negative
   * counts never change it.
   */
  public void updateMaxRowCount(int fetchedInThisRequest) {
    if( fetchedInThisRequest > maxRowCount )
      maxRowCount = fetchedInThisRequest;
  }

  public int getMaxRowCount() {
    return maxRowCount;
  }

  public Header getHeader(String headerName) {

    if (headers == null) {
      return null;
    }

    Header result = null;

    // Header names are matched ignoring case, and the first match wins.
    for (int i = 0; i < headers.length; i++) {

      Header header = headers[i];

      if (header.getName().equalsIgnoreCase(headerName)) {
        result = header;
        break;
      }
    }

    return result;
  }

  private ProgressListener listener = null;

  public void setListener(ProgressListener listener) {
    this.listener = listener;
  }

  @Override
  public void onProgress(int cumulative) {

    if (listener != null) {
      listener.onProgress(cumulative);
    }
  }

  @Override
  public void onFinished() {

    if (listener != null) {
      listener.onFinished();
    }
  }

}
