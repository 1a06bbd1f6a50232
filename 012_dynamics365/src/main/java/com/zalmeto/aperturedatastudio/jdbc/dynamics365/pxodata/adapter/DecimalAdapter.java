/*
 * Maps OData decimal values to and from BigDecimal. Inputs arrive through convert, which widens
 * several Java types, or through parseValue, which reads the next JSON token. A BigDecimal goes
 * back out through toPrimitiveValue as an Olingo value, through toLiteral as URI text, or through
 * toJsonValue as a JSON value. For an OData v2 property, both the literal and the JSON forms
 * become plain suffixed text.
 */
package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter;

import org.apache.olingo.client.api.domain.ClientObjectFactory;
import org.apache.olingo.client.api.domain.ClientPrimitiveValue;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata2.adapter.DisplayText;

import java.io.IOException;
import java.math.BigDecimal;

public class DecimalAdapter extends AbstractValueAccessor<BigDecimal> {

    /**
     * Single shared instance; the class declares no fields of its own, so one object can serve
     * every caller.
     */
    public static final AbstractValueAccessor<BigDecimal> decimalAdapter = new DecimalAdapter();

    public DecimalAdapter() {

    }

    @Override
    public BigDecimal convert(Object javaObject, PxoDataProperty property, com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.ODataSession session) {
        // Types are tried in order, and a BigDecimal passes through unchanged. Any type not
        // listed, such as Float or Short, reaches the type error at the end.
        if (javaObject instanceof BigDecimal) {
            return (BigDecimal)javaObject;
        }
        if (javaObject instanceof Integer) {
            return new BigDecimal(((Integer)javaObject).intValue());
        }
        if (javaObject instanceof Long) {
            return new BigDecimal(((Long)javaObject).longValue());
        }
        // valueOf goes through Double.toString, so 0.1 becomes 0.1 rather than the long binary
        // expansion that new BigDecimal(double) would give.
        if (javaObject instanceof Double) {
            return BigDecimal.valueOf(((Double)javaObject).doubleValue());
        }
        // Text that is not a decimal number throws NumberFormatException here rather than the type
        // error below.
        if (javaObject instanceof String) {
            return new BigDecimal((String)javaObject);
        }
        throw unexpectedTypeError(session, javaObject);
    }

    @Override
    public ClientPrimitiveValue toPrimitiveValue(BigDecimal javaObject, PxoDataProperty property, ClientObjectFactory factory, com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.ODataSession session) {
        return factory.newPrimitiveValueBuilder().buildDecimal(javaObject);
    }

    /**
     * Advances the parser with nextToken, so the caller must leave it just before the value.
     * Quoted and unquoted numbers both become BigDecimal, and a JSON null yields null.
     */
    public BigDecimal readJsonDecimal(com.fasterxml.jackson.core.JsonParser parser, PxoDataProperty property, com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.ODataSession session)
        throws java.io.IOException
    {
        com.fasterxml.jackson.core.JsonToken json = parser.nextToken();
        if (json == com.fasterxml.jackson.core.JsonToken.VALUE_STRING) {
            String text = parser.getText();
            return new BigDecimal(text);
        }
        if ((json == com.fasterxml.jackson.core.JsonToken.VALUE_NUMBER_FLOAT) || (json == com.fasterxml.jackson.core.JsonToken.VALUE_NUMBER_INT)) {
            return parser.getDecimalValue();
        }
        if (json == com.fasterxml.jackson.core.JsonToken.VALUE_NULL) {
            return null;
        }
        throw unexpectedTypeError(session, parser.getText());
    }

    @Override
    public String toLiteral(BigDecimal value, PxoDataProperty property, com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.ODataSession session) {
        // OData v2 decimal literals carry an "m" suffix
        if (property.isOData2()) {
            // toPlainString keeps the exponent out of the literal, so a value of 1E+3 is written
            // as 1000m.
            return value.toPlainString() + "m";
        }
        return super.toLiteral(value, property, session);
    }

    @Override
    public Object toJsonValue(BigDecimal javaObject, PxoDataProperty property, ODataSession session) {
        // For v2 the suffixed text is wrapped in DisplayText; other versions return the BigDecimal
        // itself.
        if (property.isOData2()) {
            return new DisplayText(javaObject.toPlainString() + "m");
        } else {
            return javaObject;
        }
    }

    @Override
    public BigDecimal parseValue(com.fasterxml.jackson.core.JsonParser parser, PxoDataProperty property, com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.ODataSession session) throws IOException {
        return readJsonDecimal(parser, property, session);
    }
}
