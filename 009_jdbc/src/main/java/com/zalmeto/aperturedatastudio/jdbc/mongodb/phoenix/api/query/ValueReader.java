package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.AbstractDataAdapter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.ColumnTypeInfo;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlException;

/**
 * Reads values through a data adapter singly or as arrays, either in the value's own type or converted
 * to a requested type.
 */
public interface ValueReader {
	public static String revisionTag = "$Revision$";

	Object readObject(AbstractDataAdapter reader, ColumnTypeInfo targetType);

	Object readValue(AbstractDataAdapter reader) throws SqlException;

	ColumnTypeInfo getValueType();

	Object[] readValues(AbstractDataAdapter reader, ColumnTypeInfo componentType);

	Object[] readArray(AbstractDataAdapter reader) throws SqlException;

	boolean isIndexFilterable(int ordinal);

}
