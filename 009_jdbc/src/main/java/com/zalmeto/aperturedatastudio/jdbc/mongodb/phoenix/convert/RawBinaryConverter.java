package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.convert;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.ByteBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data.Value;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMetadata2;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.BinaryValue;

/**
 * Produces a BinaryValue for any value type through the session's raw encoding. Unlike the other
 * converters, it makes no type check and raises no conversion report here.
 */
public class RawBinaryConverter extends ValueConverter
{
	/** The Constant Binary Instance. */
	public static final RawBinaryConverter BINARY_INSTANCE = new RawBinaryConverter();
	
	private RawBinaryConverter()
	{
		// constructor
	}
	
	/**
	 * Gets the single instance of RawBinaryConverter.
	 *
	 * @return The RawBinaryConverter instance
	 */
	public static RawBinaryConverter getInstance()
	{
		return BINARY_INSTANCE;
	}
	
	/**
	 * Converts the value to a binary value.
	 * 
	 * @param session
	 *            The current connection
	 * @param column
	 *            The target column (determines conversion)
	 * @param value
	 *            The value to read
	 * @param row
	 *            The row number
	 * @param offset
	 *            The offset from the top of the row of the column or field
	 * @return BinaryValue The converted binary value
	 */
	public BinaryValue toBinary(RestSession session, ColumnMetadata2 column, Value value, long row, int offset)
	{
		// A fresh ByteBuilder is used for each call, so no buffer is shared between conversions.
		// The column, row and offset are not used.
		return session.createRaw(new ByteBuilder(), value, false).toBinary();
	}

	@Override
	public Object convert(RestSession session, ColumnMetadata2 column, Value value, long row, int offset) {
		return toBinary(session, column, value, row, offset);
	}
}
