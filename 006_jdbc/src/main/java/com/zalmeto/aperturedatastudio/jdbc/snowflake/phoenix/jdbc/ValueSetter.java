/*
 * Type codes 51 to 61 for the value classes, and setValue, the single method each implementing
 * class provides to load a value from an object.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.jdbc;

import java.sql.SQLException;

public interface ValueSetter {
    int TYPE_SMALL = 51;
    int TYPE_INT = 52;
    int TYPE_DOUBLE = 53;
    int TYPE_FIXED = 54;
    int TYPE_TEXT = 55;
    int TYPE_LONG = 56;

    int TYPE_BINARY = 57;
    int TYPE_TIMESTAMP_LTZ = 58;
    int TYPE_TIMESTAMP_NTZ = 59;
    int TYPE_TIME = 60;
    int TYPE_BOOLEAN = 61;

    void setValue(Object value) throws SQLException;
}
