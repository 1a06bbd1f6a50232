/*
 * Base for a row cursor that reads a query's results page by page. The constructor takes the page
 * size from WSFetchSize, capped by the table's maximum page size. It reads skip and limit from the
 * query's SkipLimit paging and computes the page range pageInQuery..lastPage. page() gets page
 * tasks through queuePage from the subclass's createPage. When read-ahead and parallel fetch are
 * enabled, it starts several tasks through SqlSession.runAsync; otherwise it queues one. It then
 * runs the head of the queue on the calling thread and returns it. close drains the queue and
 * closes streaming response bodies.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.ApiResponse;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.ReadAheadTask;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.AbstractQuery;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.RowCursor;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.RowReference;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.NestedSelect;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.ColumnTypeInfo;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.TypeAccessor;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlSession;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

public abstract class PagedResultReader implements RowCursor {
	
	/**
	 * Rows the server should skip before the first returned row; 0 when the paging sets none.
	 */
	protected int rowsToSkip;
	/**
	 * Maximum rows to return; Integer.MAX_VALUE when there is no limit or useLimit is false.
	 */
	protected int rowLimit;
	
	/**
	 * Leaves query and pageSize null and rowsToSkip and rowLimit at 0, so methods that read the
	 * query or page size need the other constructor.
	 */
	public PagedResultReader(final RestSession connection) {
		this.query = null;
		this.context = connection;
		this.readAhead = connection.getOptions().getInt("ReadAhead");
		this.readAheadOptimization = connection.getOptions().getInt("ReadAheadOptimization");
	}
	
	public PagedResultReader(final NestedSelect query, final RestSession connection){
		this.query = query;
		this.context = connection;
		this.readAhead = connection.getOptions().getInt("ReadAhead");
		this.readAheadOptimization = connection.getOptions().getInt("ReadAheadOptimization");
		
		this.pageSize = connection.getOptions().getInt("WSFetchSize");
		// The table's meta object must be a NativeMetaObject.
		final int max = ((NativeMetaObject)query.getTable().getMetaObject()).getMaximumPageSize();
		// Worked cases: WSFetchSize 500 with max 200 gives 200; WSFetchSize unset or 0 with max
		// 200 gives 200; WSFetchSize 500 with max 0 (no cap) gives 500.
		if(this.pageSize == null || this.pageSize.intValue() <= 0) {
			this.pageSize = max;
		}else if(max > 0) {
			this.pageSize = Math.min(max, this.pageSize.intValue());
		}
		// Get boundaries
		final SkipLimit skipLimit = this.query.getPaging() instanceof SkipLimit ? 
			(SkipLimit)this.query.getPaging() : null;
		
		// Skip applies when set (>= 0). Limit applies only when set and the subclass honours it.
		// With no limit, rowLimit is Integer.MAX_VALUE.
		this.rowsToSkip = skipLimit != null && skipLimit.getSkip() >= 0 ? 
			skipLimit.getSkip() : 0;
		this.rowLimit = skipLimit != null && skipLimit.getLimit() >= 0 && this.useLimit() ? 
			skipLimit.getLimit() : Integer.MAX_VALUE;
		// adjustPageSize divides by pageSize, so it runs only when the page size is positive.
		if(this.pageSize != null && this.pageSize.intValue() > 0)
			this.adjustPageSize(0, -1L);
	}
	
	/**
	 * Sets the page range for the rows from off onward; a negative limit means "use rowLimit -
	 * off". For example, with pageSize 100, skip 250 and limit 120, useSkip true gives pageInQuery
	 * 0 and lastPage (120+100-1)/100 = 2. useSkip false gives start 250, pageInQuery 2 and
	 * lastPage (250+120+100-1)/100 = 4. The long sum clamped to Integer.MAX_VALUE keeps an
	 * unlimited rowLimit from overflowing int.
	 */
	protected void adjustPageSize(final int off, final long limit) {
		final int skip = this.rowsToSkip; // skip
		final int rowLimit = this.rowLimit;
		final int start = skip + off;
		int n = rowLimit - off;
		if (limit >= 0L)
			n = (int) Math.min(limit, Integer.MAX_VALUE);
		this.pageInQuery = this.useSkip() ? 0 : start / this.pageSize;
		this.lastPage = ((int) Math.min((this.useSkip() ? 0L : (long)start) + n + this.pageSize, 
			Integer.MAX_VALUE) - 1) / this.pageSize;
	}
	
	/**
	 * Rows delivered so far, counted by subclasses; getRemainingRows subtracts it from rowLimit.
	 */
	protected int rowsRead = 0;
	protected int currentPage = -1;
	protected final RestSession context;
	protected final NestedSelect query;
	protected boolean finished;
	/**
	 * lastKey, nextKey and resumeToken are checked by shouldPrefetchMultiplePages to decide
	 * whether the first page may be prefetched.
	 */
	protected String lastKey = null;
	protected String nextKey = null;
	protected String resumeToken = null;
	protected boolean _closed;
	
	public static final int DEFAULT_PAGE_SIZE = 100;
	
	/**
	 * Extra pages that may be queued ahead of the current one; 0 or less turns prefetching off.
	 */
	protected final int readAhead;
	/**
	 * When 1, a first page that has a resumeToken or nextKey is not prefetched.
	 */
	private final int readAheadOptimization;
	/**
	 * Page tasks in page order; page() always takes the head, while later ones may already have
	 * been started asynchronously.
	 */
	private final List<ReadAheadTask> prefetchQueue = new LinkedList<>();
	
	/**
	 * Number of the next page to create; queuePage increments it and stops once it passes
	 * lastPage.
	 */
	protected int pageInQuery;
	protected int lastPage;
	public int getPageInQuery() {
		return pageInQuery;
	}
	public int getLastPage() {
		return lastPage;
	}
	
	protected Integer pageSize;
	
	public final NestedSelect getQuery(){
		return this.query;	
	}
	
	/**
	 * True means the server applies the skip, so page numbers start at 0; false folds the skip
	 * into the page numbers (see adjustPageSize).
	 */
	protected boolean useSkip() {
		return true;
	}
	
	/**
	 * Returning false makes the constructor ignore the paging limit.
	 */
	protected boolean useLimit() {
		return true;
	}
	
	/**
	 * Must return true, together with a positive readAhead, before page() fetches pages in
	 * parallel.
	 */
	protected boolean canParallelFetch() {
		return false;
	}
	
	@Override
	public int getFieldCount(){
		return this.query.getColumnCount();
	}

	@Override
	public int getReaderCount() {
		return 0;
	}

	@Override
	public int getReferenceCount() {
		return 0;
	}

	@Override
	public RowCursor getReader(int idx) {
		return null;
	}

	@Override
	public RowReference getReference(int idx) {
		return null;
	}

	@Override
	public NativeMetaField getMetaField(int idx) {
		return (NativeMetaField)this.query.getColumn(idx).getField();
	}

	@Override
	public NativeMetaObject getMetaObject() {
		return (NativeMetaObject)this.query.getTable().getMetaObject();
	}

	@Override
	public Object getDataForAggregatedColumn(final int columnIdx, final ColumnTypeInfo type) {
		return null;
	}

	@Override
	public void close() {
		// Only streaming responses hold an open body to close; each task is removed from the queue
		// either way.
		while(!this.prefetchQueue.isEmpty()) {
			final ReadAheadTask task = this.prefetchQueue.remove(0);
			final ApiResponse resp = task.getResponse();
			if(resp != null && resp.isStreaming())
				StringUtils.closeQuietly(resp.getBody());
		}
		this._closed = true;
	}
	
	@Override
	public final boolean isClosed(){
		return this._closed;
	}
	
	@Override
	public boolean isRowDeleted() {
		return false;
	}

	@Override
	public long getLastModifiedTime() {
		return 0L;
	}
	
	/**
	 * Looks up the accessor through the column field's native type id in the session's type
	 * factory.
	 */
	public TypeAccessor<?, ?, ?> getAccessor(final RestSession connection, final int idx) {
		return connection.getFactory().getTypeFactory().getType(
			this.query.getColumn(idx).getField().getNativeTypeId()).getAccessor();
	}
	
	public void setReaderInitialState(final AbstractQuery query) {}
	
	/**
	 * True until the first page is queued; resetLastPage sets it back so the next page() applies
	 * the first-page prefetch rules again.
	 */
	private boolean firstPage = true;
	protected final ReadAheadTask page() {
		if(this.isClosed())
			return null;
		boolean canPrefetch = true;
		if (this.readAhead <= 0 || !this.canParallelFetch())
			canPrefetch = false;
		// While prefetching, tasks are queued until the queue holds readAhead + 1 entries. Each
		// later check uses the last queued task cast to QueryResult and its first() flag, so
		// parallel tasks must be QueryResult instances.
		if (canPrefetch && (canPrefetch = 
				this.shouldPrefetchMultiplePages(this.firstPage))) {
			while (this.prefetchQueue.size() <= this.readAhead && 
					(this.prefetchQueue.size() <= 0 || 
					this.shouldPrefetchMultiplePages(((QueryResult) this.prefetchQueue.get(
					this.prefetchQueue.size() - 1)).first()))) {
				final ReadAheadTask task = this.queuePage();
				if (task != null) {
					try {
						this.context.getOwnerSession();
						SqlSession.runAsync(task);
						this.firstPage = false;
					} catch (final RejectedExecutionException oom) {
						// pages already queued are run on this thread below
						break;
					}
				} else {
					break;
				}
			}
		}
		// Without prefetching, each call queues at most one new page.
		if (!canPrefetch) {
			this.queuePage();
			this.firstPage = false;
		}
		
		// The head task is run on this thread and returned; null means closed, no page left, or
		// createPage produced none.
		final ReadAheadTask task = this.prefetchQueue.isEmpty() ? null : this.prefetchQueue.remove(0);
		if(!this.isClosed() && task != null){
			task.disableThreadRename();
			task.run();
			// A PhoenixException is rethrown as is; any other error is wrapped with code 9900.
			if(task.getError() != null){
				if(task.getError() instanceof PhoenixException){
					throw (PhoenixException) task.getError();
				}
				throw ExceptionFactory.newException(null, task.getError(), 9900);
			}
			task.onFinished();
			this.currentPage = -1;
			return task;
		}
		
		return null;
	}
	
	/**
	 * Later pages may always be prefetched. For the first page, a lastKey blocks it, and with
	 * readAheadOptimization 1 so does a resumeToken or nextKey.
	 */
	private boolean shouldPrefetchMultiplePages(final boolean firstPage) {
		boolean prefetchPages = true;
		if (firstPage) {
			if (this.lastKey != null) {
				prefetchPages = false;
			} else if ((this.readAheadOptimization == 1) && (this.resumeToken != null || this.nextKey != null)) {
				prefetchPages = false;
			}
		}
		return prefetchPages;
	}
	
	private synchronized ReadAheadTask queuePage() {
		// Past lastPage, a page is still created only when the subclass processes commands in
		// parallel and reports another command.
		if (this.pageInQuery > this.lastPage && 
				(!this.shouldProcessMultipleCommandsInParallel() || 
				!this.hasNextCommandForParallelProcessing())) {
			return null;
		}
		if (this.isClosed()) {
			return null;
		}
		final ReadAheadTask page = this.createPage();
		if (page == null) {
			return null;
		}
		// The page counter moves only when createPage returned a task.
		this.pageInQuery++;
		this.prefetchQueue.add(page);
		return page;
	}
	
	public final int getPageSize() {
		return this.pageSize == null ? 0 : this.pageSize.intValue();
	}
	public final void resetLastPage(final int last) {
		this.lastPage = last;
		this.firstPage = true;
	}
	public final boolean isFirstPage() {
		return this.firstPage;
	}
	protected final int getCurrentPageNumber() {
		return this.pageInQuery;
	}
	/**
	 * Default yields no task, so page() returns null; subclasses build the request for pageInQuery
	 * here.
	 */
	protected ReadAheadTask createPage() {
		return null;
	}
	public int getRowsToSkip() {
		return this.rowsToSkip;
	}
	public void setRowsToSkip(final int rowsToSkip) {
		this.rowsToSkip = rowsToSkip;
	}
	public boolean shouldProcessMultipleCommandsInParallel() {
		return false;
	}
	public boolean hasNextCommandForParallelProcessing() {
		return false;
	}
	public boolean isPrefetchedPagesExists() {
		return !this.prefetchQueue.isEmpty();
	}
	/**
	 * With no limit this is Integer.MAX_VALUE minus rowsRead.
	 */
	public int getRemainingRows() {
		return this.rowLimit - this.rowsRead;
	}
}
