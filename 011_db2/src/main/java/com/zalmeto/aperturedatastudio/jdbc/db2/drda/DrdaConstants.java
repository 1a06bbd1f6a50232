package com.zalmeto.aperturedatastudio.jdbc.db2.drda;

import com.zalmeto.aperturedatastudio.jdbc.db2.util.BinaryBuffer;

import com.zalmeto.aperturedatastudio.jdbc.db2.util.CharConverter;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.JDBCType;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared values of the DRDA layer: the empty starting buffers that their users grow on demand,
 * digit tables for date and time text, DECFLOAT decoding (IEEE 754 decimal64 and decimal128 in
 * densely packed decimal) and JDBC type names.
 */
public final class DrdaConstants {

  private DrdaConstants() {
    this.connection = null;
  }

  /** The connection's helper for type codes, packed and zoned decimals, DECFLOAT and SQLCA tokens. */
  private final DrdaConnection connection;

  public DrdaConstants(DrdaConnection connection) {
    this.connection = connection;
  }

  /**
   * The FD:OCA type index of a described SQLTYPE, one above for a nullable column (nullable != 0):
   * character types by their CCSID (0: FOR BIT DATA; the server's single-byte CCSID; else mixed),
   * FLOAT by its length.
   */
  public int getDatatypeIndex(int sqlType, int nullable, int ccsid, int length) {
    int n = nullable != 0 ? 1 : 0;
    int chars = ccsid == 0 ? 0 : ccsid == connection.serverCcsid ? 1 : 2;
    switch (sqlType & ~1) {
      case 496: return 2 + n;
      case 500: return 4 + n;
      case 492: return 22 + n;
      case 480: return (length == 4 ? 12 : 10) + n;
      case 484: return 14 + n;
      case 488: return 16 + n;
      case 384: return 32 + n;
      case 388: return 34 + n;
      case 392: return 36 + n;
      case 452: return (chars == 0 ? 38 : chars == 1 ? 48 : 60) + n;
      case 448: return (chars == 0 ? 40 : chars == 1 ? 50 : 62) + n;
      case 456: return (chars == 0 ? 42 : chars == 1 ? 52 : 64) + n;
      case 468: return 54 + n;
      case 464: return 56 + n;
      case 472: return 58 + n;
      case 404: return 200 + n;
      case 408: return 202 + n;
      case 412: return 204 + n;
      case 960: return 24 + n;
      case 964: return 26 + n;
      case 968: return 28 + n;
      case 988: return 198 + n;
      case 996: return 186 + n;
      case 912: return 192 + n;
      case 908: return 194 + n;
      case 2448: return 182 + n;
      default: return 50 + n;
    }
  }

  /** The FD:OCA type code a JDBC type is sent as; the nullable code for output or updatable columns. */
  public int mapType(int jdbcType, boolean output, boolean updatable) {
    int code;
    switch (jdbcType) {
      case Types.INTEGER: code = 2; break;
      case Types.SMALLINT: case Types.TINYINT: case Types.BIT: case Types.BOOLEAN: code = 4; break;
      case Types.BIGINT: code = 22; break;
      case Types.DOUBLE: case Types.FLOAT: code = 10; break;
      case Types.REAL: code = 12; break;
      case Types.DECIMAL: case Types.NUMERIC: code = 14; break;
      case Types.DATE: code = 32; break;
      case Types.TIME: code = 34; break;
      case Types.TIMESTAMP: code = 36; break;
      case Types.BINARY: code = 38; break;
      case Types.VARBINARY: code = 40; break;
      case Types.LONGVARBINARY: code = 42; break;
      case Types.CHAR: code = 48; break;
      case Types.LONGVARCHAR: code = 52; break;
      case Types.NCHAR: code = 54; break;
      case Types.NVARCHAR: code = 56; break;
      case Types.LONGNVARCHAR: code = 58; break;
      case Types.SQLXML: code = 198; break;
      case Types.BLOB: code = 200; break;
      case Types.CLOB: code = 202; break;
      case Types.NCLOB: code = 204; break;
      default: code = 50; break;
    }
    return code + (output || updatable ? 1 : 0);
  }

