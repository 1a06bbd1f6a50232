package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.convert;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data.Value;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMetadata2;

/**
 * Converter of the complex types (rows, lists, maps, intervals and the like): the value tree is
 * the column's value and is kept as it is.
 */
public class ComplexConverter extends ValueConverter
{
	private static final ComplexConverter instance = new ComplexConverter();

	private ComplexConverter()
	{
	}

	public static ComplexConverter getInstance()
	{
		return instance;
	}

	@Override
	public Object convert(RestSession session, ColumnMetadata2 columnMetadata, Value paramValue, long max, int scale)
	{
		return paramValue;
	}
}
