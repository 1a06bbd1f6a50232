package com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.network.RequestBuffer;

/**
 * An embedded document, such as {"$set": {...}} or a command's sub-document.
 */
public class BsonCommand extends BsonElement
{
    private final BsonDocument document = new BsonDocument();

    public BsonCommand(String fieldName)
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
        return BsonType.OBJECT_TYPE;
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
