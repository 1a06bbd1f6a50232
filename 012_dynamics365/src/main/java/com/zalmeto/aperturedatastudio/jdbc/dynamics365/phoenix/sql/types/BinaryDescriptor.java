package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.sql.types;

/** Storage of binary values. */
public class BinaryDescriptor extends DataDescriptor
{
    public BinaryDescriptor(int sqlType, long octetLength, int nativeType)
    {
        super(sqlType, octetLength, 0, nativeType);
    }

    @Override
    public boolean isBinary()
    {
        return true;
    }
}
