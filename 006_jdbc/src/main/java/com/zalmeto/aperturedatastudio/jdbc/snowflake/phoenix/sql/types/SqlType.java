package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.AggregateContext;

/**
 * An engine SQL type as the query layer hands it around: its code, size and collation, and the
 * conversion of values to it.
 */
public interface SqlType extends AggregateContext {

    /** Converts a value of otherType to a value of this type. */
    Object convertValue(Object session, Object value, ColumnType otherType);
}
