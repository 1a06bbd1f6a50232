package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import java.sql.Types;

/** A value of type DOUBLE on its own, as the clones of DoubleBaseData are. */
public class DoubleData extends DoubleBaseData
{
    public DoubleData(BaseConnection connection)
    {
        super(connection, Types.DOUBLE);
    }
}
