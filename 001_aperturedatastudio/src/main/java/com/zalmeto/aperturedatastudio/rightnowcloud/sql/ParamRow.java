package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

/** A row of a batch together with its position in the batch. */
public class ParamRow
{
	public final Object[] values;
	public final int position;

	public ParamRow(Object[] values, int position)
	{
		this.values = values;
		this.position = position;
	}
}
