/*
 * Column value built on BooleanData under the TYPE_FIXED code. setValue hands any object to the
 * inherited setObject with that code.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.jdbc;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BooleanData;

import java.sql.SQLException;

public class FixedValue extends BooleanData implements ValueSetter {
    public FixedValue(BaseConnection connection) {
        super(connection, TYPE_FIXED);
    }

    @Override
    public void setValue(Object value) throws SQLException {
        setObject(TYPE_FIXED, value);
    }
}
