package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

/** Thrown for a row that is no longer there when a change reaches it; the change skips it. */
public class RowSkipException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	RowSkipException(String message)
	{
		super(message);
	}
}
