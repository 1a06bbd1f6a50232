package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types;

import java.sql.Types;

/**
 * The type of the NULL literal.
 */
public final class NullType extends SqlTypes {

    private static final NullType INSTANCE = new NullType();

    private NullType() {
        super(Types.NULL, 0, 0, 0);
    }

    public static NullType instance() {
        return INSTANCE;
    }
}
