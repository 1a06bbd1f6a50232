package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

/** A row as a scan or an index holds it, with the position it was read at. */
public class CursorRow extends Row
{
	final IndexedSource source;
	private int position;

	CursorRow(IndexedSource source, Object[] values)
	{
		super(values);
		this.source = source;
	}

	Object[] getValues() { return values; }
	void setPosition(int position) { this.position = position; }
	int getPosition() { return position; }
}