  /** The DB2 SQL type (SQLDA code) a JDBC type is bound as; odd when nullable. */
  public int toDrdaType(int jdbcType, boolean nullable) {
    int sqlType;
    switch (jdbcType) {
      case Types.CHAR: case Types.BINARY: sqlType = 452; break;
      case Types.LONGVARCHAR: case Types.LONGVARBINARY: sqlType = 456; break;
      case Types.SMALLINT: case Types.TINYINT: case Types.BIT: case Types.BOOLEAN: sqlType = 500; break;
      case Types.INTEGER: sqlType = 496; break;
      case Types.BIGINT: sqlType = 492; break;
      case Types.REAL: case Types.FLOAT: case Types.DOUBLE: sqlType = 480; break;
      case Types.DECIMAL: case Types.NUMERIC: sqlType = 484; break;
      case Types.DATE: sqlType = 384; break;
      case Types.TIME: sqlType = 388; break;
      case Types.TIMESTAMP: sqlType = 392; break;
      case Types.BLOB: sqlType = 404; break;
      case Types.CLOB: sqlType = 408; break;
      case Types.NCLOB: sqlType = 412; break;
      case Types.NCHAR: sqlType = 468; break;
      case Types.NVARCHAR: sqlType = 464; break;
      case Types.LONGNVARCHAR: sqlType = 472; break;
      case Types.SQLXML: sqlType = 988; break;
      default: sqlType = 448; break;
    }
    return sqlType + (nullable ? 1 : 0);
  }

  /**
   * The common description of a result column, from what the server described: names, SQL and
   * JDBC type, sizes and converter. The date and time formats shape values when they are read, not
   * the description, so they are not needed here.
   */
  public static void copyColumnProperties(com.zalmeto.aperturedatastudio.jdbc.db2.base.ColumnDescriptor target,
      ColumnDescriptor source, String dateFormat, String timeFormat) {
    target.name = source.name;
    target.label = source.name;
    target.tableName = source.tableName;
    target.type = source.sqlType;
    if (source.dataType != null) {
      target.jdbcType = source.dataType.getTypeId(source);
      target.typeName = source.dataType.getTypeName(source);
      target.signed = source.dataType.signed;
      target.caseSensitive = source.dataType.caseSensitive;
    }
    target.precision = source.precision;
    target.scale = source.scale;
    target.displaySize = source.displaySize;
    target.converter = source.converter;
  }

  /** The name a DDM code point is reported by in messages: its four hexadecimal digits. */
  public String codePointName(int codePoint) {
    String hex = Integer.toHexString(codePoint & 0xFFFF).toUpperCase();
    return "0000".substring(hex.length()) + hex;
  }

  /** The SQLCA message tokens: the text split at each delimiter byte (and X'14'), at most maxTokens of them. */
  public String[] splitTokens(byte[] data, int maxTokens, short delimiter, CharConverter converter) throws DrdaException {
    if (data == null) {
      return null;
    }
    List<String> tokens = new ArrayList<>();
    int start = 0;
    for (int i = 0; i <= data.length && tokens.size() < maxTokens; i++) {
      // Apache Derby servers part the tokens with X'14'
      if (i == data.length || (data[i] & 0xFF) == delimiter || data[i] == 0x14) {
        tokens.add(converter.decode(data, start, i - start));
        start = i + 1;
      }
    }
    return tokens.toArray(new String[0]);
  }

  /** The packed decimal (two digits a byte, sign in the last half byte) of length bytes at offset. */
  public BigDecimal toBigDecimal(byte[] data, int offset, int length, int scale) {
    StringBuilder digits = new StringBuilder(length * 2);
    for (int i = 0; i < length; i++) {
      int b = data[offset + i] & 0xFF;
      digits.append((char) ('0' + (b >> 4)));
      if (i < length - 1) {
        digits.append((char) ('0' + (b & 0xF)));
      }
    }
    int sign = data[offset + length - 1] & 0xF;
    BigDecimal value = new BigDecimal(new BigInteger(digits.toString()), scale);
    return sign == 0xD || sign == 0xB ? value.negate() : value;
  }

  public String toDecimalString(byte[] data, int offset, int length, int scale) {
    return toBigDecimal(data, offset, length, scale).toPlainString();
  }

  public Object toObject(byte[] data, int offset, int length, int scale) {
    return toBigDecimal(data, offset, length, scale);
  }

