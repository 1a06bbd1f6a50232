package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.ReadAheadTask;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.ResultResponse;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.BaseRequest;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.FieldReference;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.RowCursor;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query.QueryBlock;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.AggregateContext;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.TypeAccessor;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Session;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

/**
 * Encapsulates shared logic for page-driven streamable response data.
 *
 */
public abstract class PagedResultReader implements RowCursor {

  protected int rowsReturned = 0;
  protected int lastRowIndex = -1;
  protected final AbstractPhoenixSession context;
  protected final QueryBlock query;
  protected boolean exhausted;
  protected String cursorToken = null;
  protected String nextToken = null;
  protected String continuationToken = null;
  protected boolean _closed;
  public static final int DEFAULT_PAGE_SIZE = 100;
  /**
   * A value of 0 or less turns off prefetching in page().
   */
  protected final int readAhead;
  private final int readAheadOptimization;
  /**
   * FIFO of queued page tasks: queuePage appends at the tail and page() takes from the head.
   */
  private final List<ReadAheadTask> pendingPages = new LinkedList<>();
  protected int pageInQuery;
  protected int lastPage;

  /**
   * Returns the current page number.
   *
   * @return The current page.
   */
  public int getPageInQuery() {
    return pageInQuery;
  }

  /**
   * Returns the last page number.
   *
   * @return The last page.
   */
  public int getLastPage() {
    return lastPage;
  }

  public final QueryBlock getQuery() {
    return query;
  }

  /**
   * The number of rows requested per page.
   */
  protected Integer pageSize;

  /**
   * Constructor.
   *
   * @param connection The current context.
   */
  public PagedResultReader(AbstractPhoenixSession connection) {
    // No query or page range is set here. pageSize stays null, so getPageSize returns 0.
    query = null;
    context = connection;
    readAhead = connection.getOptions().getInteger("ReadAhead");
    readAheadOptimization = connection.getOptions().getInteger("ReadAheadOptimization");
  }

  /**
   * Constructor. Applies the query's row window and computes the page range.
   *
   * @param query      The query to wrap.
   * @param connection The current context.
   */
  public PagedResultReader(QueryBlock query, AbstractPhoenixSession connection) {
    this.query = query;
    this.context = connection;
    readAhead = connection.getOptions().getInteger("ReadAhead");
    readAheadOptimization = connection.getOptions().getInteger("ReadAheadOptimization");
    pageSize = connection.getOptions().getInteger("WSFetchSize");
    NativeTable mo = (NativeTable)query.getTableMetadata().getMetaObject();
    int metaObjectSize = mo.getDepth();

    // A missing or non-positive fetch size falls back to the table depth, and a positive depth
    // caps it. For example, fetch size 500 with depth 200 gives 200, and depth 0 keeps 500.
    if (pageSize == null || pageSize <= 0) {
      pageSize = metaObjectSize;
    } else if (metaObjectSize > 0) {
      pageSize = Math.min(metaObjectSize, pageSize);
    }

    RowWindow rw = null;
    if (this.query.getRowWindow() instanceof RowWindow) {
      rw = this.query.getRowWindow();
    }

    // A negative skip, or useSkip() returning false, gives 0. A negative limit, or useLimit()
    // returning false, gives Integer.MAX_VALUE, meaning unlimited.
    rowsToSkip = ((rw == null) || (rw.getSkip() < 0) || !this.useSkip()) ? 0 : rw.getSkip();
    rowLimit = ((rw == null) || (rw.getLimit() < 0) || !this.useLimit())
      ? Integer.MAX_VALUE
      : rw.getLimit();

    // adjustPageSize divides by pageSize, so it runs only when pageSize is positive. Otherwise
    // pageInQuery and lastPage stay 0.
    if (pageSize != null && pageSize > 0) {
      adjustPageSize(0, -1L);
    }
  }

  /**
   * Whether the skip value of the row window is applied.
   */
  protected boolean useSkip() {
    return true;
  }

  protected boolean useLimit() {
    return true;
  }

