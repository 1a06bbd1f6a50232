package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

/** A query block of a statement: its query, the table it reads when it is a view, and its marker. */
public class ParamDescriptor
{
	Query query;
	BaseStatement referencedStatement;
	Expression expression;

	ParamDescriptor(Query query, Expression expression)
	{
		this.query = query;
		this.expression = expression;
	}
}
