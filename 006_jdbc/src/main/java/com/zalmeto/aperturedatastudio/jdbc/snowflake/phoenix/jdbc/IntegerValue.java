/*
 * Holds an int column value. setValue routes through the overridden setObject, which accepts any
 * Number.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.jdbc;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.IntegerBaseData;

import java.sql.SQLException;

public class IntegerValue extends IntegerBaseData implements ValueSetter {
    protected IntegerValue(BaseConnection connection) {
        super(connection, TYPE_INT);
    }

    @Override
    public void setValue(Object value) throws SQLException {
        setObject(TYPE_INT, value);
    }

    @Override
    public void setObject(int sqlType, Object value) throws SQLException {
        if (value == null)
            isNull = true;
        else {
            // Non-Number input throws ClassCastException. intValue narrows, so Long 4,294,967,297
            // gives 1 and Double 2.9 gives 2. The sqlType argument is not consulted.
            Number number = (Number)value;
            intValue = number.intValue();
            isNull = false;
        }
        hasCachedValue = false;
        cachedValue = null;
    }
}
