/*
 * Maps date-only values between driver objects, literals, JSON values and DateTimeValue. For OData
 * V2 properties, convert, toLiteral and toJsonValue are handed to EdmDateTimeAdapter. V4
 * properties use ValueConverter's text format and java.sql.Date instead. parseValue and toRawValue
 * go through EdmDateTimeAdapter for both versions, and values built from Calendar, Timestamp or
 * Date objects carry zero nanos and a zero offset.
 */
package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter;

import com.fasterxml.jackson.core.JsonParser;
import org.apache.olingo.client.api.domain.ClientObjectFactory;
import org.apache.olingo.client.api.domain.ClientPrimitiveValue;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.type.DateTimeValue;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.type.DateTimeValueFactory;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.type.ValueConverter;

import java.io.IOException;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Adapter for the Phoenix Date type.
 * <p>
 * OData V2 values are delegated to {@link EdmDateTimeAdapter}.
 */
public class DateValueAdapter extends AbstractValueAccessor<DateTimeValue> {

    /**
     * Shared instance
     */
    public static final AbstractValueAccessor<DateTimeValue> dateAdapter = new DateValueAdapter();

    /**
     * Strings are parsed by ValueConverter. For Calendar, Timestamp and Date inputs,
     * getTime()/1000 truncates toward zero, so 1500 ms gives 1 s and -1500 ms gives -1 s.
     * Milliseconds, nanos and any time zone are dropped, and any other type raises the
     * unexpected-type error.
     */
    @Override
    public DateTimeValue convert(Object value, PxoDataProperty property, ODataSession session) {
        if (property.isOData2()) {
            return EdmDateTimeAdapter.edmDateTimeAdapter.convert(value, property, session);

        } else if (value instanceof String) {
            return ValueConverter.parseDateTime((String) value);

        } else if (value instanceof Calendar) {
            return DateTimeValueFactory.create(((Calendar) value).getTimeInMillis() / 1000, 0, 0);

        } else if (value instanceof Timestamp) {
            return DateTimeValueFactory.create(((Timestamp) value).getTime() / 1000, 0, 0);

        } else if (value instanceof Date) {
            return DateTimeValueFactory.create(((Date) value).getTime() / 1000, 0, 0);
        }

        throw unexpectedTypeError(session, value);
    }

    @Override
    public String toLiteral(DateTimeValue value, PxoDataProperty property, ODataSession session) {
        if (property.isOData2()) {
            // V2 literals come from the Edm.DateTime URI form.
            return EdmDateTimeAdapter.edmDateTimeAdapter.toLiteral(value, property, session);
        } else {
            return ValueConverter.formatDateTime(value);
        }
    }

    @Override
    public ClientPrimitiveValue toPrimitiveValue(DateTimeValue value, PxoDataProperty property, ClientObjectFactory objectFactory, ODataSession session) {
        // TODO: Is this bullet-proof? Do we need to worry about time zones, etc?
        String rfc3339formatString = ValueConverter.formatDateTime(value);
        // For both versions the value is sent as a plain string primitive in ValueConverter's text
        // form, not as a typed date.
        return objectFactory.newPrimitiveValueBuilder().buildString(rfc3339formatString);
    }

    @Override
    public Object toRawValue(DateTimeValue value, PxoDataProperty property, ODataSession session) {
        // Unlike toJsonValue, this keeps the nanos.
        return EdmDateTimeAdapter.toSqlTimestamp(value);
    }

    @Override
    public Object toJsonValue(DateTimeValue value, PxoDataProperty property, ODataSession session) {
        if (property.isOData2()) {
            return EdmDateTimeAdapter.edmDateTimeAdapter.toJsonValue(value, property, session);

        } else {
            // Only the whole seconds survive in the java.sql.Date; nanos and offset are dropped.
            final long time = value.getEpochSeconds() * 1000L;
            return new java.sql.Date(time);
        }
    }

    public String toJsonString(DateTimeValue value, PxoDataProperty property, ODataSession session) {
      // Same text as toLiteral.
      return toLiteral(value, property, session);
    }

    @Override
    public DateTimeValue parseValue(JsonParser parser, PxoDataProperty property, ODataSession session) throws IOException {
        // Parsing is always done as a V2 Edm.DateTime JSON literal, so the result carries the
        // client time zone's offset and millisecond precision.
        return EdmDateTimeAdapter.edmDateTimeAdapter.parseValue(parser, property, session);
    }
}
