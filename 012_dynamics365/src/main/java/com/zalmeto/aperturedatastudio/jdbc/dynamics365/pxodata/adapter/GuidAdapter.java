/*
 * Carries GUID values as String inside the driver. convert accepts a UUID or a string, and
 * parseValue reads a JSON string or null. On the way out, the string is parsed into a UUID for
 * Olingo and for JSON outside OData v2. For v2, the guid'...' literal from toLiteral is reused by
 * toJsonValue.
 */
package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter;

import org.apache.olingo.client.api.domain.ClientObjectFactory;
import org.apache.olingo.client.api.domain.ClientPrimitiveValue;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata2.adapter.DisplayText;

import java.io.IOException;

public class GuidAdapter extends AbstractValueAccessor<String> {

    public static final AbstractValueAccessor<String> guidAdapter = new GuidAdapter();

    public GuidAdapter() {

    }

    @Override
    public String convert(Object javaObject, PxoDataProperty property, ODataSession session) {
        // A UUID becomes its standard hyphenated text; a String is kept as given without checking
        // its format.
        if (javaObject instanceof java.util.UUID) {
            return ((java.util.UUID)javaObject).toString();
        } else if (javaObject instanceof String) {
            return (String) javaObject;
        } else {
            throw unexpectedTypeError(session, javaObject);
        }
    }

    @Override
    public String toLiteral(String value, PxoDataProperty property, ODataSession session) {
        if (property.isOData2()) {
            return "guid'" + value + "'";
        } else {
            return value;
        }
    }

    @Override
    public ClientPrimitiveValue toPrimitiveValue(String arg, PxoDataProperty property, ClientObjectFactory factory, ODataSession session) {
        // UUID.fromString throws IllegalArgumentException when the string is not in UUID form, so
        // a bad value fails here rather than in convert.
        java.util.UUID uuid = java.util.UUID.fromString(arg);
        return factory.newPrimitiveValueBuilder().setType(org.apache.olingo.commons.api.edm.EdmPrimitiveTypeKind.Guid).setValue(uuid).build();
    }

    @Override
    public Object toJsonValue(String javaObject, PxoDataProperty property, ODataSession session) {
        if (property.isOData2()) {
            return new DisplayText(toLiteral(javaObject, property, session));
        } else {
            return java.util.UUID.fromString(javaObject);
        }
    }

    /**
     * Parses the text into a UUID directly; property and session are not consulted.
     */
    public Object parseGuid(String text, PxoDataProperty property, ODataSession session) {
        return java.util.UUID.fromString(text);
    }

    public String readJsonString(com.fasterxml.jackson.core.JsonParser parser, PxoDataProperty property, ODataSession session)
            throws java.io.IOException
    {
        // Only a JSON string or null is accepted; a number token goes to the type error.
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
