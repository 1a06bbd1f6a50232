package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.sql.types;

/** Storage of intervals: leading field precision (days) and fractional seconds precision. */
public class IntervalDescriptor extends DataDescriptor
{
    private IntervalDescriptor(int sqlType, long daysPrecision, int secondsPrecision, int nativeType)
    {
        super(sqlType, daysPrecision, secondsPrecision, nativeType);
    }

    public static IntervalDescriptor create(int sqlType, long daysPrecision, int secondsPrecision, int nativeType)
    {
        return new IntervalDescriptor(sqlType, daysPrecision, secondsPrecision, nativeType);
    }

    @Override
    public boolean isInterval()
    {
        return true;
    }
}
