/*
 * Holds a boolean column value as a single byte, taken from the first byte of a ByteArrayValue.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.jdbc;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.ByteData;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.ByteArrayValue;

import java.sql.SQLException;

public class BooleanValue extends ByteData implements ValueSetter {
    public BooleanValue(BaseConnection connection) {
        super(connection, TYPE_BOOLEAN);
    }

    @Override
    public void setValue(Object value) throws SQLException {
        if (value == null)
            clearValue();
        else {
            ByteArrayValue byteData = (ByteArrayValue) value;
            byte[] bytes = byteData.getBytes();
            // Any non-zero first byte maps to 1, so 0x02 gives 1. An empty array throws
            // ArrayIndexOutOfBoundsException.
            byteValue = bytes[0] == 0 ? (byte)0 : (byte)1; // Booleans are stored as byte values.
            isNull = false;
        }
    }
}
