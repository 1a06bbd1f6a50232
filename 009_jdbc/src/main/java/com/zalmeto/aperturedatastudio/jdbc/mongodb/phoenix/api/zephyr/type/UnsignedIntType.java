/*
 * Handles unsigned 32-bit fields held as Longs. parseFromString trims a zero fraction from the
 * text, parses it and checks it lies in 0 to 4294967295. convertToNative and convertToQuery repeat
 * that check before producing decimal strings. Unlike the byte and short converters,
 * convertToNative returns a String built from toLong, and convertToQuery has no hexadecimal
 * branch. No instance state is kept, so INSTANCE is shared.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.NativeMetaField;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.BaseColumnType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.NumericValues;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.ValueFormatter;

/**
 * Converts unsigned 32-bit field values, held as Longs in the range 0 to 4294967295.
 */
public class UnsignedIntType extends AbstractTypeConverter<Long> {

  public static final UnsignedIntType INSTANCE = new UnsignedIntType();

  private static final long MIN_VALUE = 0L;
  private static final long MAX_VALUE = 4294967295L;

  @Override
  public Long parseFromString(final Object string, final NativeMetaField field, final RestSession session)
      throws PhoenixException {
    String val = (String) string;

    // Drop a fraction made only of zeros, e.g. "12.00" becomes "12"
    if (val.indexOf('.') > -1) {
      int l;
      // For "12.00" the walk stops on the dot and val becomes "12"; for ".0" it becomes empty and
      // parsing fails.
      for (l = val.length() - 1; l >= 0 && val.charAt(l) == '0'; l--) {}

      if (val.charAt(l) == '.') {
        val = val.substring(0, l);
      }
    }

    final Long mi;

    try {
      // Text outside the long range, such as twenty nines, throws here and is handled as a syntax
      // error rather than as out of range.
      mi = Long.valueOf(val);
    } catch (NumberFormatException e) {
      // Bad text yields null when the field or its native type allows it.
      if (field.canIgnoreError() || field.getNativeType().isErrorIgnorable()) {
        return null;
      } else {
        throw ExceptionFactory.fieldSyntaxError(session, field, e, null);
      }
    }

    if (mi < MIN_VALUE) {
      throw session.getError().fieldValueOutOfRange(val, MIN_VALUE);
    } else if (mi > MAX_VALUE) {
      throw session.getError().fieldValueOutOfRange(val, MAX_VALUE);
    } else {
      return NumericValues.toLong(mi);
    }
  }

  @Override
  public String convertToNative(final Long value, final NativeMetaField field, final RestSession session)
      throws PhoenixException {
    if (value < MIN_VALUE) {
      throw session.getError().fieldValueOutOfRange(value, MIN_VALUE);
    } else if (value > MAX_VALUE) {
      throw session.getError().fieldValueOutOfRange(value, MAX_VALUE);
    }

    // toLong masks to 32 bits, which leaves any value that passed the range check unchanged; e.g.
    // 4294967295 gives "4294967295".
    return Long.toString(toLong(value, field, session));
  }

  @Override
  public Object convertToQuery(final Long value, final NativeMetaField field, final RestSession session)
      throws PhoenixException {
    if (value == null) {
      // For null, only EMPTY_NULL_FORMAT gives an empty string; any other formatting gives the
      // literal null.
      if (field.getNativeType().getFormatting() == BaseColumnType.HEX_FORMAT || field.getNativeType().getFormatting() == BaseColumnType.NULL_LITERAL_FORMAT) {
        return "null";
      } else if (field.getNativeType().getFormatting() == BaseColumnType.EMPTY_NULL_FORMAT) {
        return "";
      }
      return "null";
    }
    if (value < MIN_VALUE) {
      throw session.getError().fieldValueOutOfRange(value, MIN_VALUE);
    } else if (value > MAX_VALUE) {
      throw session.getError().fieldValueOutOfRange(value, MAX_VALUE);
    }

    return Long.toString(value);
  }

  @Override
  public String formatAsString(final Long value, final NativeMetaField field, final RestSession session)
      throws PhoenixException {
    return ValueFormatter.format(value);
  }

  @Override
  public long toLong(final Object value, final NativeMetaField field, final RestSession session)
      throws PhoenixException {
    // Requires a Long and keeps its low 32 bits, so -1L becomes 4294967295.
    return (Long) value & 0xffffffffL;
  }
}
