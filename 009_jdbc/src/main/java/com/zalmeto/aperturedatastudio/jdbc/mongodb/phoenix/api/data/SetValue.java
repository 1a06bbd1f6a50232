/*
 * Holds a named set of values on top of ArrayValue's item storage and reports DataType.Set.
 * toString renders it as name:Set:<a,b>, and writeTo emits an 'S' tag, an int count, then each
 * item's own encoding.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.ByteBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.DataType;

public class SetValue extends ArrayValue {

    public SetValue(String name) {
        super(name);
    }

    /**
     * Get the Phoenix data type for this data object.
     *
     * @return a Phoenix-specific data type.
     */
    @Override
    public DataType getType() {
        return DataType.Set;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(_name)
                .append(":Set:<");

        boolean first = true;
        for (Value item : getItems()) {
            if (first) {
                first = false;
            } else {
                sb.append(',');
            }
            // String.valueOf prints a null item as null instead of throwing.
            sb.append(String.valueOf(item));
        }

        sb.append('>');

        return sb.toString();
    }

    @Override
    public void writeTo(ByteBuilder buf) {
        buf.writeByte((byte) 'S');

        buf.writeInt(size());
        for (Value item : getItems()) {
            // A null item still gets a null marker, so one entry is written for each item slot.
            if (item == null) {
                NullValue.writeNull(buf);
                continue;
            }
            item.writeTo(buf);
        }
    }
}
