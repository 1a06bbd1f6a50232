package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.DataType;

/**
 * Describes one column: its name, declared type, nullability, key position and how its cell data
 * is encoded.
 */
public interface Column {

    int getPrimaryKeyOrdinal();

    String getName();

    boolean isNullable2();

    boolean isJsonified();

    boolean isRawData();

    SchemaField getFieldRef();

    Object resolve(RestSession session, Value item);

    DataType getType2();

    Table getTableInfo();
}
