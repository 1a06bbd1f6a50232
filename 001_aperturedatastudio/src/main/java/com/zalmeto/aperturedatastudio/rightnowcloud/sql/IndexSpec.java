package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

/** An index of a source that serves the columns of another index. */
public class IndexSpec
{
	public final IndexScan index;
	public final int[] columns;

	public IndexSpec(IndexScan index, int[] columns)
	{
		this.index = index;
		this.columns = columns;
	}
}
