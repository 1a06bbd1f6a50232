package com.zalmeto.aperturedatastudio.jdbc.db2.drda;

import com.zalmeto.aperturedatastudio.jdbc.db2.util.BinaryBuffer;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.JDBCType;

/**
 * Shared values of the DRDA layer: the empty starting buffers that their users grow on demand,
 * digit tables for date and time text, DECFLOAT decoding (IEEE 754 decimal64 and decimal128 in
 * densely packed decimal) and JDBC type names.
 */
public final class DrdaConstants {

  private DrdaConstants() {
  }

  public static final byte[] EMPTY_BYTES = new byte[0];
  public static final byte[] emptyBytes = EMPTY_BYTES;
  public static final byte[] defaultBytes = EMPTY_BYTES;
  public static final byte[] DEFAULT_BYTES = EMPTY_BYTES;
  public static final byte[] defaultBuffer = EMPTY_BYTES;
  public static final byte[] DEFAULT_BUFFER = EMPTY_BYTES;
  public static final byte[] sharedBytes = EMPTY_BYTES;
  public static final char[] EMPTY_CHARS = new char[0];
  public static final char[] emptyChars = EMPTY_CHARS;
  public static final char[] blankChars = EMPTY_CHARS;
  public static final char[] defaultChars = EMPTY_CHARS;
  public static final char[] DEFAULT_CHARS = EMPTY_CHARS;
  public static final char[] defaultCharBuffer = EMPTY_CHARS;
  public static final char[] DEFAULT_CHAR_BUFFER = EMPTY_CHARS;
  public static final char[] INITIAL_CHAR_BUFFER = EMPTY_CHARS;
  /** No buffer: its user creates one when first needed. */
  public static final BinaryBuffer INITIAL_BYTE_BUFFER = null;

  /** The tens and the units digit (as ASCII bytes) of each value 0 to 99. */
  public static final byte[] TENS_DIGITS = new byte[100];
  public static final byte[] UNITS_DIGITS = new byte[100];
  public static final byte[] TWO_DIGIT_TENS = TENS_DIGITS;
  public static final byte[] TWO_DIGIT_ONES = UNITS_DIGITS;

  static {
    for (int i = 0; i < 100; i++) {
      TENS_DIGITS[i] = (byte) ('0' + i / 10);
      UNITS_DIGITS[i] = (byte) ('0' + i % 10);
    }
  }

  /** A string of length blanks, the value of a string sent as absent. */
  public static String defaultString(int length) {
    return " ".repeat(Math.max(length, 0));
  }

  /** length bytes from offset as upper-case hexadecimal text. */
  public static String bytesToString(byte[] bytes, int offset, int length) {
    StringBuilder sb = new StringBuilder(2 * length);
    for (int i = offset; i < offset + length; i++) {
      sb.append(Character.toUpperCase(Character.forDigit((bytes[i] >> 4) & 0xF, 16)))
          .append(Character.toUpperCase(Character.forDigit(bytes[i] & 0xF, 16)));
    }
    return sb.toString();
  }

  /** The bits of a double as read from the wire; the reader has already put them in order. */
  public static long toLong(long bits) {
    return bits;
  }

  /** The plain text of the number, without an exponent. */
  public static String formatDecimal(BigDecimal value) {
    return value.toPlainString();
  }

  /** The JDBC name of a java.sql.Types code, such as VARCHAR for 12; OTHER for an unknown code. */
  public static String getJdbcTypeName(int jdbcType) {
    try {
      return JDBCType.valueOf(jdbcType).getName();
    } catch (IllegalArgumentException e) {
      return JDBCType.OTHER.getName();
    }
  }

  public static String getTypeName(int jdbcType) {
    return getJdbcTypeName(jdbcType);
  }

  public static String typeNameOf(int jdbcType) {
    return getJdbcTypeName(jdbcType);
  }

