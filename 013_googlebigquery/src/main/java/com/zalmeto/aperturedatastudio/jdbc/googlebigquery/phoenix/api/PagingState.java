package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api;

/**
 * Where paging through a result stands: the row offset and page number of the page to request,
 * how many rows it asks for, and which elements of the results array of a response are taken.
 */
public class PagingState {
	private final int pageSize;
	private final int skip;
	private long rowOffset;
	private long pageNumber;
	private int remaining;
	private int depth;
	private boolean consumed;

	/**
	 * @param firstRow  offset of the first row to request
	 * @param firstPage number of the first page to request
	 * @param pageSize  rows per request
	 * @param skip      leading elements of a response's results array that are not taken
	 * @param window    rows wanted in all
	 */
	public PagingState(long firstRow, long firstPage, int pageSize, int skip, int window) {
		this.rowOffset = firstRow;
		this.pageNumber = firstPage;
		this.pageSize = pageSize;
		this.skip = skip;
		this.remaining = window;
	}

	public long getRowOffset() {
		return rowOffset;
	}

	public long getPageNumber() {
		return pageNumber;
	}

	/**
	 * @return the rows the current page asks for
	 */
	public int count() {
		return Math.max(0, Math.min(pageSize, remaining));
	}

	/**
	 * Sets the nesting depth of the array being walked; the window applies to the outermost one.
	 */
	public void setDepth(int depth) {
		this.depth = depth;
	}

	public int getStart() {
		return depth <= 1 ? skip : 0;
	}

	public int getEnd() {
		return depth <= 1 ? skip + count() : Integer.MAX_VALUE;
	}

	/**
	 * Marks the results array of the current response as taken.
	 */
	public void advance() {
		consumed = true;
	}

	/**
	 * Moves on to the page after the current one.
	 */
	public void nextPage() {
		rowOffset += count();
		remaining -= count();
		pageNumber++;
		consumed = false;
	}
}
