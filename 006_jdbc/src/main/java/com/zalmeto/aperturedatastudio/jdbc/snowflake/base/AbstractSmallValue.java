package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import java.sql.SQLException;
import java.sql.Types;

/** A character value: whatever is set is held as its text. */
public class AbstractSmallValue extends AbstractObjectValue
{
    public AbstractSmallValue()
    {
        type = Types.VARCHAR;
    }

    @Override
    public void setObject(int sqlType, Object value) throws SQLException
    {
        super.setObject(sqlType, value == null ? null : value.toString());
    }
}
