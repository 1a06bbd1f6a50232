/*
 * Wraps a date held as a LongValue of seconds and renders it as a quoted JSON string or as a
 * binary node. In the binary form the tag 'd' is followed by a four-byte whole-day count.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.ByteBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.DataType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.LongValue;

public class DateValue extends Value implements TypedDataValue {

    private LongValue dateValue;

    DateValue(String name, LongValue value) {
        super(name);
        dateValue = value;
    }

    @Override
    public DataType getType() {
        return DataType.Date;
    }

    public LongValue getDateValue() {
        return dateValue;
    }

    @Override
    public StringBuilder appendJson(StringBuilder sb, boolean appendKey) {
        if (appendKey) {
            appendKey(sb);
        }
        // The text from asString goes between the quotes as it is, without the escaping that
        // appendQuoted applies.
        sb.append('"').append(dateValue.asString()).append('"');
        return sb;
    }

    @Override
    public String toString() {
        return _name + ":Date:" + dateValue;
    }

    public static final void writeDate(ByteBuilder b, LongValue date) {
        b.writeByte((byte) 'd');  //  beginDateNode
        // Dividing by 86400 turns seconds into whole days, e.g. 172800 becomes 2. Floor division
        // rounds toward negative infinity, and the result is narrowed to int.
        b.writeInt((int) Math.floorDiv(date.asLong(), 86400));
    }

    @Override
    public void writeTo(ByteBuilder b) {
        writeDate(b, dateValue);
    }

    @Override
    public Object getData() {
        // Returns the LongValue wrapper itself, not a converted date object.
        return getDateValue();
    }

}
