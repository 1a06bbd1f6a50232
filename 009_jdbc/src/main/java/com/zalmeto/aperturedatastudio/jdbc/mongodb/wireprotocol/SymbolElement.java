package com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol;

/** A symbol, laid out as a string. */
class SymbolElement extends BsonStringElement
{
    SymbolElement(String fieldName, String value)
    {
        super(fieldName, value);
    }

    @Override
    byte getType()
    {
        return BsonType.SYMBOL_TYPE;
    }
}
