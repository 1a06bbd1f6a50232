package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type;

/**
 * Shared instance for JSON text columns; keeps StringValueConverter's behaviour and adds no members.
 */
public class JsonType extends StringValueConverter {

    public static final JsonType INSTANCE = new JsonType();

}
