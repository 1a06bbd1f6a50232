/*
 * Handles string properties whose empty text may be turned into null. When the session's
 * treat-empty-values-as-nulls option is on and the property is nullable, both convert and
 * readJsonString return null for empty text. Integer and Boolean inputs are turned into their
 * text, and toJsonValue URL-encodes the value.
 */
package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter;

import org.apache.olingo.client.api.domain.ClientObjectFactory;
import org.apache.olingo.client.api.domain.ClientPrimitiveValue;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.UrlEncoder;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.core.StreamUtils;

import java.io.IOException;

public class NullableStringAdapter extends AbstractValueAccessor<String> {

    public static final AbstractValueAccessor<String> nullableStringAdapter = new NullableStringAdapter();

    public NullableStringAdapter() {

    }

    @Override
    public String convert(Object javaObject, PxoDataProperty property, ODataSession session) {
        if (javaObject instanceof String) {
            // Both conditions must hold: with the option off, or on a non-nullable property, an
            // empty string is returned as is.
            if (session.isTreatEmptyValuesAsNullsSet()) {
                if ((property.isNullable()) && (StreamUtils.isEmpty((String)javaObject))) {
                    return null;
                }
            }
            return (String)javaObject;
        }
        if (javaObject instanceof Integer) {
            // Integer 5 becomes "5" and Boolean true becomes "true"; neither goes through the
            // empty-to-null check.
            return ((Integer)javaObject).toString();
        }
        if (javaObject instanceof Boolean) {
            return ((Boolean)javaObject).toString();
        }
        throw unexpectedTypeError(session, javaObject);
    }

    @Override
    public ClientPrimitiveValue toPrimitiveValue(String value, PxoDataProperty property, ClientObjectFactory factory, ODataSession session) {
        // The builder is given only the value, with no type set, unlike the GUID adapter which
        // sets Guid explicitly.
        return factory.newPrimitiveValueBuilder().setValue(value).build();
    }

    @Override
    public String toJsonValue(String value, PxoDataProperty property, ODataSession session) {
        // spaces must be "%20" rather than "+" inside the URI
        String encoded = UrlEncoder.encode(value);
        encoded = encoded.replace("+", "%20");
        return encoded;
    }

    public String readJsonString(com.fasterxml.jackson.core.JsonParser parser, PxoDataProperty property, ODataSession session)
            throws java.io.IOException
    {
        // Applies the same empty-to-null rule as convert, here to a JSON string token. A JSON null
        // gives null whatever the settings, and any other token goes to the type error.
        com.fasterxml.jackson.core.JsonToken json = parser.nextToken();
        if (json == com.fasterxml.jackson.core.JsonToken.VALUE_STRING) {
            String text = parser.getText();
            if (session.isTreatEmptyValuesAsNullsSet()) {
                if ((property.isNullable()) && (StreamUtils.isEmpty(text))) {
                    return null;
                }
            }
            return text;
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
