package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types;

import java.sql.Types;

/**
 * The BOOLEAN type (HSQLDB's BooleanType).
 */
public class BooleanLimits extends TypeLimits {

    public BooleanLimits(int typeId) {
        super(Types.BOOLEAN, 1, 0, typeId);
    }

    @Override
    public boolean isBoolean() {
        return true;
    }
}
