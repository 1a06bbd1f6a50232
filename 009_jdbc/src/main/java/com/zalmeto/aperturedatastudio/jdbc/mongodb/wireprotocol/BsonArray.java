package com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.network.RequestBuffer;

import java.util.ArrayList;

/**
 * An array, written as an embedded document with the array type. Its elements are written under
 * their positions "0", "1", ..., as BSON arrays require, whatever names they were given.
 */
public class BsonArray extends BsonCommand
{
    private final ArrayList<BsonElement> items = new ArrayList<BsonElement>();

    public BsonArray(String fieldName)
    {
        super(fieldName);
    }

    @Override
    public void add(BsonElement element)
    {
        items.add(element);
    }

    @Override
    public void addElement(BsonElement element)
    {
        items.add(element);
    }

    @Override
    byte getType()
    {
        return BsonType.ARRAY_TYPE;
    }

    @Override
    int getValueLength()
    {
        // size, then per element type byte, position name and its zero, value; then the zero
        int length = 4 + 1;
        for (int i = 0; i < items.size(); i++) {
            length += 1 + Integer.toString(i).length() + 1 + items.get(i).getValueLength();
        }
        return length;
    }

    @Override
    void writeValue(RequestBuffer buf)
    {
        buf.writeInt(getValueLength());
        for (int i = 0; i < items.size(); i++) {
            BsonElement element = items.get(i);
            buf.writeByte(element.getType());
            buf.writeCString(Integer.toString(i));
            element.writeValue(buf);
        }
        buf.writeByte((byte) 0);
    }
}
