package com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.network.RequestBuffer;

/** A boolean: one byte, 0 or 1. */
class BooleanElement extends BsonElement
{
    private final byte value;

    BooleanElement(String fieldName, byte value)
    {
        super(fieldName);
        this.value = value;
    }

    @Override
    byte getType()
    {
        return BsonType.BOOLEAN_TYPE;
    }

    @Override
    int getValueLength()
    {
        return 1;
    }

    @Override
    void writeValue(RequestBuffer buf)
    {
        buf.writeByte(value);
    }
}
