package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.sql.types;

/** Storage of number values. */
public class NumberDescriptor extends DataDescriptor
{
    public NumberDescriptor(int sqlType, long precision, int scale, int nativeType)
    {
        super(sqlType, precision, scale, nativeType);
    }

    @Override
    public boolean isNumber()
    {
        return true;
    }
}
