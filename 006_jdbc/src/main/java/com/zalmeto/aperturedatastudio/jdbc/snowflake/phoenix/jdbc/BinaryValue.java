/*
 * Holds a binary column value. setValue loads it from a ByteArrayValue wrapper; any other non-null
 * argument type throws ClassCastException.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.jdbc;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.AbstractBinaryValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.ByteArrayValue;

import java.sql.SQLException;

public class BinaryValue extends AbstractBinaryValue implements ValueSetter {

    protected BinaryValue(BaseConnection connection) {
        setConnection(connection);
        type = TYPE_BINARY;
    }

    @Override
    public void setValue(Object value) throws SQLException {
        if (value == null)
            clearValue();
        else {
            ByteArrayValue byteData = (ByteArrayValue) value;
            byte[] bytes = byteData.getBytes();
            // Drops the cached conversion so a later read is rebuilt from the new bytes, not the
            // previous ones.
            hasCachedValue = false;
            cachedValue = null;
            // A wrapper holding a null array makes the value NULL. Otherwise the array from
            // getBytes is kept as is, with no copy made here.
            if (bytes == null) {
                isNull = true;
                data = null;
            } else {
                isNull = false;
                data = bytes;
            }
        }
    }
}
