package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

/** The values of a table row; a change takes it as the row it applies to. */
public class Row extends ParamRow
{
	Row(Object[] values)
	{
		super(values, -1);
	}

	/** A copy that a change may write into. */
	Object[] copyValues()
	{
		return values.clone();
	}
}
