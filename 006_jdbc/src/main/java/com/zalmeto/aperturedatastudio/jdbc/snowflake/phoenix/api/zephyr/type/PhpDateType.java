package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type;

/**
 * Shared instance for date columns with PHP-style formatting; keeps DateParser's behaviour and adds no members.
 */
public class PhpDateType extends DateParser {

    public static final PhpDateType INSTANCE = new PhpDateType();

}
