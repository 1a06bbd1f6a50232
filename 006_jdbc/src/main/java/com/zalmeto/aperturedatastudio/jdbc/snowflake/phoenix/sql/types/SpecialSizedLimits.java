package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types;

/**
 * A bit string type of a given length (HSQLDB's BitType): sized like a binary type, its length
 * counted in bits.
 */
public class SpecialSizedLimits extends SizedLimits {

    public SpecialSizedLimits(int typeCode, long length, int typeId) {
        super(typeCode, length, typeId);
    }

    /** The bytes a value of the type takes. */
    public long byteLength() {
        return (length + 7) / 8;
    }
}
