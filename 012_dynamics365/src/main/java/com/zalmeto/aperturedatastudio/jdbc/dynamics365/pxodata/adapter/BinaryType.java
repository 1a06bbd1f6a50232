/*
 * Converts OData binary property values between their wire forms and BinaryValue wrappers, using
 * one shared accessor instance. Incoming data arrives either as an object through convert, or as a
 * JSON token through parseValue, which passes it to readJson. Outgoing values leave as a filter
 * literal, a bare URI literal, an Olingo primitive value or raw bytes for JSON. Both decoding
 * paths report parse failures through ErrorFactory with the session's error context and code 9501.
 */
package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import org.apache.olingo.client.api.domain.ClientObjectFactory;
import org.apache.olingo.client.api.domain.ClientPrimitiveValue;
import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeException;
import org.apache.olingo.commons.core.edm.primitivetype.EdmBinary;
import org.apache.olingo.odata2.api.edm.EdmLiteralKind;
import org.apache.olingo.odata2.api.edm.EdmSimpleTypeException;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.type.BinaryEncoder;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.type.BinaryValue;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.type.DateTimeValueFactory;

import java.io.IOException;

public class BinaryType extends AbstractValueAccessor<BinaryValue> {

    /**
     * Stateless shared accessor; ODataTypeMapper registers it for the BINARY descriptor.
     */
    public static final AbstractValueAccessor<BinaryValue> INSTANCE = new BinaryType();

    @Override
    public BinaryValue convert(Object value, PxoDataProperty column, ODataSession odataSession) {
        if (value instanceof String) {
            final String text = (String) value;
            try {
                // Text is decoded with the OData v4 EdmBinary rules, passing nullable true, no max
                // length, zero precision and scale, and non-unicode.
                final byte[] decoded = EdmBinary.getInstance().valueOfString(text, true, null, 0, 0, false, byte[].class);
                return DateTimeValueFactory.wrapBinary(decoded);
            } catch (EdmPrimitiveTypeException e) {
                throw ErrorFactory.create(odataSession.errorContext, e, 9501);
            }
        } else if (value instanceof byte[]) {
            // A byte array is wrapped directly without going through the text decoder.
            return DateTimeValueFactory.wrapBinary(((byte[]) value));
        }
        // Any other type, including null, falls through to the shared unexpected-type error.
        throw unexpectedTypeError(odataSession, value);
    }

    @Override
    public String toLiteral(BinaryValue val, PxoDataProperty typeHolder, ODataSession odataSession) {
        // Produces the filter-expression form: bytes that encode to X give binary'X'. val must not
        // be null, since its bytes are read directly.
        return "binary'" + BinaryEncoder.encode(val.getBytes()) + "'";
    }

    @Override
    public ClientPrimitiveValue toPrimitiveValue(BinaryValue value, PxoDataProperty column, ClientObjectFactory objectFactory,
                                                 ODataSession odataSession) {
        return objectFactory.newPrimitiveValueBuilder().buildBinary(value.getBytes());
    }

    @Override
    public Object toJsonValue(BinaryValue val, PxoDataProperty typeHolder, ODataSession odataSession) {
        return val.getBytes();
    }

    public String toUriLiteral(BinaryValue value, PxoDataProperty column, ODataSession odataSession) {
        // Uses the same encoding as toLiteral but returns the bare encoded text, with no binary
        // prefix or quotes.
        return BinaryEncoder.encode(value.getBytes());
    }

    /**
     * JSON responses are decoded with the v2 EdmBinary JSON literal rules, even though convert
     * uses the v4 parser. A null token yields null. Any non-string token throws.
     */
    public BinaryValue readJson(JsonParser parser, PxoDataProperty column, ODataSession odataSession) throws IOException {
        // nextToken is called here, so the caller must leave the parser just before the value; the
        // token is consumed whichever branch is taken.
        final JsonToken token = parser.nextToken();
        if (token == JsonToken.VALUE_STRING) {
            final String text = parser.getText();
            final org.apache.olingo.odata2.core.edm.EdmBinary binaryType = org.apache.olingo.odata2.core.edm.EdmBinary.getInstance();
            try {
                return DateTimeValueFactory.wrapBinary(binaryType.valueOfString(text, EdmLiteralKind.JSON, null, byte[].class));
            } catch (EdmSimpleTypeException e) {
                throw ErrorFactory.create(odataSession.errorContext, e, 9501);
            }
        } else if (token == JsonToken.VALUE_NULL) {
            return null;
        }
        throw unexpectedTypeError(odataSession, parser.getText());
    }

    @Override
    public BinaryValue parseValue(JsonParser jsonParser, PxoDataProperty column, ODataSession odataSession) throws IOException {
        // Delegating keeps parseValue and readJson on exactly the same JSON rules.
        return readJson(jsonParser, column, odataSession);
    }
}
