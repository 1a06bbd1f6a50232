/*
 * Maps OData date-time-with-offset values between driver objects, JSON text, literals and
 * DateTimeValue, which holds epoch seconds, nanos and offset seconds. Every entry point first
 * checks property.isOData2(): V2 properties go to formatOData2, the V2 Olingo parser or
 * EdmDateTimeAdapter, and V4 properties go through Olingo's V4 EdmDateTimeOffset and
 * java.sql.Timestamp. Incoming values take their offset from the session's client time zone at
 * that instant, not from the text. On the V4 path, outgoing literals and primitive values are
 * built from the Timestamp that toJsonValue returns, so the stored offset seconds are not passed
 * on.
 */
package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import org.apache.olingo.client.api.domain.ClientObjectFactory;
import org.apache.olingo.client.api.domain.ClientPrimitiveValue;
import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeException;
import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeKind;
import org.apache.olingo.commons.core.edm.primitivetype.EdmDateTimeOffset;
import org.apache.olingo.odata2.api.edm.EdmLiteralKind;
import org.apache.olingo.odata2.api.edm.EdmSimpleTypeException;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.type.DateTimeValue;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.type.DateTimeValueFactory;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.type.ValueConverter;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.sql.types.OffsetTimestamp;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata2.adapter.DisplayText;

import java.io.IOException;
import java.sql.Timestamp;

/**
 * Adapter for OData V4 DateTimeOffset and OData V2 Edm.DateTimeOffset values.
 */
public class DateTimeOffsetAdapter  extends AbstractValueAccessor<DateTimeValue> {


  /**
   * Shared instance
   */
  public static final AbstractValueAccessor<DateTimeValue> dateTimeOffsetAdapter = new DateTimeOffsetAdapter();

  /**
   * V2 properties are handed to EdmDateTimeAdapter. Strings are parsed and Timestamps are used as
   * given. Any other type raises the unexpected-type error.
   */
  @Override
  public DateTimeValue convert(Object value, PxoDataProperty property, ODataSession session) {
    if (property.isOData2()) {
      return EdmDateTimeAdapter.edmDateTimeAdapter.convert(value, property, session);
    }

    Timestamp timestamp;
    if (value instanceof String) {
      try {
        // Olingo parses straight into a Timestamp, applying the property's precision. A malformed
        // string ends as error 9501 through the catch below.
        timestamp = EdmDateTimeOffset.getInstance().valueOfString((String) value, false, 0, property.getPrecision(), 0, false, Timestamp.class);

      } catch (EdmPrimitiveTypeException e) {
        throw ErrorFactory.createError(session.errorContext, e, 9501);
      }

    } else if (value instanceof Timestamp) {
      timestamp = (Timestamp) value;

    } else {
      throw unexpectedTypeError(session, value);
    }

    final long time = timestamp.getTime();
    // The offset is looked up for this exact instant in the session's client time zone. For
    // example, a zone at UTC+05:30 gives 19,800,000 ms, which is stored as 19800 seconds.
    final int offsetMillis = session.getClientTimeZone().getOffset(time);
    // floorDiv keeps the seconds consistent with Timestamp's non-negative nanos. For -1500 ms it
    // gives -2 s, and getNanos() is 500,000,000, which together make -1.5 s; plain division would
    // give -1 s and double-count the fraction.
    return DateTimeValueFactory.create(Math.floorDiv(time, 1000L), timestamp.getNanos(), offsetMillis / 1000);
  }

  @Override
  public String toLiteral(DateTimeValue value, PxoDataProperty property, ODataSession session) {
    if (property.isOData2()) {
      // V2 literals use the URI form of Edm.DateTimeOffset.
      return formatOData2(value, property, session);

    } else {
      final Timestamp timestamp = (Timestamp)toJsonValue(value, property, session);
      try {
        // Olingo formats with the property's precision; the Timestamp carries no offset.
        String odataLiteral = EdmDateTimeOffset.getInstance().valueToString(timestamp, null, null, property.getPrecision(), null, null);
        if (property.isStringUri()) {
          // Properties marked as string URIs need the literal wrapped in single quotes.
          odataLiteral = "'" + odataLiteral + "'";
        }
        return odataLiteral;
      } catch (EdmPrimitiveTypeException e) {
        throw ErrorFactory.createError(session.errorContext, e, 9501);
      }
    }
  }

