/*
 * Turns field text into a checked Integer, and checked Integers into native and query values, for
 * unsigned 8-bit fields. parseFromString trims a zero fraction, parses the text as a long and
 * checks the range. convertToNative and convertToQuery repeat the 0 to 255 check before output.
 * convertToNative and formatAsString both go through toInt, which keeps the low 8 bits. No
 * instance state is kept, so the one INSTANCE can serve every field.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.NativeMetaField;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.BaseColumnType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.NumericValues;

/**
 * Converts unsigned 8-bit field values, held as Integers in the range 0 to 255.
 */
public class UnsignedByteType extends AbstractTypeConverter<Integer> {

  public static final UnsignedByteType INSTANCE = new UnsignedByteType();

  /**
   * Bounds are longs, so the checks compare parsed Long and boxed Integer values by widening.
   */
  private static final long MIN_VALUE = 0L;
  private static final long MAX_VALUE = 255L;

  @Override
  public Integer parseFromString(final Object string, final NativeMetaField field, final RestSession session)
      throws PhoenixException {
    String val = (String) string;

    // Drop a fraction made only of zeros, e.g. "12.00" becomes "12"
    if (val.indexOf('.') > -1) {
      int l;
      // Walks back over trailing zeros; because the text holds a dot, the loop stops at index 0 or
      // above. For "7.50" it stops on '5', so the string is kept and parsing fails below.
      for (l = val.length() - 1; l >= 0 && val.charAt(l) == '0'; l--) {}

      if (val.charAt(l) == '.') {
        val = val.substring(0, l);
      }
    }

    final Long mi;

    try {
      // Text beyond the long range, or with a nonzero fraction, throws here and so counts as a
      // syntax error, not a range error.
      mi = Long.valueOf(val);
    } catch (NumberFormatException e) {
      // Either the field or its native type may allow bad text, which then becomes null instead of
      // an error.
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
      return NumericValues.toInteger(mi);
    }
  }

  @Override
  public Object convertToNative(final Integer value, final NativeMetaField field, final RestSession session)
      throws PhoenixException {
    // The value is unboxed here, so it must not be null.
    if (value < MIN_VALUE) {
      throw session.getError().fieldValueOutOfRange(value, MIN_VALUE);
    } else if (value > MAX_VALUE) {
      throw session.getError().fieldValueOutOfRange(value, MAX_VALUE);
    }

    return toInt(value, field, session);
  }

  @Override
  public Object convertToQuery(final Integer value, final NativeMetaField field, final RestSession session)
      throws PhoenixException {
    if (value == null) {
      // For null, only EMPTY_NULL_FORMAT yields an empty string; every other formatting yields the
      // text null.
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

    // Hex formatting returns the value as hexadecimal digits
    if (field.getNativeType().getFormatting() == BaseColumnType.HEX_FORMAT) {
      // No padding is added: 10 gives "a" and 255 gives "ff".
      return Integer.toHexString(value & 0xff);
    } else {
      return Integer.toString(value & 0xff);
    }
  }

  @Override
  public String formatAsString(final Integer value, final NativeMetaField field, final RestSession session)
      throws PhoenixException {
    return Integer.toString(toInt(value, field, session));
  }

  @Override
  public int toInt(final Object value, final NativeMetaField field, final RestSession session)
      throws PhoenixException {
    // Keeps the low 8 bits of any Number, e.g. -1 becomes 255 and 300 becomes 44.
    return ((Number) value).intValue() & 0xff;
  }
}
