/*
 * Holds a column value under the TYPE_SMALL code. The constructor sets the connection and type
 * itself, and setValue passes any object to the setObject inherited from AbstractSmallValue.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.jdbc;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.AbstractSmallValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseConnection;

import java.sql.SQLException;

public class SmallValue extends AbstractSmallValue implements ValueSetter {
    protected SmallValue(BaseConnection connection) {
        setConnection(connection);
        type = TYPE_SMALL;
    }

    @Override
    public void setValue(Object value) throws SQLException {
        setObject(ValueSetter.TYPE_SMALL, value);
    }
}
