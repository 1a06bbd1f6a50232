/*
 * Describes one column of a Table: its name, primary-key position, data types, storage form
 * (flattened, jsonified, raw), and resolving a Value within a RestSession.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.DataType;

public interface Column {

    int getPrimaryKeyOrdinal();

    String getName();

    boolean isFlattened();

    boolean isJsonified();

    boolean isRawData();

    SchemaField getSchemaField();

    Object resolve(RestSession session, Value item);

    DataType getDataType();

    DataType getPxSqlType();

    Table getTable();
}
