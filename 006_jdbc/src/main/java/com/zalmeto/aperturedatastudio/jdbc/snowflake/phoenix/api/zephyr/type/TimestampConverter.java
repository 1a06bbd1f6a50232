package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type;

/**
 * Shared instance for timestamp columns of the ELOQUADATETIME kind; keeps DateTimeHandler's behaviour and adds no members.
 */
public class TimestampConverter extends DateTimeHandler {

    public static final TimestampConverter INSTANCE = new TimestampConverter();

}