  /** value as a packed decimal of precision digits and scale; extra fraction digits are cut off. */
  public byte[] encodeDecimal(BigDecimal value, int precision, int scale) {
    BigInteger unscaled = value.setScale(scale, RoundingMode.DOWN).unscaledValue();
    String digits = unscaled.abs().toString();
    if (digits.length() > precision) {
      throw new ArithmeticException("The value " + value + " does not fit DECIMAL(" + precision + "," + scale + ")");
    }
    byte[] out = new byte[precision / 2 + 1];
    int nibbles = out.length * 2 - 1;
    String padded = "0".repeat(nibbles - digits.length()) + digits;
    for (int i = 0; i < nibbles; i++) {
      int d = padded.charAt(i) - '0';
      out[i / 2] |= (byte) (i % 2 == 0 ? d << 4 : d);
    }
    out[out.length - 1] |= (byte) (unscaled.signum() < 0 ? 0xD : 0xC);
    return out;
  }

  /** The zoned decimal (one digit a byte, sign in the zone of the last byte) of length bytes at offset. */
  public BigDecimal decodeZoned(byte[] data, int offset, int length, int scale) {
    StringBuilder digits = new StringBuilder(length);
    for (int i = 0; i < length; i++) {
      digits.append((char) ('0' + (data[offset + i] & 0xF)));
    }
    int zone = (data[offset + length - 1] >> 4) & 0xF;
    BigDecimal value = new BigDecimal(new BigInteger(digits.toString()), scale);
    return zone == 0xD || zone == 0xB || zone == 0x7 ? value.negate() : value;
  }

  /** value as a 16-byte DECFLOAT (decimal128, densely packed decimal) at pos; returns 16. */
  public int encode(BigDecimal value, byte[] buffer, int pos) {
    BigDecimal v = value.round(MathContext.DECIMAL128);
    int exponent = -v.scale() + 6176;
    if (exponent < 0) {
      v = v.setScale(6176, RoundingMode.HALF_EVEN);
      exponent = 0;
    }
    String digits = v.unscaledValue().abs().toString();
    while (exponent > 12287 && digits.length() < 34) {
      digits = digits + "0";
      exponent--;
    }
    digits = "0".repeat(34 - digits.length()) + digits;
    int msd = digits.charAt(0) - '0';
    int combination = msd < 8 ? ((exponent >> 12) << 3) | msd : 0x18 | ((exponent >> 12) << 1) | (msd & 1);
    BigInteger bits = BigInteger.valueOf(v.signum() < 0 ? 1 : 0).shiftLeft(5).or(BigInteger.valueOf(combination))
        .shiftLeft(12).or(BigInteger.valueOf(exponent & 0xFFF));
    for (int i = 1; i < 34; i += 3) {
      bits = bits.shiftLeft(10).or(BigInteger.valueOf(encodeDeclet(digits.charAt(i) - '0', digits.charAt(i + 1) - '0',
          digits.charAt(i + 2) - '0')));
    }
    byte[] raw = bits.toByteArray();
    java.util.Arrays.fill(buffer, pos, pos + 16, (byte) 0);
    int n = Math.min(raw.length, 16);
    System.arraycopy(raw, raw.length - n, buffer, pos + 16 - n, n);
    return 16;
  }

  /** Three digits as a densely packed decimal declet, the inverse of declet. */
  private static int encodeDeclet(int d1, int d2, int d3) {
    int a = d1 >> 3, e = d2 >> 3, i = d3 >> 3;
    int b = d1 >> 2 & 1, c = d1 >> 1 & 1, d = d1 & 1, f = d2 >> 2 & 1, g = d2 >> 1 & 1, h = d2 & 1;
    int j = d3 >> 2 & 1, k = d3 >> 1 & 1, m = d3 & 1;
    int pq, r = d, stu, wx;
    switch ((a << 2) | (e << 1) | i) {
      case 0: return (d1 << 7) | (d2 << 4) | d3;
      case 1: pq = b << 1 | c; stu = f << 2 | g << 1 | h; wx = 0; break;
      case 2: pq = b << 1 | c; stu = j << 2 | k << 1 | h; wx = 1; break;
      case 4: pq = j << 1 | k; stu = f << 2 | g << 1 | h; wx = 2; break;
      case 6: pq = j << 1 | k; stu = h; wx = 3; break;
      case 5: pq = f << 1 | g; stu = 1 << 1 | h; wx = 3; break;
      case 3: pq = b << 1 | c; stu = 2 << 1 | h; wx = 3; break;
      default: pq = 0; stu = 3 << 1 | h; wx = 3; break;
    }
    return (pq << 8) | (r << 7) | (stu << 4) | (1 << 3) | (wx << 1) | m;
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
  public static final byte[] INITIAL_BYTE_BUFFER = EMPTY_BYTES;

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
