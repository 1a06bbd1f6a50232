package com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol;

/** JavaScript code, laid out as a string. */
class CodeElement extends BsonStringElement
{
    CodeElement(String fieldName, String value)
    {
        super(fieldName, value);
    }

    @Override
    byte getType()
    {
        return BsonType.JAVASCRIPT_TYPE;
    }
}
