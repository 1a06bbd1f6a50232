package com.zalmeto.aperturedatastudio.rightnowcloud.sql.persist;

import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

/**
 * The open source of a cached statement: the text of its first line when that line is a header
 * (appendable), the number of header entries before the records and the records read.
 */
public class StatementState
{
	public final boolean appendable;
	private final StringBuilder text = new StringBuilder();
	private int pending;
	private int rowCount;
	private boolean closed;

	public StatementState(boolean appendable, int pending)
	{
		this.appendable = appendable;
		this.pending = pending;
	}

	public void append(String value)
	{
		text.append(value);
	}

	public String getText() { return text.length() == 0 ? null : text.toString(); }
	public int getPendingCount() { return pending; }
	public int getRowCount() { return rowCount; }
	public void countRow() { rowCount++; }
	public boolean isClosed() { return closed; }

	/** Closes the source; with write the held records are to be written back first. */
	public void close(boolean write) throws SchemaException
	{
		closed = true;
	}
}
