package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

/** The values of a row change and the session making it. */
public class QueryArgs
{
	final CloudSession session;
	final Object[] values;

	QueryArgs(CloudSession session, Object[] values)
	{
		this.session = session;
		this.values = values;
	}
}
