package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import java.sql.Types;

/** A value of type BOOLEAN on its own, as the clones of BooleanData are. */
public class BooleanVariant extends BooleanData
{
    public BooleanVariant(BaseConnection connection)
    {
        super(connection, Types.BOOLEAN);
    }
}
