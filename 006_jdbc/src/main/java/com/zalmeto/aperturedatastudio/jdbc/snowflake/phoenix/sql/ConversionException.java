package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

/**
 * A column of a result the engine computes itself, such as the status rows of a bulk load: it
 * comes from no table and has no name of its own.
 */
public class ConversionException extends ResultColumn {

    public ConversionException() {
        super(null, null, null, null);
    }
}
