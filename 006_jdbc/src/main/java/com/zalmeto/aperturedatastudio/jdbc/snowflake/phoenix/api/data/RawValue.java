/*
 * Holds text that is emitted verbatim, without quotes, and reports it as the JSON column type. Its
 * binary form is a tag, a length and the text.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.ByteBuilder;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ColumnType;

public class RawValue extends DataValue implements DataItem<String> {
    private String data;

    RawValue(final String _name, final String _data) {
        super(_name);
        this.data = _data;
    }

    @Override
    public ColumnType getValueType() {
        return ColumnType.JSON;
    }

    @Override
    public String getData() {
        return data;
    }

    @Override
    public StringBuilder appendValue(final StringBuilder _buffer, final boolean named) {
        // Unlike the other values, the name is skipped even when named is true if StringUtils
        // reports it empty, so unnamed list elements print bare.
        if (named && !StringUtils.isEmpty(_name)) {
            appendName(_buffer);
        }
        _buffer.append(data);
        return _buffer;
    }

    @Override
    public String toString() {
        return _name + ":Raw:\u00ab" + data + '\u00bb';
    }

    public static final void encodeRaw(final ByteBuilder _buffer, final String _data) {
        // type tag for a string, followed by its length and text
        _buffer.appendByte((byte) 115);
        // The length is the String's char count in UTF-16 units, taken before appendText writes
        // the characters.
        _buffer.appendInt(_data.length());
        _buffer.appendText(_data);
    }

    @Override
    public void writeTo(final ByteBuilder _buffer) {
        encodeRaw(_buffer, data);
    }

}
