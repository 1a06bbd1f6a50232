package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type;

/**
 * Shared instance for enumerated string columns, whose values ColumnTypeInfo lists; keeps StringValueConverter's behaviour and adds no members.
 */
public class StringConverter extends StringValueConverter {

    public static final StringConverter INSTANCE = new StringConverter();

}
