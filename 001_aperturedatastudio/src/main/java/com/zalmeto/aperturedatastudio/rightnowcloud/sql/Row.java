package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

/** The values of a table row. */
public class Row
{
	final Object[] values;

	Row(Object[] values)
	{
		this.values = values;
	}

	/** A copy that a change may write into. */
	Object[] copyValues()
	{
		return values.clone();
	}
}
