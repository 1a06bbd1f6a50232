package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types;

/**
 * An INTERVAL type (codes 101 YEAR to 113 MINUTE TO SECOND) with its leading precision and
 * fractional-second scale.
 */
public final class IntervalType extends SqlTypes {

    private static final String[] NAMES = {"YEAR", "MONTH", "DAY", "HOUR", "MINUTE", "SECOND", "YEAR TO MONTH",
            "DAY TO HOUR", "DAY TO MINUTE", "DAY TO SECOND", "HOUR TO MINUTE", "HOUR TO SECOND", "MINUTE TO SECOND"};

    private IntervalType(int typeCode, long precision, int scale, int nativeTypeId) {
        super(typeCode, precision, scale, nativeTypeId);
    }

    public static IntervalType create(int typeCode, long precision, int scale, int nativeTypeId) {
        return new IntervalType(typeCode, precision, scale, nativeTypeId);
    }

    @Override
    public boolean isInterval() {
        return true;
    }

    @Override
    public String getTypeName() {
        int i = typeCode - SQL_INTERVAL_YEAR;
        return "INTERVAL " + (i >= 0 && i < NAMES.length ? NAMES[i] : "");
    }
}
