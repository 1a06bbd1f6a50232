package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types;

/**
 * A character type the type factory made for a driver type, with the comparator its values
 * compare by.
 */
public class StringLimits extends CollatedType {

    public StringLimits(AbstractStringComparator comparator, int typeCode, long length, int typeId) {
        super(typeCode, length, comparator, typeId);
    }
}
