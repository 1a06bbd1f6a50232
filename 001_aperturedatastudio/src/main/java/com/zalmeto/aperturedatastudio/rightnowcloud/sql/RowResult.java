package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

/** A row as a table scan gives it: its values and the table it came from. */
public class RowResult extends CursorRow
{
	final BaseStatement table;

	RowResult(BaseStatement table, Object[] values)
	{
		super(null, values);
		this.table = table;
	}
}
