package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import java.sql.Types;

/** A value of type REAL on its own, as the clones of FloatBaseData are. */
public class FloatData extends FloatBaseData
{
    public FloatData(BaseConnection connection)
    {
        super(connection, Types.REAL);
    }
}
