/*
 * Converts SQL TIME values between the driver's TimeValue and OData forms. Incoming values arrive
 * as strings or Calendars (fromJavaValue) or as JSON tokens (parseJson) and become SqlTime values
 * counting seconds since midnight plus nanoseconds. Outgoing values are formatted as plain time
 * strings, or, for OData2 properties, as EdmTime URI literals, which toInternalWrapper wraps in
 * OData2LiteralValue. One shared INSTANCE is exposed.
 */
package com.zalmeto.aperturedatastudio.jdbc.s4hana.pxodata.adapter;

import com.fasterxml.jackson.core.JsonParser;
import org.apache.olingo.client.api.domain.ClientObjectFactory;
import org.apache.olingo.client.api.domain.ClientPrimitiveValue;
import org.apache.olingo.odata2.api.edm.EdmLiteralKind;
import org.apache.olingo.odata2.api.edm.EdmSimpleTypeException;
import org.apache.olingo.odata2.core.edm.EdmTime;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.SqlExceptions;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.type.TimeValue;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.type.TimeValues;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.sql.types.SqlTime;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.pxodata2.adapter.OData2LiteralValue;

import java.io.IOException;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class TimeTypeConverter extends TypeConverter<TimeValue> {
    public static final TypeConverter<TimeValue> INSTANCE = new TimeTypeConverter();

    @Override
    public TimeValue fromJavaValue(Object value,
                                        ODataProperty prop,
                                        ODataSession session) {
        SqlTime timeValue;

        if (value instanceof String) {
            String timeString = (String) value;
            // Relies on TimeValues.parse returning an SqlTime.
            timeValue = (SqlTime) TimeValues.parse(timeString);
        } else if (value instanceof Calendar) {
            Calendar calendarValue = (Calendar) value;

            // For 13:45:30.250, seconds = 13*3600 + 45*60 + 30 = 49530 and nanos = 250 * 1,000,000
            // = 250,000,000; a day has at most 86399 seconds, so the int cast cannot overflow.
            int seconds = (int) (TimeUnit.HOURS.toSeconds(calendarValue.get(Calendar.HOUR_OF_DAY)) +
                                 TimeUnit.MINUTES.toSeconds(calendarValue.get(Calendar.MINUTE)) +
                    calendarValue.get(Calendar.SECOND));

            int nanos = (int) TimeUnit.MILLISECONDS.toNanos(calendarValue.get(Calendar.MILLISECOND));

            timeValue = new SqlTime(seconds,nanos);
        } else {
            // Any other Java type is rejected.
            throw toJavaValueException(session, value);
        }
        // Both input paths mark the result normalized; values built by parseJson are not marked.
        timeValue.setNormalized(true);
        return timeValue;
    }

    @Override
    public String formatLiteral(TimeValue value,
                                         ODataProperty prop,
                                         ODataSession session) {
        if (prop.isOData2()) {
            try {
                // OData2 needs the EdmTime URI literal form, with no facets.
                return EdmTime.getInstance()
                              .valueToString(TimeValues.toNative(value),
                                             EdmLiteralKind.URI,
                                             null);
            } catch (EdmSimpleTypeException ex) {
                // A formatting failure is reported with the same conversion exception used for bad
                // input.
                throw toJavaValueException(session, value);
            }
        }
        return TimeValues.format(value);
    }

    @Override
    public ClientPrimitiveValue toPrimitiveValue(TimeValue value,
                                                          ODataProperty prop,
                                                          ClientObjectFactory factory,
                                                          ODataSession session) {

        // Built as a string primitive whatever the property's OData version.
        String timeString = TimeValues.format(value);
        return factory.newPrimitiveValueBuilder().buildString(timeString);
    }

    @Override
    public Object toInternalWrapper(TimeValue value,
                                             ODataProperty prop,
                                             ODataSession session) {
        if (prop.isOData2()) {
            // For OData2 the URI literal from formatLiteral is wrapped; for v4 the value is
            // returned unchanged.
            return new OData2LiteralValue(formatLiteral(value, prop, session));
        }
        return value;
    }

    @Override
    public String toJsonString(TimeValue value,
                                        ODataProperty prop,
                                        ODataSession session) {
        return TimeValues.format(value);
    }

    @Override
    public TimeValue parseJson(JsonParser parser,
                                    ODataProperty prop,
                                    ODataSession session) throws IOException {
        // Reads the next token, so the parser must sit just before the value.
        com.fasterxml.jackson.core.JsonToken token = parser.nextToken();
        if (token == com.fasterxml.jackson.core.JsonToken.VALUE_STRING) {
            String timeString = parser.getText();

            EdmTime edmTime = EdmTime.getInstance();
            try {
                // Parses with the JSON literal kind and no facets, then splits the Calendar into
                // seconds and nanos as fromJavaValue does.
                Calendar calendarValue = edmTime.valueOfString(timeString,
                                                               EdmLiteralKind.JSON,
                                                               null,
                                                               Calendar.class);

                int seconds = (int) (TimeUnit.HOURS.toSeconds(calendarValue.get(Calendar.HOUR_OF_DAY)) +
                                     TimeUnit.MINUTES.toSeconds(calendarValue.get(Calendar.MINUTE)) +
                                     calendarValue.get(Calendar.SECOND));

                int nanos = (int) TimeUnit.MILLISECONDS.toNanos(calendarValue.get(Calendar.MILLISECOND));
                return new SqlTime(seconds,nanos);

            } catch (EdmSimpleTypeException e) {
                // Strings EdmTime cannot parse surface as a SQL exception built from the session's
                // error context.
                throw SqlExceptions.create(session.errorContext, e, 9501);
            }

        } else if (token == com.fasterxml.jackson.core.JsonToken.VALUE_NULL) {
            // A JSON null maps to a null time value.
            return null;
        } else {
            // Any other token, such as a number, is rejected using its text.
            throw toJavaValueException(session, parser.getText());
        }
    }

    @Override
    public Object toRawValue(TimeValue value,
                                      ODataProperty prop,
                                      ODataSession session) {
        // Returns the same native form that formatLiteral passes to EdmTime.
        return TimeValues.toNative(value);
    }

}
