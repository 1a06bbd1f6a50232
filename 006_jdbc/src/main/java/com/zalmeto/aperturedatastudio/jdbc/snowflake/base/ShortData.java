package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import java.sql.Types;

/** A value of type SMALLINT on its own, as the clones of AbstractShortData are. */
public class ShortData extends AbstractShortData
{
    public ShortData(BaseConnection connection)
    {
        super(connection, Types.SMALLINT);
    }
}
