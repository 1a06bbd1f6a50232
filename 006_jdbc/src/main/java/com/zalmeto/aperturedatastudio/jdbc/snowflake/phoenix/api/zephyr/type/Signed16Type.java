package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type;

/**
 * Shared instance for signed 16-bit columns; keeps ShortType's behaviour and adds no members.
 */
public class Signed16Type extends ShortType {

    public static final Signed16Type INSTANCE = new Signed16Type();

}
