package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.index.IndexCursor;

/**
 * A scan over the rows a table holds in the engine (system tables, cached and local tables),
 * row by row in the order they are held.
 */
public class SubqueryScan extends BaseTableAccess
{
	private int position = -1;
	private Object[] current;

	SubqueryScan(BaseStatement statement, String alias, boolean outerJoin)
	{
		super(statement, alias, outerJoin);
	}

	/** Opens an index walk from the value: the entries whose key compares to it as the operator says. */
	static IndexCursor openIndexCursor(CloudSession session, int operator, Object value, int destId, IndexScan index, int srcId)
	{
		return index.openFrom(operator, value);
	}

	@Override
	final boolean open(CloudSession session) throws SchemaException
	{
		if (table instanceof SystemTables || table instanceof ServiceTables)
		{
			table.truncate(session);
			table.fillSystemTable(session, this);
		}
		position = -1;
		return advance(session);
	}

	@Override
	final boolean advance(CloudSession session) throws SchemaException
	{
		while (++position < table.rows.size())
		{
			current = table.rows.get(position);
			if (current != null && (filter == null || filter.test(session)))
				return true;
		}
		current = null;
		return false;
	}

	@Override
	final Object getValue(int column) throws SchemaException
	{
		return current == null ? null : current[column];
	}

	@Override
	final CursorRow fetchRow() throws SchemaException
	{
		if (current == null)
			throw new RowSkipException("no current row");
		return new RowResult(table, current);
	}

	@Override
	final void reset()
	{
		position = -1;
		current = null;
	}

	@Override
	final void closeCursor()
	{
		reset();
	}
}
