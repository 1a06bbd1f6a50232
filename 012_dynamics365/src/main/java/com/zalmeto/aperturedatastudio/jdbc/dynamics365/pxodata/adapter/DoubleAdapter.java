/*
 * Maps OData floating-point values to and from Double. convert and parseValue bring values in from
 * Java objects and JSON tokens. toPrimitiveValue and toLiteral send them out, choosing Single or
 * Double by the property's version number and adding a suffix for OData v2 literals.
 */
package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter;

import org.apache.olingo.client.api.domain.ClientObjectFactory;
import org.apache.olingo.client.api.domain.ClientPrimitiveValue;

import java.io.IOException;

public class DoubleAdapter extends AbstractValueAccessor<Double> {

    public static final com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.AbstractValueAccessor<Double> doubleAdapter = new DoubleAdapter();

    public DoubleAdapter() {

    }

    @Override
    public Double convert(Object javaObject, com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.PxoDataProperty property, com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.ODataSession session) {
        // Only Double and String are accepted; a Float or Integer reaches the type error even
        // though it is numeric.
        if (javaObject instanceof Double) {
            return (Double)javaObject;
        }
        // Double.valueOf also accepts text such as NaN or Infinity, and throws
        // NumberFormatException on other non-numeric text.
        if (javaObject instanceof String) {
            return Double.valueOf((String)javaObject);
        }
        throw unexpectedTypeError(session, javaObject);
    }

    @Override
    public ClientPrimitiveValue toPrimitiveValue(Double arg, com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.PxoDataProperty property, ClientObjectFactory factory, com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.ODataSession session) {
        // For a version 4 property the double is narrowed to float and built as a Single; any
        // other version keeps the full double.
        if (property.getVersionNumber() == 4) {
            Float f = arg.floatValue();
            return factory.newPrimitiveValueBuilder().buildSingle(f);
        }
        return factory.newPrimitiveValueBuilder().buildDouble(arg);
    }

    /**
     * Reads the next token and accepts float numbers, integer numbers, quoted numbers and JSON
     * null. An integer token is read as a long and widened, so 42 becomes 42.0.
     */
    public Double readJsonDouble(com.fasterxml.jackson.core.JsonParser parser, com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.PxoDataProperty property, com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.ODataSession session)
        throws java.io.IOException
    {
        com.fasterxml.jackson.core.JsonToken json = parser.nextToken();
        if (json == com.fasterxml.jackson.core.JsonToken.VALUE_NUMBER_FLOAT) {
            return parser.getDoubleValue();
        }
        if (json == com.fasterxml.jackson.core.JsonToken.VALUE_STRING) {
            String text = parser.getText();
            return Double.valueOf(text);
        }
        if (json == com.fasterxml.jackson.core.JsonToken.VALUE_NUMBER_INT) {
            return Double.valueOf(parser.getLongValue());
        }
        if (json == com.fasterxml.jackson.core.JsonToken.VALUE_NULL) {
            return null;
        }
        throw unexpectedTypeError(session, parser.getText());
    }

    @Override
    public String toLiteral(Double arg, com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.PxoDataProperty property, com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.ODataSession session) {
        // OData v2 double literals carry a "d" suffix
        if (property.isOData2()) {
            // Double.toString may use exponent form, so 1.0E10 becomes 1.0E10d, while 1.5 becomes
            // 1.5d.
            return arg.toString() + "d";
        } else {
            return super.toLiteral(arg, property, session);
        }
    }

    @Override
    public Double parseValue(com.fasterxml.jackson.core.JsonParser parser, com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.PxoDataProperty property, com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.ODataSession session) throws IOException {
        return readJsonDouble(parser, property, session);
    }
}
