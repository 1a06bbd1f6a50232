package com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.network.RequestBuffer;

/** A 32-bit integer. */
public class BsonInt32Element extends BsonElement
{
    private final int value;

    public BsonInt32Element(String fieldName, int value)
    {
        super(fieldName);
        this.value = value;
    }

    @Override
    byte getType()
    {
        return BsonType.INTEGER_TYPE;
    }

    @Override
    int getValueLength()
    {
        return 4;
    }

    @Override
    void writeValue(RequestBuffer buf)
    {
        buf.writeInt(value);
    }
}