  /**
   * Recomputes the current and last page numbers from the skip/limit values and the given offset.
   *
   * @param offset     The current index.
   * @param lastReturn The row limit to use instead of the remaining one, if not negative.
   */
  protected void adjustPageSize(int offset, long lastReturn) {
    // Works on local copies; the rowsToSkip and rowLimit fields are not changed.
    int rowsToSkip = this.rowsToSkip;
    int rowLimit = this.rowLimit;
    rowsToSkip += offset;
    rowLimit -= offset;

    // A non-negative lastReturn replaces the remaining limit, capped at Integer.MAX_VALUE.
    if (lastReturn >= 0) {
      rowLimit = (int) Math.min(lastReturn, Integer.MAX_VALUE);
    }

    // When the skip is applied, page numbering starts at the page holding the first wanted row,
    // e.g. skip 250 with page size 100 gives page 2. Otherwise it starts at 0.
    pageInQuery = useSkip() ? (rowsToSkip / pageSize) : 0;
    // The sum is done in long and capped, so an unlimited limit does not overflow. For example,
    // skip 0, limit 250 and page size 100 give 349, so lastPage is 3.
    long videoChunk = (int) Math.min((long) rowsToSkip + rowLimit + pageSize, Integer.MAX_VALUE) - 1;
    lastPage = (int) (videoChunk / pageSize);
  }

  /**
   * Whether pages can be fetched in parallel.
   *
   * @return {@code true} If parallel fetching is supported.
   */
  protected boolean canParallelFetch() {
    return false;
  }

  /**
   * Whether multiple commands are processed in parallel.
   *
   * @return {@code true} If commands are processed in parallel.
   */
  public boolean shouldProcessMultipleCommandsInParallel() {
    return false;
  }

