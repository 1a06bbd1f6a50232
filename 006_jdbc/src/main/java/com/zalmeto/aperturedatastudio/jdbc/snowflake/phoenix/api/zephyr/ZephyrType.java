package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr;

/**
 * A native type of the service, known by its type name.
 */
public interface ZephyrType {

    String getTypeName();
}
