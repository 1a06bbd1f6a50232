/*
 * Maps OData Boolean values to and from java.lang.Boolean through one shared accessor instance,
 * reading JSON via parseValue, which delegates to readJson.
 */
package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import org.apache.olingo.client.api.domain.ClientObjectFactory;
import org.apache.olingo.client.api.domain.ClientPrimitiveValue;

import java.io.IOException;

public class BooleanType extends AbstractValueAccessor<Boolean> {
    public static final AbstractValueAccessor<Boolean> INSTANCE = new BooleanType();

    @Override
    public Boolean convert(Object value, PxoDataProperty column, ODataSession odataSession) {
        // Only an actual Boolean is accepted; strings such as "true" and numbers such as 1 are
        // rejected as unexpected types.
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        throw unexpectedTypeError(odataSession, value);
    }

    @Override
    public ClientPrimitiveValue toPrimitiveValue(Boolean value, PxoDataProperty column, ClientObjectFactory objectFactory,
                                                 ODataSession odataSession) {
        return objectFactory.newPrimitiveValueBuilder().buildBoolean(value);
    }

    public Boolean readJson(JsonParser parser, PxoDataProperty column, ODataSession odataSession) throws IOException {
        // The JSON literals true and false map to the Boolean constants and JSON null maps to
        // null. Quoted strings and numbers fall through to the error below, which reports the
        // token text.
        final JsonToken token = parser.nextToken();
        if (token == JsonToken.VALUE_FALSE) {
            return Boolean.FALSE;
        } else if (token == JsonToken.VALUE_TRUE) {
            return Boolean.TRUE;
        } else if (token == JsonToken.VALUE_NULL) {
            return null;
        }
        throw unexpectedTypeError(odataSession, parser.getText());
    }

    @Override
    public Boolean parseValue(JsonParser jsonParser, PxoDataProperty column, ODataSession odataSession) throws IOException {
        return readJson(jsonParser, column, odataSession);
    }
}
