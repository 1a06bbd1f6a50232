package com.zalmeto.aperturedatastudio.rightnowcloud.sql.index;

import java.util.Iterator;
import java.util.List;

import com.zalmeto.aperturedatastudio.rightnowcloud.sql.CursorRow;

/** Walks index entries in key order; next gives null past the end. */
public class IndexCursor
{
	private final Iterator<CursorRow> rows;

	public IndexCursor(List<CursorRow> rows)
	{
		this.rows = rows.iterator();
	}

	public CursorRow next()
	{
		return rows.hasNext() ? rows.next() : null;
	}
}
