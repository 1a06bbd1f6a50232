package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

/** The column entry of a tracked row, which keeps the row's id itself. */
public class RowColumn extends CachedResult
{
	int rowId;

	RowColumn(RowBase row, int column)
	{
		super(row, column);
	}
}
