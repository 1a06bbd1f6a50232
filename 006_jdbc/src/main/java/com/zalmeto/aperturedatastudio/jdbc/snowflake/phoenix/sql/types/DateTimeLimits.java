package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types;

/**
 * A date, time or timestamp type (HSQLDB's DateTimeType): its group (TIME for the time types,
 * TIMESTAMP for the others) and the digits of its fraction of a second.
 */
public class DateTimeLimits extends TypeLimits {

    /** java.sql.Types.TIME for the time types, TIMESTAMP for dates and timestamps. */
    public final int typeGroup;

    public DateTimeLimits(int typeGroup, int typeCode, int fractionDigits, int typeId) {
        super(typeCode, defaultPrecision(typeCode) + (fractionDigits > 0 ? fractionDigits + 1 : 0), fractionDigits,
            typeId);
        this.typeGroup = typeGroup;
    }

    @Override
    public boolean isDateTime() {
        return true;
    }
}
