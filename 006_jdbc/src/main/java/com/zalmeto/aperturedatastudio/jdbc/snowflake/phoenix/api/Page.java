package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.PageCursor;

import java.util.ArrayList;

/**
 * One page of a paged result: a window of count rows of the cursor's request, fetched by the
 * session's call (AbstractCall.beforeExecute) when the task runs, either on the reading thread or
 * ahead of it in the background.
 */
public abstract class Page extends PageTask implements Paging, ResultMarker
{
	protected final ResultCursorBase cursor;
	protected final PageCursor pageCursor;
	protected final boolean readAhead;
	/** Number of rows the page asks for. */
	protected int pageSize;
	/** The rows received, null before the fetch or when the service had none. */
	protected ArrayList<String[]> rows;
	/** Records the response held, -1 until known. */
	private int received = -1;
	/** The paging status the response reported (see Request.getStatusCode). */
	private int status = -2;
	private int depth;
	private int arrays;

	protected Page(AbstractPhoenixSession session, PagedResultReader resultSet, ResultCursorBase cursor,
			PageCursor pageCursor, boolean readAhead, int count)
	{
		super(session, resultSet);
		this.cursor = cursor;
		this.pageCursor = pageCursor;
		this.readAhead = readAhead;
		this.pageSize = Math.max(0, count);
	}

	/** Absolute index of the first row of the page. */
	@Override
	public abstract int offset();

	@Override
	public int count()
	{
		return pageSize;
	}

	/** Pages before this one. */
	@Override
	public int getTotal()
	{
		return getPageIndex();
	}

	@Override
	public boolean first()
	{
		return offset() == 0;
	}

	public int getPageIndex()
	{
		return pageSize == 0 ? 0 : offset() / pageSize;
	}

	/** Rows at the head of the fetched page that are not used. */
	public int getSkipHead()
	{
		return 0;
	}

	/** Exclusive end of the used rows within the page. */
	public int getEnd()
	{
		return pageSize;
	}

	public void clearSkips()
	{
	}

	public ResultCursorBase getCursor()
	{
		return cursor;
	}

	public PageCursor getPageCursor()
	{
		return pageCursor;
	}

	public boolean isReadAhead()
	{
		return readAhead;
	}

	public void setRows(ArrayList<String[]> rows)
	{
		this.rows = rows;
	}

	/** Takes the rows of a response with its paging status and the number of records it held. */
	public void setPage(ArrayList<String[]> rows, int status, int received)
	{
		this.rows = rows;
		this.status = status;
		this.received = received;
	}

	public int getStatus()
	{
		return status;
	}

	public int getRowCount()
	{
		return rows == null ? 0 : rows.size();
	}

	public String[] getRow(int index)
	{
		return rows.get(index);
	}

	/** Records the response held; the row count when the response did not say. */
	public int getReceivedCount()
	{
		return received >= 0 ? received : getRowCount();
	}

	/** Number of row arrays of the response merged into this page (at least 1). */
	public int getPageCount()
	{
		return Math.max(1, arrays);
	}

	/** Notes the nesting level at which the response's rows are being read. */
	public void setDepth(int depth)
	{
		if (depth > this.depth) this.depth = depth;
	}

	public int getDepth()
	{
		return depth;
	}

	/** First element of a row array of the response to map. */
	public int getStartIndex()
	{
		return 0;
	}

	/** End (exclusive) of the elements of a row array to map; subclasses drop skipped rows after the fill. */
	public int getEndIndex()
	{
		return Integer.MAX_VALUE;
	}

	/** Called when a row array of the response has been mapped. */
	public void finishArray()
	{
		arrays++;
	}

	/** Fetches the page through the session's call. */
	protected void fill()
	{
		AbstractCall call = session.getRequest();
		if (call != null) {
			call.beforeExecute(session, this);
		}
	}

	@Override
	protected synchronized void execute()
	{
		if (done) {
			return;
		}
		try {
			if (!resultSet.isClosed()) {
				onPageStart(getPageIndex());
				fill();
			}
		} catch (Exception ex) {
			error = ex;
		}
		done = true;
	}
}
