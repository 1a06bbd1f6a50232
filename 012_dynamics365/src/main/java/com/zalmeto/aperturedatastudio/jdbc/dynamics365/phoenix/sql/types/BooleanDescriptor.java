package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.sql.types;

/** Storage of boolean values. */
public class BooleanDescriptor extends DataDescriptor
{
    public BooleanDescriptor(int nativeType)
    {
        super(16, 1, 0, nativeType);
    }

    @Override
    public boolean isBoolean()
    {
        return true;
    }
}
