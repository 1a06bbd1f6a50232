/*
 * Converts OData V2 Edm.DateTime values between driver objects, V2 JSON text, URI literals and
 * DateTimeValue, using Olingo's V2 EdmDateTime. The date and date-time-offset adapters delegate
 * their V2 properties to the shared instance and use toSqlTimestamp for their raw values. Incoming
 * values take the offset of the session's client time zone at their instant, and outgoing literals
 * are built from ValueConverter.toEdmValue. toPrimitiveValue always throws, so no Olingo client
 * primitive value is produced here.
 */
package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import org.apache.olingo.client.api.domain.ClientObjectFactory;
import org.apache.olingo.client.api.domain.ClientPrimitiveValue;
import org.apache.olingo.odata2.api.edm.EdmLiteralKind;
import org.apache.olingo.odata2.api.edm.EdmSimpleTypeException;
import org.apache.olingo.odata2.core.edm.EdmDateTime;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.type.DateTimeValue;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.type.DateTimeValueFactory;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.type.ValueConverter;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.sql.types.OffsetTimestamp;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata2.adapter.DisplayText;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.GregorianCalendar;

/**
 * Adapter for OData V2 Edm.DateTime values.
 */
public class EdmDateTimeAdapter extends AbstractValueAccessor<DateTimeValue> {


  /**
   * Shared instance
   */
  public static final AbstractValueAccessor<DateTimeValue> edmDateTimeAdapter = new EdmDateTimeAdapter();

  /**
   * Only GregorianCalendar and Timestamp inputs are accepted; any other type raises the
   * unexpected-type error.
   */
  @Override
  public DateTimeValue convert(Object value, PxoDataProperty property, ODataSession session) {

    if (value instanceof GregorianCalendar) {
        final long time = ((GregorianCalendar) value).getTimeInMillis();
        final int offsetMillis = session.getClientTimeZone().getOffset(time);
        // Despite its name, nanos holds the signed millisecond remainder of the calendar's epoch
        // milliseconds.
        final int nanos = (int) (time % 1000);
        final long seconds = (time - nanos) / 1000;
        // Keep the sub-second part non-negative for times before the epoch
        if (nanos < 0) {
          // For -1500 ms the remainder is -500 and seconds is -1. This branch yields -2 s plus
          // 500,000,000 ns, which is -1.5 s.
          return new OffsetTimestamp(seconds - 1, (1000 + nanos) * 1000000, offsetMillis / 1000);
        } else {
          return new OffsetTimestamp(seconds, nanos * 1000000, offsetMillis / 1000);
        }

    } else if (value instanceof Timestamp) {
        final Timestamp timestamp = (Timestamp) value;
        final long time = timestamp.getTime();
        final int offsetMillis = session.getClientTimeZone().getOffset(time);
        // floorDiv matches Timestamp's non-negative getNanos(): -1500 ms gives -2 s plus
        // 500,000,000 ns.
        return DateTimeValueFactory.create(Math.floorDiv(time, 1000L), timestamp.getNanos(), offsetMillis / 1000);
    }
    throw unexpectedTypeError(session, value);
  }

  @Override
  public String toLiteral(DateTimeValue value, PxoDataProperty property, ODataSession session) {
    try {
      // Both toJsonValue and toJsonString use this URI literal. A formatting failure becomes error
      // 9501.
      return EdmDateTime.getInstance().valueToString(ValueConverter.toEdmValue(value),
              EdmLiteralKind.URI, null);

    } catch (EdmSimpleTypeException e) {
      throw ErrorFactory.createError(session.errorContext, e, 9501);
    }
  }

  @Override
  public ClientPrimitiveValue toPrimitiveValue(DateTimeValue value, PxoDataProperty property, ClientObjectFactory objectFactory, ODataSession session) {
    // Every call ends in the unexpected-type error.
    throw unexpectedTypeError(session, value);
  }

  @Override
  public Object toRawValue(DateTimeValue value, PxoDataProperty property, ODataSession session) {
    return toSqlTimestamp(value);
  }

  @Override
  public Object toJsonValue(DateTimeValue value, PxoDataProperty property, ODataSession session) {
    // Wraps the URI literal in DisplayText so it is sent as preformatted text.
    return new DisplayText(toLiteral(value, property, session));
  }

  public String toJsonString(DateTimeValue value, PxoDataProperty property, ODataSession session) {
    return toLiteral(value, property, session);
  }

  @Override
  public DateTimeValue parseValue(JsonParser parser, PxoDataProperty property, ODataSession session) throws IOException {
    // Reads the next token, so the parser must be positioned just before the value.
    final JsonToken token = parser.nextToken();

    if (token == JsonToken.VALUE_STRING) {
      final String value = parser.getText();

      Long timeMillis;
        try {
          timeMillis = EdmDateTime.getInstance().valueOfString(value, EdmLiteralKind.JSON, null, Long.class);

        } catch (EdmSimpleTypeException e) {
          throw ErrorFactory.createError(session.errorContext, e, 9501);
        }

        final int rawOffset = session.getClientTimeZone().getOffset(timeMillis);
        // The millisecond remainder is signed, so it is negative for instants before the epoch.
        final int nanos = (int) (timeMillis % 1000);
        final long seconds = (timeMillis - nanos) / 1000;

        // Keep the sub-second part non-negative for times before the epoch
        if (nanos < 0) {
          // For -1500 ms this gives -2 s plus 500,000,000 ns, keeping the sub-second part within 0
          // to 999,999,999.
          return new OffsetTimestamp(seconds - 1, (1000 + nanos) * 1000000, rawOffset / 1000);
        } else {
          return new OffsetTimestamp(seconds, nanos * 1000000, rawOffset / 1000);
        }

      } else if (token == JsonToken.VALUE_NULL) {
        // A JSON null maps to a null value.
        return null;

      } else {
        throw unexpectedTypeError(session, parser.getText());
      }
    }

  /**
   * Builds the Timestamp from whole seconds, then setNanos replaces the sub-second part. For
   * example, -2 s with 500,000,000 ns becomes -1500 ms. The offset seconds are not used.
   */
  static Timestamp toSqlTimestamp(DateTimeValue value) {
    long time = value.getEpochSeconds() * 1000L;
    int nanos = value.getNanos();

    Timestamp timestamp = new Timestamp(time);
    timestamp.setNanos(nanos);

    return timestamp;
  }
}
