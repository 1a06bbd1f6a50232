package com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.network.RequestBuffer;

/**
 * An array; its elements are written under the names they were given, normally "0", "1", ...
 */
public class BsonArray extends BsonElement
{
    private final BsonDocument document = new BsonDocument();

    public BsonArray(String fieldName)
    {
        super(fieldName);
    }

    public void add(BsonElement element)
    {
        document.addElement(element);
    }

    public void addElement(BsonElement element)
    {
        document.addElement(element);
    }

    @Override
    byte getType()
    {
        return BsonType.ARRAY_TYPE;
    }

    @Override
    int getValueLength()
    {
        return document.getLength();
    }

    @Override
    void writeValue(RequestBuffer buf)
    {
        document.writeTo(buf);
    }
}
