package com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol;

/**
 * An array; its elements are written under the names they were given, normally "0", "1", ...
 * It is written as an embedded document with the array type.
 */
public class BsonArray extends BsonCommand
{
    public BsonArray(String fieldName)
    {
        super(fieldName);
    }

    @Override
    byte getType()
    {
        return BsonType.ARRAY_TYPE;
    }
}
