package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.sql.types;

/** Storage of bit strings: binary values whose length counts bits. */
public class BitDescriptor extends BinaryDescriptor
{
    public BitDescriptor(int sqlType, long bitLength, int nativeType)
    {
        super(sqlType, bitLength, nativeType);
    }
}
