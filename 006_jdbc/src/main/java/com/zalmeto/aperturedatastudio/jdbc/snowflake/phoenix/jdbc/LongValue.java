/*
 * Holds a long column value. setValue hands any object to the inherited setObject with TYPE_LONG
 * and leaves the conversion to that method.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.jdbc;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.LongBaseData;

import java.sql.SQLException;

public class LongValue extends LongBaseData implements ValueSetter {
    public LongValue(BaseConnection connection) {
        super(connection, TYPE_LONG);
    }

    @Override
    public void setValue(Object value) throws SQLException {
        setObject(TYPE_LONG, value);
    }
}
