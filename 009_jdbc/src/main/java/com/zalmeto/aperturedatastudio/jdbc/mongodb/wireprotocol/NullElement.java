package com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.network.RequestBuffer;

/** A null: no value bytes. */
class NullElement extends BsonElement
{
    NullElement(String fieldName)
    {
        super(fieldName);
    }

    @Override
    byte getType()
    {
        return BsonType.NULL_TYPE;
    }

    @Override
    int getValueLength()
    {
        return 0;
    }

    @Override
    void writeValue(RequestBuffer buf)
    {
    }
}
