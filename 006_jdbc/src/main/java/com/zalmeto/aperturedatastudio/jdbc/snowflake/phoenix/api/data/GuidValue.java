/*
 * Holds a GUID in its text form as a DataItem<String>, and turns it into 16 raw bytes only when it
 * is written to the binary stream.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.ByteBuilder;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ColumnType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.UuidCodec;

import java.util.UUID;

public class GuidValue extends DataValue implements DataItem<String> {

    private String data;

    GuidValue(final String _name, final String _data) {
        super(_name);
        this.data = _data;
    }

    @Override
    public ColumnType getValueType() {
        return ColumnType.GUID;
    }

    @Override
    public String getData() {
        return data;
    }

    @Override
    public StringBuilder appendValue(final StringBuilder _buffer, final boolean named) {
        if (named) {
            appendName(_buffer);
        }
        // Wraps the text in double quotes, whereas the numeric values append bare digits.
        _buffer.append('"').append(data).append('"');
        return _buffer;
    }

    @Override
    public String toString() {
        return _name + ":GUID:" + data;
    }

    /**
     * Copies bytes 0 to 15 of _data after the tag, so the array must hold at least 16 bytes.
     */
    public static final void encodeGuid(final ByteBuilder _buffer, final byte[] _data) {
        // type tag for a GUID, followed by its 16 bytes
        _buffer.appendByte((byte) 103);
        _buffer.appendByteRange(_data, 0, 16);
    }

    @Override
    public void writeTo(final ByteBuilder _buffer) {
        // UUID.fromString parses the stored text only here, so text that is not in UUID form fails
        // with IllegalArgumentException at write time rather than at construction.
        encodeGuid(_buffer, UuidCodec.toBytes(UUID.fromString(data)));
    }

}