  @Override
  public ClientPrimitiveValue toPrimitiveValue(DateTimeValue value, PxoDataProperty property, ClientObjectFactory objectFactory, ODataSession session) {
    // The shift is multiplied by 60 and added to the epoch seconds, so it is applied as minutes.
    // For example, a shift of 120 adds 7200 s, and nanos and offset stay unchanged.
    final int dateTimeZoneShift = session.getDateTimeZoneShift();
    if (dateTimeZoneShift != 0) {
      value = DateTimeValueFactory.create(value.getEpochSeconds() + 60 * dateTimeZoneShift, value.getNanos(), value.getOffsetSeconds());
    }
    final Timestamp timestamp = (Timestamp)toJsonValue(value, property, session);
    return objectFactory.newPrimitiveValueBuilder()
        .setType(EdmPrimitiveTypeKind.DateTimeOffset)
        .setValue(timestamp)
        .build();
  }

  @Override
  public Object toJsonValue(DateTimeValue value, PxoDataProperty property, ODataSession session) {
    if (property.isOData2()) {
      // V2 values are sent as preformatted URI literal text wrapped in DisplayText, not as a
      // Timestamp.
      return new DisplayText(formatOData2(value, property, session));

    } else {
      final long time = value.getEpochSeconds() * 1000L;
      final int nanos = value.getNanos();
      final Timestamp timestamp = new Timestamp(time);
      // The millisecond value is whole seconds, so setNanos supplies the whole sub-second part.
      // The offset seconds are dropped.
      timestamp.setNanos(nanos);
      return timestamp;
    }
  }

  /**
   * Gives the same text as toLiteral, including the quotes added for string-URI properties.
   */
  public String toJsonString(DateTimeValue value, PxoDataProperty property, ODataSession session) {
    return toLiteral(value, property, session);
  }

  @Override
  public DateTimeValue parseValue(JsonParser parser, PxoDataProperty property, ODataSession session) throws IOException {
    // Advances the parser by one token, so the parser must sit just before the value.
    final JsonToken token = parser.nextToken();

    if (token == JsonToken.VALUE_STRING) {
      final String value = parser.getText();

      Long timeMillis;
        try {
          // The V2 Olingo type parses the JSON literal into epoch milliseconds, whatever the
          // property's version.
          timeMillis = org.apache.olingo.odata2.core.edm.EdmDateTimeOffset.getInstance().valueOfString(value, EdmLiteralKind.JSON, null, Long.class);

        } catch (EdmSimpleTypeException e) {
          throw ErrorFactory.createError(session.errorContext, e, 9501);
        }

        final int rawOffset = session.getClientTimeZone().getOffset(timeMillis);
        // Despite its name, nanos holds the millisecond remainder here, and it has the sign of
        // timeMillis.
        final int nanos = (int) (timeMillis % 1000);
        final long seconds = (timeMillis - nanos) / 1000;

        // Keep the sub-second part non-negative for times before the epoch
        if (nanos < 0) {
          // For -1500 ms the remainder is -500 and seconds is -1. This branch gives -2 s plus
          // 500,000,000 ns, which is -1.5 s.
          return new OffsetTimestamp(seconds - 1, (1000 + nanos) * 1000000, rawOffset / 1000);
        } else {
          return new OffsetTimestamp(seconds, nanos * 1000000, rawOffset / 1000);
        }

      } else if (token == JsonToken.VALUE_NULL) {
        // A JSON null yields a null value, not an error.
        return null;

      } else {
        throw unexpectedTypeError(session, parser.getText());
      }
    }

  @Override
  public Object toRawValue(DateTimeValue value, PxoDataProperty property, ODataSession session) {
    // Keeps full nanosecond precision but drops the offset.
    return EdmDateTimeAdapter.toSqlTimestamp(value);
  }

  /**
   * Shared by toLiteral and toJsonValue for V2 properties. Any formatting failure becomes error
   * 9501.
   */
  private String formatOData2(DateTimeValue value, PxoDataProperty property, ODataSession session) {
    try {
      return org.apache.olingo.odata2.core.edm.EdmDateTimeOffset.getInstance().valueToString(ValueConverter.toEdmValue(value),
              EdmLiteralKind.URI, null);

    } catch (EdmSimpleTypeException e) {
      throw ErrorFactory.createError(session.errorContext, e, 9501);
    }
  }
}
