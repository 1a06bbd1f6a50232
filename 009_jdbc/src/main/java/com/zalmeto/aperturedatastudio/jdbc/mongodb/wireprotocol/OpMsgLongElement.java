package com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.network.RequestBuffer;

/** A 64-bit integer, as cursor ids are sent. */
public class OpMsgLongElement extends BsonElement
{
    private final long value;

    public OpMsgLongElement(String fieldName, long value)
    {
        super(fieldName);
        this.value = value;
    }

    @Override
    byte getType()
    {
        return BsonType.BIGINT_TYPE;
    }

    @Override
    int getValueLength()
    {
        return 8;
    }

    @Override
    void writeValue(RequestBuffer buf)
    {
        buf.writeLong(value);
    }
}