  /**
   * Indicates if the reader has a succeeding operation pending.
   *
   * @return {@code true} If a request is available.
   */
  public boolean hasNextCommandForParallelProcessing() {
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getFieldCount() {
    return this.query.getColumnCount();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getReaderCount() {
    return 0;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getReferenceCount() {
    return 0;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public RowCursor getReader(int ordinal) {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public FieldReference getReference(int ordinal) {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public NativeColumn getMetaField(int ordinal) {
    return (NativeColumn) this.query
      .getColumn(ordinal)
      .getDefinition();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public NativeTable getMetaObject() {
    return (NativeTable)this.query.getTableMetadata().getMetaObject();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object getDataForAggregatedColumn(int index, AggregateContext context) {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void close() {
    // Drains every queued task and closes the body of each response it holds, read or unread.
    while (!pendingPages.isEmpty()) {
      ReadAheadTask task = pendingPages.remove(0);

      ResultResponse response = task.getResponse();
      if (response != null) {
        StringUtils.closeQuietly(response.getBodyStream());
      }
    }

    // Once set, page() and queuePage() return null.
    _closed = true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final boolean isClosed() {
    return _closed;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isRowDeleted() {
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long getLastModifiedTime() {
    return 0;
  }

  /**
   * The number of rows to skip.
   */
  protected int rowsToSkip;

  /**
   * Gets the rows to skip.
   */
  public int getRowsToSkip() {
    return this.rowsToSkip;
  }

  /**
   * Sets the rows to skip.
   *
   * @param value The rows to skip.
   */
  public void setRowsToSkip(int value) {
    this.rowsToSkip = value;
  }

  /**
   * The maximum number of rows to read, or {@link Integer#MAX_VALUE} for unlimited.
   */
  protected int rowLimit;

  /**
   * Gets the row limit minus the rows returned so far.
   *
   * @return The remaining rows.
   */
  public int getRemainingRows() {
    return this.rowLimit - this.rowsReturned;
  }

  /**
   * Sets the initial state of a reader; does nothing by default.
   *
   * @param newRequest The request.
   */
  public void setReaderInitialState(BaseRequest newRequest) {
  }

  /**
   * Returns the type accessor for the given column.
   *
   * @return The type accessor.
   */
  public TypeAccessor<?, ?, ?> getAccessor(AbstractPhoenixSession connection, int ordinal) {
    // Type code of the column:
    int jdtCode = query.getColumn(ordinal).getDefinition().getFieldKind();

    // Return the accessor of that type:
    return connection
      .getFactory()
      .getTypeFactory()
      .getType(jdtCode)
      .getAccessor();
  }

  /**
   * Stays true until the first page is dispatched; resetLastPage sets it back.
   */
  private boolean firstPage = true;

  /**
   * Returns the next page after running its task on the calling thread, or null when closed or out
   * of pages. A PhoenixException is rethrown as is; any other failure is wrapped with code 9900.
   */
  protected final ReadAheadTask page() {
    if (isClosed()) {
      return null;
    }

    // Prefetch only when read-ahead is positive and the subclass allows parallel fetch.
    boolean pagePrefetching = readAhead > 0 && canParallelFetch();
    if (pagePrefetching && shouldPrefetchMultiplePages(firstPage)) {
      // Queues up to readAhead + 1 tasks. Each further page is checked against the last queued
      // task, which must be a PageTask.
      while (pendingPages.size() <= readAhead && (
        pendingPages.size() <= 0 || shouldPrefetchMultiplePages(((PageTask) pendingPages.get(pendingPages.size() - 1)).first())
      )) {
        ReadAheadTask pendingResult = queuePage();
        if (pendingResult == null) {
          break;
        }

        try {
          context.getOwnerSession();
          // If the task is rejected, prefetching stops. The head task is still run below, and
          // firstPage is cleared only after a successful submit.
          Session.execute(pendingResult);
          firstPage = false;
        } catch (RejectedExecutionException exc) {
          // The task was not accepted; stop prefetching.
          break;
        }
      }
    } else {
      // Without prefetch, one page is queued per call, and firstPage is cleared even if none was
      // queued.
      queuePage();
      firstPage = false;
    }

    ReadAheadTask result = pendingPages.isEmpty() ? null : pendingPages.remove(0);

    if (isClosed() || result == null) {
      return null;
    }

    // The head task is always run here, whether or not it was also submitted for prefetch.
    result.disableThreadRename();
    result.run();

    if (result.getException() == null) {
      result.onPageEnd();
      // Resets the row position for the new page.
      lastRowIndex = -1;
      return result;
    }
    if (result.getException() instanceof PhoenixException) {
      throw (PhoenixException)result.getException();
    }
    throw PhoenixErrorFactory.createErrorWithCause(null, result.getException(), 9900);
  }

  /**
   * Only the first request is limited. A cursor token disables multi-page prefetch, and so does a
   * continuation or next token when the optimization option is 1.
   */
  private boolean shouldPrefetchMultiplePages(boolean firstRequest) {
    boolean prefetchMultiplePages = true;
    if (firstRequest) {
      if (cursorToken != null) {
        prefetchMultiplePages = false;
      } else if (readAheadOptimization == 1 && (continuationToken != null || nextToken != null)) {
        prefetchMultiplePages = false;
      }
    }

    return prefetchMultiplePages;
  }

  /**
   * Returns null without advancing when past the last page, closed, or createPage() gives nothing.
   */
  private synchronized ReadAheadTask queuePage() {
    // EXIT: Past the last page, continue only if another command can be processed in parallel.
    if (pageInQuery > lastPage
        && (!shouldProcessMultipleCommandsInParallel()
        || !hasNextCommandForParallelProcessing())) {
      return null;
    }

    if (isClosed()) {
      return null;
    }

    ReadAheadTask result = createPage();

    if (result == null) {
      return null;
    }

    // Advanced only for a real page, so a null result never skips a page number.
    pageInQuery++;
    pendingPages.add(result);
    return result;
  }

  /**
   * Retrieves the current page size for the operation.
   *
   * @return The page size.
   */
  public final int getPageSize() {
    // An unset page size reads as 0.
    return this.pageSize == null ? 0 : this.pageSize;
  }

  /**
   * Resets the index of the last page of data and resets the page state.
   *
   * @param lastPage The page index.
   */
  public final void resetLastPage(int lastPage) {
    // pageInQuery is left as is; only the first-request rules of page() apply again.
    this.lastPage = lastPage;
    firstPage = true;
  }

  /**
   * Returns if this is attempting to retrieve the first page of data.
   *
   * @return {@code true} If this is the first page.
   */
  public final boolean isFirstPage() {
    return firstPage;
  }

  /**
   * Returns the current page number.
   *
   * @return The page index.
   */
  protected final int getCurrentPageNumber() {
    return pageInQuery;
  }

  /**
   * Creates the task for the next page.
   *
   * @return The task, or null if there is none.
   */
  protected ReadAheadTask createPage() {
    // With this default, page() always returns null.
    return null;
  }

  /**
   * Retrieves whether any queued pages remain.
   *
   * @return {@code true} If queued pages exist.
   */
  public boolean isPrefetchedPagesExists() {
    return !this.pendingPages.isEmpty();
  }
}
