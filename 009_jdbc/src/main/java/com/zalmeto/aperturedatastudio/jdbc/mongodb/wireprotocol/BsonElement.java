package com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.network.RequestBuffer;

import java.nio.charset.StandardCharsets;

/**
 * One element of a BSON document being written: type byte, zero-terminated UTF-8 name, value.
 */
public abstract class BsonElement
{
    final String fieldName;
    private final int nameLength;

    protected BsonElement(String fieldName)
    {
        this.fieldName = fieldName;
        this.nameLength = fieldName.getBytes(StandardCharsets.UTF_8).length;
    }

    public String getName()
    {
        return fieldName;
    }

    /** The BSON type code (see BsonType). */
    abstract byte getType();

    abstract int getValueLength();

    abstract void writeValue(RequestBuffer buf);

    /** Bytes of the whole element when written. */
    public int getLength()
    {
        return 1 + nameLength + 1 + getValueLength();
    }

    public void writeTo(RequestBuffer buf)
    {
        buf.writeByte(getType());
        buf.writeCString(fieldName);
        writeValue(buf);
    }
}
