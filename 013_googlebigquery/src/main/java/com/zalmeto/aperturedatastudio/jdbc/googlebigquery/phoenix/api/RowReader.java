package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.core.Page;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.query.QueryRequest;

/**
 * Reads the rows of a query page by page: read() moves to the next row, getData reads its
 * columns. Pages are made by createPage() on demand, up to a bound that resetLastPage sets.
 */
public abstract class RowReader {
	protected final QueryRequest request;
	protected final ConnectionConfig context;
	protected boolean _closed;
	protected boolean parallelFetchAllowed;
	protected int maxRows = Integer.MAX_VALUE;
	protected int rowCount;
	protected int rowIndex = -1;
	private int pagesRead;
	private int lastPage = Integer.MAX_VALUE;

	public RowReader(QueryRequest request, ConnectionConfig config) {
		this.request = request;
		this.context = config;
	}

	/**
	 * @return whether pages may be fetched in parallel
	 */
	protected abstract boolean canParallelFetch();

	protected abstract Page createPage();

	public abstract boolean read();

	public abstract Object getData(int index);

	public abstract int getFieldCount();

	public abstract MetaField getMetaField(int index);

	public abstract boolean isRowDeleted();

	public abstract long getLastModifiedTime();

	/**
	 * @return whether the source skips rows itself
	 */
	protected abstract boolean useSkip();

	/**
	 * @return whether the source applies the row limit itself
	 */
	protected abstract boolean useLimit();

	public abstract void close();

	public boolean isClosed() {
		return _closed;
	}

	public QueryRequest getQuery() {
		return request;
	}

	public MetaObject getMetaObject() {
		return request.getTableMeta().getMetaObject();
	}

	/**
	 * @return the rows per page of the table read
	 */
	protected int getPageSize() {
		MetaObject meta = getMetaObject();
		return meta instanceof NativeTableMeta ? ((NativeTableMeta) meta).getMaximumPageSize() : 2000;
	}

	protected boolean isFirstPage() {
		return pagesRead == 0;
	}

	/**
	 * @return the next page, or null once the page bound is reached
	 */
	protected Page page() {
		if (pagesRead >= lastPage) {
			return null;
		}
		Page p = createPage();
		pagesRead++;
		return p;
	}

	/**
	 * Starts counting pages again, with a new bound.
	 */
	protected void resetLastPage(int lastPage) {
		this.lastPage = lastPage;
		this.pagesRead = 0;
	}
}
