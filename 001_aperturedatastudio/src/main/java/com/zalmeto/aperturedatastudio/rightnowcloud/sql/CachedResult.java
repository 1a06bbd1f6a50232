package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

import java.io.IOException;

import com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib.ValueSink;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.rowio.RowInput;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.rowio.RowOutput;

/**
 * The entry of one column of a row, chained through {@link #next}: the value's column and whether
 * it changed since the row was written.
 */
public class CachedResult implements ColumnWriter
{
	final RowBase row;
	final int column;
	CachedResult next;
	boolean ready;

	CachedResult(RowBase row, int column)
	{
		this.row = row;
		this.column = column;
	}

	static CachedResult create(Record row, int column, BaseStatement table)
	{
		CachedResult entry = new CachedResult(row, column);
		entry.ready = true;
		return entry;
	}

	/** An entry of a row read back: it has not changed since. */
	static CachedResult create(Record row, RowInput in, int column, BaseStatement table) throws IOException
	{
		in.readKind();
		return new CachedResult(row, column);
	}

	/** The entries of a tracked row carry its id. */
	static CachedResult create(TrackedRecord row, int column, BaseStatement table)
	{
		RowColumn entry = new RowColumn(row, column);
		entry.rowId = row.id;
		entry.ready = true;
		return entry;
	}

	boolean isReady() { return ready; }

	void write(RowOutput out) throws IOException
	{
		out.writeKind(ready ? 1 : 0);
		ready = false;
	}

	@Override
	public void writeValues(RowOutput out, ValueSink sink)
	{
		out.writeKind(column);
	}
}
