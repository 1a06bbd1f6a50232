package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import java.sql.Types;

/** A value of type BIGINT on its own, as the clones of LongBaseData are. */
public class LongData extends LongBaseData
{
    public LongData(BaseConnection connection)
    {
        super(connection, Types.BIGINT);
    }
}
