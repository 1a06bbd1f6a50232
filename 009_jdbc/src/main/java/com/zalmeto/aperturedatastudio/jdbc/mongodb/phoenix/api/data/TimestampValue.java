/*
 * Holds a named timestamp as a LongValue and renders it as quoted JSON text, as a
 * name:Timestamp:text debug string, or as a binary record tagged 'm'.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.ByteBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.DataType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.LongValue;

public class TimestampValue extends Value implements TypedDataValue {
    private LongValue value;
    
    TimestampValue(String name, LongValue value) {
        super(name);
        this.value = value;
    }
    
    @Override
    public DataType getType() {
        // The type is fixed here, unlike BytesValue, which takes its type from the constructor.
        return DataType.Timestamp;
    }
    
    public LongValue getValue() {
        return this.value;
    }
    
    @Override
    public StringBuilder appendJson(StringBuilder json, boolean forRoot) {
        if (forRoot)
            appendKey(json);
        // JSON holds the quoted timestamp text from LongValue, as Date and Time values do.
        json.append('"').append(value).append('"');
        return json;
    }
    
    @Override
    public String toString() {
        return _name + ":Timestamp:" + value;
    }
    
    /**
     * The record is the tag 'm', then the long from asLong, then the nanos from getNanos as an
     * int. A reader must take the two numbers in this order, since the nanos are carried
     * separately from the long.
     */
    public static final void writeTimestamp(final ByteBuilder buf, LongValue timestamp) {
        buf.writeByte((byte) 'm');
        long ts = timestamp.asLong();
        buf.writeLong(ts);
        buf.writeInt(timestamp.getNanos());
    }

    @Override
    public void writeTo(ByteBuilder buf) {
        writeTimestamp(buf, value);
    }

    @Override
    public Object getData() {
        return getValue();
    }
}
