package com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.network.RequestBuffer;

import java.nio.charset.StandardCharsets;

/** A UTF-8 string: its length with the terminating zero, the bytes, the zero. */
public class BsonStringElement extends BsonElement
{
    private final byte[] value;

    public BsonStringElement(String fieldName, String value)
    {
        super(fieldName);
        this.value = value.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    byte getType()
    {
        return BsonType.STRING_TYPE;
    }

    @Override
    int getValueLength()
    {
        return 4 + value.length + 1;
    }

    @Override
    void writeValue(RequestBuffer buf)
    {
        buf.writeInt(value.length + 1);
        buf.writeBytes(value, value.length);
        buf.writeByte((byte) 0);
    }
}
