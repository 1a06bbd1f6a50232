package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

/** An equality of two operands found in a query's conditions. */
public class ReferenceLink
{
	final Expression source;
	final Expression target;

	ReferenceLink(Expression source, Expression target)
	{
		this.source = source;
		this.target = target;
	}
}
