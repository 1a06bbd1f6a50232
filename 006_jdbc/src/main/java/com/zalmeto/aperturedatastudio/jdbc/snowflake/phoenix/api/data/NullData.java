/*
 * Represents an absent value as a DataValue whose data is null, printed as null in text output and
 * encoded as one tag byte in binary output. writeNull is static so that containers such as MapData
 * can emit the same byte for a null child without an instance.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.ByteBuilder;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ColumnType;

/**
 * Represents a Null value for a data item.
 */
public class NullData extends DataValue implements DataItem<Object> {
    NullData(String name) {
        super(name);
    }

    @Override
    public ColumnType getValueType() {
        return ColumnType.Null;
    }

    @Override
    public Object getData() {
        return null;
    }


    @Override
    public StringBuilder appendValue(StringBuilder b, boolean isRoot) {
        // The name is prefixed only at the root, as in MapData, so nested nulls print bare.
        if (isRoot)
            appendName(b);

        b.append("null");
        return b;
    }

    @Override
    public String toString() {
        return this._name + ":Null:null";
    }

    public static final void writeNull(ByteBuilder buffer) {
        // The tag byte is the whole encoding, and writeTo delegates here, so the instance and
        // static forms always match.
        buffer.appendByte((byte) 63);
    }

    @Override
    public final void writeTo(ByteBuilder buffer) {
        writeNull(buffer);
    }
}
