package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.convert;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data.Value;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMetadata2;

/**
 * Accepts every value type and never raises a conversion report. The session, column, row and
 * offset are not used.
 */
public class StringConverter extends ValueConverter
{
	/** The Constant STRING_INSTANCE. */
	public static final StringConverter STRING_INSTANCE = new StringConverter();
	
	private StringConverter()
	{
		// constructor
	}
	
	/**
	 * Gets the single instance of StringConverter.
	 *
	 * @return The StringConverter instance
	 */
	public static StringConverter getInstance()
	{
		return STRING_INSTANCE;
	}
	
	/**
	 * For this conversion simply print the value as text.
	 *
	 * @param session the session
	 * @param column the column
	 * @param value the value
	 * @param row the row
	 * @param offset the offset
	 * @return Object the value as a String
	 */
	public String toText(RestSession session, ColumnMetadata2 column, Value value, long row, int offset)
	{
		// The result is the value's JSON rendering as built by appendJson, not a type-specific
		// conversion.
		return value.appendJson(new StringBuilder(), false).toString();
	}

	@Override
	public Object convert(RestSession session, ColumnMetadata2 column, Value value, long row, int offset) {
		return toText(session, column, value, row, offset);
	}
}
