/*
 * A Page covering one fixed-size chunk of a paged result, located by its chunk index and able to
 * trim rows at both ends. PageCursor builds these from a chunk size, an index and head and tail
 * skips. offset() gives the chunk's first row as the index times the inherited pageSize. After the
 * inherited fill loads rows, fill keeps only those from skipHead up to pageSize minus skipTail.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.Page;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PagedResultReader;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.ResultCursorBase;

import java.util.ArrayList;

public class PageChunk extends Page {
	private final int pageIndex;
	private int skipHead;
	private int skipTail;

	public PageChunk(AbstractPhoenixSession session,
			PagedResultReader resultSet,
			ResultCursorBase cursor,
			PageCursor pageCursor,
			int index,int count,int skipHead,int skipTail,boolean readAhead) {
		super(session,resultSet,cursor,pageCursor,readAhead,count);
		this.pageIndex = index;
		// Negative skips are treated as zero.
		this.skipHead = Math.max(0, skipHead);
		this.skipTail = Math.max(0, skipTail);
	}

	@Override
	public int offset() {
		return pageIndex * pageSize;
	}

	@Override
	public int getPageIndex() {
		return pageIndex;
	}

	@Override
	public int getSkipHead() {
		return this.skipHead;
	}

	@Override
	public int getEnd() {
		return pageSize - this.skipTail;
	}

	public int getSkipTail() {
		return this.skipTail;
	}

	@Override
	public void clearSkips() {
		skipHead = 0;
		skipTail = 0;
	}

	/**
	 * Fetches the page, then drops the skipped rows at its head and tail.
	 */
	@Override
	protected void fill() {
		super.fill();

		if (rows != null) {
			if(skipHead > 0 || skipTail > 0)  {
				// Strip out portions of the page that are not being used
				ArrayList values = rows;
				int from = Math.min(skipHead, values.size());
				// Bounds are clamped to the rows actually returned. With pageSize 10, skipHead 2
				// and skipTail 3, ten rows keep rows 2 to 6, while a short page of 4 rows keeps
				// only rows 2 and 3.
				int to = Math.max(from, Math.min(values.size(), pageSize - skipTail));
				rows = new ArrayList(values.subList(from, to));
			}
		}
	}
}
