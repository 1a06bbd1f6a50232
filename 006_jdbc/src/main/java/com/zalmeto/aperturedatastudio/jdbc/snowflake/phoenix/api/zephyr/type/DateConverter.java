package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type;

/**
 * Shared instance for date columns of the FUNGIBLEDATE kind; keeps DateType's behaviour and adds no members.
 */
public class DateConverter extends DateType {

    public static final DateConverter INSTANCE = new DateConverter();

}
