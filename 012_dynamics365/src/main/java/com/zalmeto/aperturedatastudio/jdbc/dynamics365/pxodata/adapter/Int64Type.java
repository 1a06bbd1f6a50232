/*
 * Maps OData Int64 values to java.lang.Long for conversion, JSON reading, Olingo primitive values
 * and filter literals, through one shared accessor instance.
 */
package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import org.apache.olingo.client.api.domain.ClientObjectFactory;
import org.apache.olingo.client.api.domain.ClientPrimitiveValue;

import java.io.IOException;

public class Int64Type extends AbstractValueAccessor<Long> {

    public static final AbstractValueAccessor<Long> INSTANCE = new Int64Type();

    @Override
    public Long convert(Object value, PxoDataProperty column, ODataSession odataSession) {
        if (value instanceof Long) {
            return (Long) value;
        }
        // An Integer is widened to Long; other numeric types such as Short or Double are rejected.
        if (value instanceof Integer) {
            return Long.valueOf((Integer) value);
        }
        throw unexpectedTypeError(odataSession, value);
    }

    @Override
    public ClientPrimitiveValue toPrimitiveValue(Long value, PxoDataProperty column, ClientObjectFactory objectFactory,
                                                 ODataSession odataSession) {
        return objectFactory.newPrimitiveValueBuilder().buildInt64(value);
    }

    public Long readJson(JsonParser parser, PxoDataProperty column, ODataSession odataSession) throws IOException {
        final JsonToken token = parser.nextToken();
        if (token == JsonToken.VALUE_NUMBER_INT) {
            // Only integral JSON tokens are accepted, so 5.0 arrives as a float token and is
            // rejected. Jackson's getLongValue fails for integers outside the long range.
            return parser.getLongValue();
        } else if (token == JsonToken.VALUE_NULL) {
            return null;
        }
        throw unexpectedTypeError(odataSession, parser.getText());
    }

    @Override
    public String toLiteral(Long val, PxoDataProperty typeHolder, ODataSession odataSession) {
        // OData v2 writes Int64 literals with an L suffix: 42 becomes "42L" for v2 and "42"
        // otherwise, and -7 becomes "-7L".
        if (typeHolder.isOData2()) {
            return Long.toString(val, 10) + "L";
        }
        return Long.toString(val, 10);
    }

    @Override
    public Long parseValue(JsonParser jsonParser, PxoDataProperty column, ODataSession odataSession) throws IOException {
        return readJson(jsonParser, column, odataSession);
    }
}
