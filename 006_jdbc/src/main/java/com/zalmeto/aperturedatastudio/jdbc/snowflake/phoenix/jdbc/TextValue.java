/*
 * Holds a column value under the TYPE_TEXT code. The constructor sets the connection and type
 * itself, and setValue passes any object to the setObject inherited from AbstractObjectValue.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.jdbc;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.AbstractObjectValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseConnection;

import java.sql.SQLException;

public class TextValue extends AbstractObjectValue implements ValueSetter {

    protected TextValue(BaseConnection connection) {
        setConnection(connection);
        type = TYPE_TEXT;
    }

    @Override
    public void setValue(Object value) throws SQLException {
        setObject(ValueSetter.TYPE_TEXT, value);
    }
}
