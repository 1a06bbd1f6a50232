package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.core.Page;

import java.util.List;

/**
 * The rows of one response page. getOffset() is the number of result elements the response
 * held, count() the number requested; a response holding fewer than requested is the last.
 */
public class PageData implements Page {
	private final List<String[]> rows;
	private final int offset;
	private final int requested;
	private final int pageCount;

	public PageData(List<String[]> rows, int offset, int requested, int pageCount) {
		this.rows = rows;
		this.offset = offset;
		this.requested = requested;
		this.pageCount = pageCount;
	}

	@Override
	public int getRowCount() {
		return rows.size();
	}

	public String[] getRow(int i) {
		return rows.get(i);
	}

	public int getOffset() {
		return offset;
	}

	public int count() {
		return requested;
	}

	/**
	 * @return the pages of the whole result, as far as known: 1 when this page is the only one
	 */
	public int getPageCount() {
		return pageCount;
	}
}
