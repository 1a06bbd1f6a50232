package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import java.sql.Types;

/** A value of type TINYINT on its own, as the clones of ByteData are. */
public class ByteVariant extends ByteData
{
    public ByteVariant(BaseConnection connection)
    {
        super(connection, Types.TINYINT);
    }
}
