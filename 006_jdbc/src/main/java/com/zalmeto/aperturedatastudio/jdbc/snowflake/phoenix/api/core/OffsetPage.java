package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.Page;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PagedResultReader;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.ResultCursorBase;

/**
 * A page that starts at any row: the service is asked for count rows from the given offset.
 */
public class OffsetPage extends Page {
	private final int start;

	public OffsetPage(AbstractPhoenixSession session, PagedResultReader resultSet, ResultCursorBase cursor,
			PageCursor pageCursor, int start, int count, boolean readAhead) {
		super(session, resultSet, cursor, pageCursor, readAhead, count);
		this.start = Math.max(0, start);
	}

	@Override
	public int offset() {
		return start;
	}
}
