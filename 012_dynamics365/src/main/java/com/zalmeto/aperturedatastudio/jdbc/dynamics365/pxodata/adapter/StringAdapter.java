/*
 * Maps plain OData strings. convert accepts only String, and parseValue reads a JSON string or
 * null. toLiteral builds a quoted literal prefixed with the property's qualified type name.
 */
package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter;

import org.apache.olingo.client.api.domain.ClientObjectFactory;
import org.apache.olingo.client.api.domain.ClientPrimitiveValue;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.ProcessingException;

import java.io.IOException;

public class StringAdapter extends AbstractValueAccessor<String> {

    public static final AbstractValueAccessor<String> stringAdapter = new StringAdapter();

    @Override
    public String convert(Object arg, PxoDataProperty property, ODataSession session) throws ProcessingException {
        // No coercion: an Integer or Boolean goes to the type error, unlike the nullable-string
        // adapter, which turns them into text.
        if (arg instanceof String) {
            return (String) arg;
        }
        throw unexpectedTypeError(session, arg);
    }

    @Override
    public ClientPrimitiveValue toPrimitiveValue(String arg, PxoDataProperty property, ClientObjectFactory factory, ODataSession session) {
        return factory.newPrimitiveValueBuilder().setValue(arg).build();
    }
    @Override
    public String toLiteral(String arg, PxoDataProperty property, ODataSession session) {
        // Each single quote is doubled inside the quotes, so O'Neil with type name T becomes
        // T'O''Neil'. String.valueOf turns a null argument into the text null.
        return property.getTypeName().getFullQualifiedNameAsString() + "'" + String.valueOf(arg).replace("'", "''") + "'";
    }

    public String readJsonString(com.fasterxml.jackson.core.JsonParser parser, PxoDataProperty property, ODataSession session)
        throws java.io.IOException
    {
        // Empty strings are returned as empty text; no empty-to-null conversion happens here.
        com.fasterxml.jackson.core.JsonToken json = parser.nextToken();
        if (json == com.fasterxml.jackson.core.JsonToken.VALUE_STRING) {
            return parser.getText();
        }
        if (json == com.fasterxml.jackson.core.JsonToken.VALUE_NULL) {
            return null;
        }
        throw unexpectedTypeError(session, parser.getText());
    }

    @Override
    public String parseValue(com.fasterxml.jackson.core.JsonParser parser, PxoDataProperty property, ODataSession session) throws IOException {
        return readJsonString(parser, property, session);
    }
}
