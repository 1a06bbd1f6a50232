package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type;

/**
 * Shared instance for long variable character columns; keeps StringValueConverter's behaviour and adds no members.
 */
public class LongVarCharType extends StringValueConverter {

    public static final LongVarCharType INSTANCE = new LongVarCharType();

}
