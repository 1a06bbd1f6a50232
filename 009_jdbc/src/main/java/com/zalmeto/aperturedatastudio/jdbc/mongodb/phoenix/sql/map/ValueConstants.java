package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.map;

/**
 * Shared constant values.
 */
public final class ValueConstants {

    /** The arguments of a statement run without parameters. */
    public static final Object[] EMPTY_ARGUMENTS = ValuePool.EMPTY_OBJECT_ARRAY;

    private ValueConstants() {
    }
}
