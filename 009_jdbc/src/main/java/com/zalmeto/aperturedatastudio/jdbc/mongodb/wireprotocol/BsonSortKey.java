package com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.network.RequestBuffer;

/** A double, as sort directions (1, -1) and other numbers are sent. */
public class BsonSortKey extends BsonElement
{
    private final double value;

    public BsonSortKey(String fieldName, double value)
    {
        super(fieldName);
        this.value = value;
    }

    @Override
    byte getType()
    {
        return BsonType.DOUBLE_TYPE;
    }

    @Override
    int getValueLength()
    {
        return 8;
    }

    @Override
    void writeValue(RequestBuffer buf)
    {
        buf.writeDouble(value);
    }
}
