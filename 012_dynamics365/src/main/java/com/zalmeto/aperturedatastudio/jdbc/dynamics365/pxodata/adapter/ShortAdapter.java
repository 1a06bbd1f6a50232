/*
 * Maps OData Int16 values to Short. convert accepts Integer, String or Short, parseValue reads an
 * integer or null JSON token, and toPrimitiveValue builds an Int16.
 */
package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter;

import org.apache.olingo.client.api.domain.ClientObjectFactory;
import org.apache.olingo.client.api.domain.ClientPrimitiveValue;

import java.io.IOException;

public class ShortAdapter extends AbstractValueAccessor<Short> {

    /**
     * Shared instance; the class declares no fields of its own.
     */
    public static final AbstractValueAccessor<Short> shortAdapter = new ShortAdapter();

    public ShortAdapter() {

    }

    @Override
    public Short convert(Object javaObject, PxoDataProperty property, ODataSession session) {
        if (javaObject instanceof Integer) {
            // Parsed from its text, so an out-of-range Integer throws NumberFormatException instead
            // of wrapping.
            return Short.valueOf(javaObject.toString());
        }
        if (javaObject instanceof String) {
            // As with the Integer path, text outside -32768..32767 throws NumberFormatException.
            return Short.valueOf((String) javaObject);
        }
        // A Short is returned as given; it is checked after Integer and String, but the order does
        // not change the result since the types are disjoint.
        if (javaObject instanceof Short) {
            return (Short) javaObject;
        }
        throw unexpectedTypeError(session, javaObject);
    }

    @Override
    public ClientPrimitiveValue toPrimitiveValue(Short value, PxoDataProperty property, ClientObjectFactory factory, ODataSession session) {
        return factory.newPrimitiveValueBuilder().buildInt16(value);
    }

    /**
     * Advances to the next token and accepts only an unquoted integer or a JSON null. Quoted
     * numbers such as "7" go to the type error, unlike in convert.
     */
    public Short readJsonShort(com.fasterxml.jackson.core.JsonParser parser, PxoDataProperty property, ODataSession session)
        throws java.io.IOException
    {
        com.fasterxml.jackson.core.JsonToken json = parser.nextToken();
        if (json == com.fasterxml.jackson.core.JsonToken.VALUE_NUMBER_INT) {
            return Short.valueOf(parser.getShortValue());
        }
        if (json == com.fasterxml.jackson.core.JsonToken.VALUE_NULL) {
            return null;
        }
        throw unexpectedTypeError(session, parser.getText());
    }

    @Override
    public Short parseValue(com.fasterxml.jackson.core.JsonParser parser, PxoDataProperty property, ODataSession session) throws IOException {
        return readJsonShort(parser, property, session);
    }
}
