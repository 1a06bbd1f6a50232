package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type;

/**
 * Shared instance for long binary columns; keeps BinaryTypeHandler's behaviour and adds no members.
 */
public class LongVarBinaryType extends BinaryTypeHandler {

    public static final LongVarBinaryType INSTANCE = new LongVarBinaryType();

}
