package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import java.sql.Types;

/** A value of type INTEGER on its own, as the clones of IntegerBaseData are. */
public class IntegerData extends IntegerBaseData
{
    public IntegerData(BaseConnection connection)
    {
        super(connection, Types.INTEGER);
    }
}
