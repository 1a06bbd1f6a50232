/*
 * Base for column values read as raw bytes: readValue has the row reader fill the shared
 * ValueBuffer, adopts its array and length as the current value, and flags SQL null when they
 * equal a four-byte null literal. getStringValue then turns those bytes into a String, so it only
 * ever sees the most recent read.
 */
package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb;

import com.zalmeto.aperturedatastudio.jdbc.hive.base.BaseExceptions;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.ValueHolder;
import com.zalmeto.aperturedatastudio.jdbc.hive.util.DriverConfig;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.network.HiveThriftConstants;

import java.sql.SQLException;

public abstract class ByteBackedValue extends ValueHolder implements TypedValue {
    @SuppressWarnings("unused")
    private static String footprint = "$Revision$";

    public static int DEFAULT_CHUNK = 16;

    protected DriverConfig sourceHolder;
    protected char[] charBuffer; // conversion buffer for character values

    protected ValueBuffer valueBuffer = new ValueBuffer();// storage holding
                                                          // raw value and
                                                          // its length
    protected ResponseHandler reader;

    /**
     * Seeds the buffer with the holder's initial array and length; rows come from the statement's
     * handler, or, in the next constructor, from the connection's serverProtocol.
     */
    public ByteBackedValue(HoneycombStatement statement, int type, int max) {
        super(((HiveConnection) statement.baseConnection).connection, type, max);
        valueBuffer.dataBuffer = this.data;
        valueBuffer.length = this.dataLength;
        this.reader = statement.handler;
    }

    public ByteBackedValue(HiveConnection hivecon, int type, int max) {
        super(hivecon.connection, type, max);
        valueBuffer.dataBuffer = this.data;
        valueBuffer.length = this.dataLength;
        this.reader = hivecon.serverProtocol;
    }

    @Override
    public int getType() {
        return this.type;
    }

    /**
     * True only when value has exactly dataLength bytes and each one equals the stored byte,
     * checked from the end backwards.
     */
    protected boolean matchesBuffer(byte[] value) {
        int offset = 0;
        int len = value.length;
        if (len == this.dataLength) {
            byte[] provided = this.data;
            offset = len - 1;
            for (; offset >= 0; offset--) {
                if (value[offset] != provided[offset]) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public String getStringValue(int columnIndex, BaseExceptions exceptions) throws SQLException {
        if (this.isNull)
            return null;
        char[] cb = this.charBuffer;
        byte[] values = this.data;
        if (null == cb) {
            cb = this.charBuffer = new char[values.length];
        } else if (cb.length < values.length) {
            cb = this.charBuffer = new char[values.length + 16];
        }
        int length = this.dataLength;
        int offset = 0;
        while (offset < length) {
            cb[offset] = ((char) values[offset]);
            offset++;
        }
        return new String(cb, 0, length);
    }

    @Override
    public int readValue(int row, boolean skip) throws SQLException {
        ValueBuffer valueBuffer = this.valueBuffer;
        int skipped = 0;
        if (skip) {
            this.reader.skipRows(valueBuffer, row);
        }else {
            int last_row = this.reader.fetchRow(valueBuffer, row);
            skipped = row - (last_row + 1);
        }
        this.data = valueBuffer.dataBuffer;
        this.dataLength = valueBuffer.length;
        // a four-byte value matching the null literal marks a null value
        if (4 == this.dataLength) {
            // Type code 159 is checked against the lowercase literal, every other type against the
            // uppercase one.
            if (159 == this.type) {
                this.isNull = matchesBuffer(HiveThriftConstants.NULL_LITERAL_LOWER);
            }else {
                this.isNull = matchesBuffer(HiveThriftConstants.NULL_LITERAL_UPPER);
            }
        }else {
            this.isNull = false;
        }
        return skipped;
    }
}
