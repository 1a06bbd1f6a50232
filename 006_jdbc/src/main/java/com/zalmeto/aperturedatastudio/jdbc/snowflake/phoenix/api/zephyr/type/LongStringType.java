package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type;

/**
 * Shared instance for long string columns; keeps StringValueConverter's behaviour and adds no members.
 */
public class LongStringType extends StringValueConverter {

    public static final LongStringType INSTANCE = new LongStringType();

}
