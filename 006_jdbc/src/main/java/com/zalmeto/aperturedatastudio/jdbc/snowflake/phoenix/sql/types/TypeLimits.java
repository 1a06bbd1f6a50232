package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types;

/**
 * An engine type the type factory made for a driver type (HSQLDB's Type with its kind): what kind
 * of type it is, so a copy of it can be made with another length or scale.
 */
public abstract class TypeLimits extends ColumnType {

    protected TypeLimits(int typeCode, long length, int scale, int typeId) {
        super(typeCode, length, scale, typeId);
    }

    public boolean isNumeric() {
        return false;
    }

    public boolean isDateTime() {
        return false;
    }

    public boolean isBoolean() {
        return false;
    }

    /** Binary and bit types: a length and no scale. */
    public boolean isSized() {
        return false;
    }

    /** Interval types: a leading precision and a fraction scale. */
    public boolean isScaled() {
        return false;
    }

    /** The comparator of a collated type, null for any other. */
    public AbstractStringComparator getComparator() {
        return null;
    }
}
