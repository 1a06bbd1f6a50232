package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types;

/**
 * A binary type of a given length (HSQLDB's BinaryType).
 */
public class SizedLimits extends TypeLimits {

    public SizedLimits(int typeCode, long length, int typeId) {
        super(typeCode, length, 0, typeId);
    }

    @Override
    public boolean isSized() {
        return true;
    }
}
