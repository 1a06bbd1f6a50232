package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types;

/**
 * The two BIT(1) values.
 */
public final class BinaryConstants {

    public static final BinaryValue TRUE = BinaryValue.BIT_TRUE;
    public static final BinaryValue FALSE = BinaryValue.BIT_FALSE;

    private BinaryConstants() {
    }
}
