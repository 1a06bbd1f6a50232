package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.DataReader;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.DataType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlException;

/**
 * Reads values from a DataReader singly or as arrays, either in the value's own type or converted
 * to a requested type.
 */
public interface ValueReader {
	public static String revisionTag = "$Revision$";

	Object readObject(DataReader reader, DataType targetType);

	Object readValue(DataReader reader) throws SqlException;

	DataType getValueType();

	Object[] readValues(DataReader reader, DataType componentType);

	Object[] readArray(DataReader reader) throws SqlException;

	boolean isIndexFilterable(int ordinal);

}
