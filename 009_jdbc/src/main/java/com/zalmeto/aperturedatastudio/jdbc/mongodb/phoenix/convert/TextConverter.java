package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.convert;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data.TypedDataValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data.Value;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMetadata2;

/**
 * Converter of the character types: a scalar value as its text, any other value as its JSON
 * rendering. (StringConverter renders every value as JSON, strings quoted: the text of a
 * jsonified column.)
 */
public class TextConverter extends ValueConverter
{
	private static final TextConverter INSTANCE = new TextConverter();

	private TextConverter()
	{
	}

	public static TextConverter getInstance()
	{
		return INSTANCE;
	}

	@Override
	public Object convert(RestSession session, ColumnMetadata2 column, Value value, long row, int offset)
	{
		if (value instanceof TypedDataValue) {
			return getStringValue(column, (TypedDataValue<?>) value);
		}
		return value.appendJson(new StringBuilder(), false).toString();
	}
}
