package com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol;

/** A value of a TEXT column: a BSON string. */
class TextElement extends BsonStringElement
{
    TextElement(String fieldName, String value)
    {
        super(fieldName, value);
    }
}
