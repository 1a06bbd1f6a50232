package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.convert;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data.Value;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMetadata2;

/**
 * Turns a value read from the source into the Java value of a column's type.
 */
public interface Converter<T> {

    /** The value for the column; row and offset place it in the source's rows for messages. */
    T convert(RestSession session, ColumnMetadata2 column, Value value, long row, int offset);
}
