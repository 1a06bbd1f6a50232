package com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.network.RequestBuffer;

/** A UTC datetime in milliseconds since 1970. */
class DateTimeElement extends BsonElement
{
    private final long millis;

    DateTimeElement(String fieldName, long millis)
    {
        super(fieldName);
        this.millis = millis;
    }

    @Override
    byte getType()
    {
        return BsonType.DATE_TYPE;
    }

    @Override
    int getValueLength()
    {
        return 8;
    }

    @Override
    void writeValue(RequestBuffer buf)
    {
        buf.writeLong(millis);
    }
}