  /**
   * Whether the SQL type (nullable or not) is a large object or XML type, whose zero length in a
   * descriptor stands for the largest inline length.
   */
  public static boolean isSupportedType(short sqlType) {
    switch (sqlType & ~1) {
      case 404: // BLOB
      case 408: // CLOB
      case 412: // DBCLOB
      case 988: // XML
        return true;
      default:
        return false;
    }
  }

  /** The kind of the DECFLOAT at offset: 0 NaN, 1 negative infinity, 2 positive infinity, 3 a number. */
  public static int decimalKind(byte[] data, int offset) {
    int b = data[offset] & 0xFF;
    if ((b & 0x78) == 0x78) {
      return (b & 0x7C) == 0x78 ? ((b & 0x80) != 0 ? 1 : 2) : 0;
    }
    return 3;
  }

  /** The DECFLOAT of length 8 (decimal64) or 16 (decimal128) bytes at offset, which must be a number. */
  public static BigDecimal toBigDecimal(byte[] data, int offset, int length) {
    BigInteger bits = new BigInteger(1, java.util.Arrays.copyOfRange(data, offset, offset + length));
    int totalBits = length * 8;
    int expContinuation = length == 8 ? 8 : 12;
    int bias = length == 8 ? 398 : 6176;
    int combination = bits.shiftRight(totalBits - 6).intValue() & 0x1F;
    int exponentHigh;
    int msd;
    if ((combination & 0x18) == 0x18) {
      exponentHigh = (combination >> 1) & 0x3;
      msd = 8 + (combination & 1);
    } else {
      exponentHigh = combination >> 3;
      msd = combination & 0x7;
    }
    int coefficientBits = totalBits - 6 - expContinuation;
    int exponent = (exponentHigh << expContinuation)
        | (bits.shiftRight(coefficientBits).intValue() & ((1 << expContinuation) - 1));
    StringBuilder digits = new StringBuilder().append(msd);
    for (int shift = coefficientBits - 10; shift >= 0; shift -= 10) {
      int d = bits.shiftRight(shift).intValue() & 0x3FF;
      digits.append(declet(d));
    }
    BigDecimal value = new BigDecimal(new BigInteger(digits.toString()), bias - exponent);
    return bits.testBit(totalBits - 1) ? value.negate() : value;
  }

  /** The three digits of a densely packed decimal declet. */
  private static String declet(int d) {
    int p = (d >> 9) & 1, q = (d >> 8) & 1, r = (d >> 7) & 1, s = (d >> 6) & 1, t = (d >> 5) & 1;
    int u = (d >> 4) & 1, v = (d >> 3) & 1, w = (d >> 2) & 1, x = (d >> 1) & 1, y = d & 1;
    int pqr = (p << 2) | (q << 1) | r, stu = (s << 2) | (t << 1) | u, wxy = (w << 2) | (x << 1) | y;
    int d1;
    int d2;
    int d3;
    if (v == 0) {
      d1 = pqr; d2 = stu; d3 = wxy;
    } else {
      switch ((w << 1) | x) {
        case 0: d1 = pqr; d2 = stu; d3 = 8 + y; break;
        case 1: d1 = pqr; d2 = 8 + u; d3 = (s << 2) | (t << 1) | y; break;
        case 2: d1 = 8 + r; d2 = stu; d3 = (p << 2) | (q << 1) | y; break;
        default:
          switch ((s << 1) | t) {
            case 0: d1 = 8 + r; d2 = 8 + u; d3 = (p << 2) | (q << 1) | y; break;
            case 1: d1 = 8 + r; d2 = (p << 2) | (q << 1) | u; d3 = 8 + y; break;
            case 2: d1 = pqr; d2 = 8 + u; d3 = 8 + y; break;
            default: d1 = 8 + r; d2 = 8 + u; d3 = 8 + y; break;
          }
      }
    }
    return "" + d1 + d2 + d3;
  }
}
