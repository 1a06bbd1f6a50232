/*
 * Maps OData Int32 values to Integer. convert accepts Integer, Short or numeric text, parseValue
 * reads an integer or null JSON token, and toPrimitiveValue builds an Int32 for Olingo.
 */
package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter;

import org.apache.olingo.client.api.domain.ClientObjectFactory;
import org.apache.olingo.client.api.domain.ClientPrimitiveValue;

import java.io.IOException;

public class IntegerAdapter extends AbstractValueAccessor<Integer> {

    /**
     * Shared instance used in place of new objects; the class keeps no fields of its own.
     */
    public static final AbstractValueAccessor<Integer> integerAdapter = new IntegerAdapter();

    public IntegerAdapter() {

    }

    @Override
    public Integer convert(Object javaObject, PxoDataProperty property, ODataSession session) {
        if (javaObject instanceof Integer) {
            return (Integer)javaObject;
        }
        // Text such as 12.0, or a value outside the int range, throws NumberFormatException.
        if (javaObject instanceof String) {
            return Integer.valueOf((String)javaObject);
        }
        if (javaObject instanceof Short) {
            return ((Short)javaObject).intValue();
        }
        throw unexpectedTypeError(session, javaObject);
    }

    @Override
    public ClientPrimitiveValue toPrimitiveValue(Integer value, PxoDataProperty property, ClientObjectFactory factory, ODataSession session) {
        return factory.newPrimitiveValueBuilder().buildInt32(value);
    }

    /**
     * Advances to the next token and accepts only an unquoted integer or null. A float token or a
     * quoted number such as "5" goes to the type error.
     */
    public Integer readJsonInteger(com.fasterxml.jackson.core.JsonParser parser, PxoDataProperty property, ODataSession session)
        throws java.io.IOException
    {
        com.fasterxml.jackson.core.JsonToken json = parser.nextToken();
        if (json == com.fasterxml.jackson.core.JsonToken.VALUE_NUMBER_INT) {
            return Integer.valueOf(parser.getIntValue());
        }
        if (json == com.fasterxml.jackson.core.JsonToken.VALUE_NULL) {
            return null;
        }
        throw unexpectedTypeError(session, parser.getText());
    }

    @Override
    public Integer parseValue(com.fasterxml.jackson.core.JsonParser parser, PxoDataProperty property, ODataSession session) throws IOException {
        return readJsonInteger(parser, property, session);
    }


}
