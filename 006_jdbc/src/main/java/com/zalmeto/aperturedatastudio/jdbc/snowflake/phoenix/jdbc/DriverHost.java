package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.jdbc;

/**
 * Anchor of the resources of the JDBC layer (cloud.properties, the CloudLocal messages), which
 * are loaded relative to this class.
 */
public final class DriverHost {
    private DriverHost() {
    }
}
