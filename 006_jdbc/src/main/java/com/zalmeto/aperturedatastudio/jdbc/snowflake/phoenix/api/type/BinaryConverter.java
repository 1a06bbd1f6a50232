package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type;

/**
 * Tags the value accessors of the binary types (BINARY, LONGVARBINARY).
 */
public interface BinaryConverter<TV, TF, TC> extends TypeAccessor<TV, TF, TC> {
}
