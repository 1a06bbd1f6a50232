package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type;

/**
 * Shared instance for time columns with PHP-style formatting; keeps TimeType's behaviour and adds no members.
 */
public class PhpTimeType extends TimeType {

    public static final PhpTimeType INSTANCE = new PhpTimeType();

}
