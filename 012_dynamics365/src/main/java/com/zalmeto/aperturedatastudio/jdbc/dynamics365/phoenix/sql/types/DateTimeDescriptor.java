package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.sql.types;

/** Storage of datetime values. */
public class DateTimeDescriptor extends DataDescriptor
{
    public DateTimeDescriptor(int sqlType, int kindSqlType, int precision, int nativeType)
    {
        super(sqlType, precision, precision, nativeType);
    }

    @Override
    public boolean isDateTime()
    {
        return true;
    }
}
