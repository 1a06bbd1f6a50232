package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types;

import java.sql.Types;

/**
 * The type of the NULL literal (HSQLDB's NullType): one instance serves all.
 */
public final class NullLimits extends TypeLimits {

    private static final NullLimits INSTANCE = new NullLimits();

    private NullLimits() {
        super(Types.NULL, 0, 0, Types.NULL);
    }

    public static NullLimits getInstance() {
        return INSTANCE;
    }

    /** Every value of the NULL type is null. */
    @Override
    public Object convertValue(Object session, Object value, ColumnType otherType) {
        return null;
    }
}
