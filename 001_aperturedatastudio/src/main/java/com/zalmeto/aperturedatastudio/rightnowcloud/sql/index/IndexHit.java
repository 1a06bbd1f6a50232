package com.zalmeto.aperturedatastudio.rightnowcloud.sql.index;

/** The result of an index lookup: the positions of the rows found, walked with hasNext. */
public class IndexHit
{
	private final int[] rows;
	private int next;

	public IndexHit(int[] rows)
	{
		this.rows = rows;
	}

	public boolean isFound() { return rows.length > 0; }
	public int getRowIndex() { return rows.length > 0 ? rows[0] : -1; }
	public boolean hasNext() { return next < rows.length; }
	public int nextRow() { return rows[next++]; }
}
