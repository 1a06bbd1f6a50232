package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter;

import java.io.IOException;
import java.sql.Time;
import java.util.Calendar;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import org.apache.olingo.client.api.domain.ClientObjectFactory;
import org.apache.olingo.client.api.domain.ClientPrimitiveValue;
import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeException;
import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeKind;
import org.apache.olingo.commons.core.edm.primitivetype.EdmTimeOfDay;
import org.apache.olingo.odata2.api.edm.EdmLiteralKind;
import org.apache.olingo.odata2.api.edm.EdmSimpleTypeException;
import org.apache.olingo.odata2.core.edm.EdmTime;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.ErrorFactory;

/**
 * Accessor for Edm.TimeOfDay (v4) and Edm.Time (v2) values, held as java.sql.Time.
 */
public class TimeOfDayAdapter extends AbstractValueAccessor<Time> {
    public static final AbstractValueAccessor<Time> timeOfDayAdapter = new TimeOfDayAdapter();

    @Override
    public Time convert(Object value, PxoDataProperty property, ODataSession session) {
        if (value instanceof Time) {
            return (Time) value;
        } else if (value instanceof Calendar) {
            return new Time(((Calendar) value).getTimeInMillis());
        } else if (value instanceof java.util.Date) {
            return new Time(((java.util.Date) value).getTime());
        } else if (value instanceof String) {
            try {
                return EdmTimeOfDay.getInstance().valueOfString((String) value, true, null, 12, null, null, Time.class);
            } catch (EdmPrimitiveTypeException e) {
                throw ErrorFactory.createError(session.errorContext, e, 9501);
            }
        }
        throw unexpectedTypeError(session, value);
    }

    @Override
    public String toLiteral(Time value, PxoDataProperty property, ODataSession session) {
        try {
            if (property.isOData2()) {
                return EdmTime.getInstance().valueToString(value, EdmLiteralKind.URI, null);
            }
            return EdmTimeOfDay.getInstance().valueToString(value, true, null, 12, null, null);
        } catch (EdmPrimitiveTypeException | EdmSimpleTypeException e) {
            throw ErrorFactory.createError(session.errorContext, e, 9501);
        }
    }

    @Override
    public ClientPrimitiveValue toPrimitiveValue(Time value, PxoDataProperty property, ClientObjectFactory objectFactory,
                                                 ODataSession session) {
        return objectFactory.newPrimitiveValueBuilder().setType(EdmPrimitiveTypeKind.TimeOfDay).setValue(value).build();
    }

    @Override
    public Time parseValue(JsonParser parser, PxoDataProperty property, ODataSession session) throws IOException {
        final JsonToken token = parser.nextToken();
        if (token == JsonToken.VALUE_NULL) {
            return null;
        } else if (token != JsonToken.VALUE_STRING) {
            throw unexpectedTypeError(session, parser.getText());
        }
        if (!property.isOData2()) {
            return convert(parser.getText(), property, session);
        }
        try {
            return EdmTime.getInstance().valueOfString(parser.getText(), EdmLiteralKind.JSON, null, Time.class);
        } catch (EdmSimpleTypeException e) {
            throw ErrorFactory.createError(session.errorContext, e, 9501);
        }
    }
}
