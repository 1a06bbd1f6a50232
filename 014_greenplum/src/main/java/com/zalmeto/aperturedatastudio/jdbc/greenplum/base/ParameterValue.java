package com.zalmeto.aperturedatastudio.jdbc.greenplum.base;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * One parameter value and its type: 2 bytes, 3 long, 4 int, 5 short, 6 float, 7 double,
 * 8 decimal, 9 boolean, 10 string, 11 date, 12 time, 13 timestamp, 18 character stream. The
 * getters convert to the type they name; a length below 0 means no limit.
 */
public class ParameterValue {
  private final int type;
  private final Object value;

  public ParameterValue(int type, Object value) {
    this.type = type;
    this.value = value;
  }

  public boolean isNull() {
    return value == null;
  }

  public int getType() {
    return type;
  }

  public String getString(int maxLength, BaseExceptions exceptions) {
    if (value == null) {
      return null;
    }
    String s = value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : value.toString();
    return maxLength >= 0 && s.length() > maxLength ? s.substring(0, maxLength) : s;
  }

  public byte[] getBytes(int maxLength, BaseExceptions exceptions) throws SQLException {
    byte[] bytes = value instanceof byte[] ? (byte[]) value : getString(-1, exceptions).getBytes(StandardCharsets.UTF_8);
    return maxLength >= 0 && bytes.length > maxLength ? java.util.Arrays.copyOf(bytes, maxLength) : bytes;
  }

  public long getLong(BaseExceptions exceptions) throws SQLException {
    return value instanceof Number ? ((Number) value).longValue() : getBigDecimal(exceptions).longValue();
  }

  public int getInt(BaseExceptions exceptions) throws SQLException {
    return (int) getLong(exceptions);
  }

  public short getShort(BaseExceptions exceptions) throws SQLException {
    return (short) getLong(exceptions);
  }

  public float getFloat(BaseExceptions exceptions) throws SQLException {
    return (float) getDouble(exceptions);
  }

  public double getDouble(BaseExceptions exceptions) throws SQLException {
    return value instanceof Number ? ((Number) value).doubleValue() : getBigDecimal(exceptions).doubleValue();
  }

  public BigDecimal getBigDecimal(BaseExceptions exceptions) throws SQLException {
    try {
      return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(getString(-1, exceptions).trim());
    } catch (NumberFormatException e) {
      throw cannotConvert("decimal", exceptions);
    }
  }

  public boolean getBoolean(BaseExceptions exceptions) throws SQLException {
    if (value instanceof Boolean) {
      return (Boolean) value;
    }
    if (value instanceof Number) {
      return ((Number) value).doubleValue() != 0;
    }
    String s = getString(-1, exceptions).trim();
    if (s.equalsIgnoreCase("true") || s.equals("1")) {
      return true;
    }
    if (s.equalsIgnoreCase("false") || s.equals("0")) {
      return false;
    }
    throw cannotConvert("boolean", exceptions);
  }

  public Date getDate(BaseExceptions exceptions) throws SQLException {
    if (value instanceof java.util.Date) {
      return new Date(((java.util.Date) value).getTime());
    }
    try {
      return Date.valueOf(getString(-1, exceptions).trim());
    } catch (IllegalArgumentException e) {
      throw cannotConvert("date", exceptions);
    }
  }

  public Time getTime(BaseExceptions exceptions) throws SQLException {
    if (value instanceof java.util.Date) {
      return new Time(((java.util.Date) value).getTime());
    }
    try {
      return Time.valueOf(getString(-1, exceptions).trim());
    } catch (IllegalArgumentException e) {
      throw cannotConvert("time", exceptions);
    }
  }

  public Timestamp getTimestamp(BaseExceptions exceptions) throws SQLException {
    if (value instanceof Timestamp) {
      return (Timestamp) value;
    }
    if (value instanceof java.util.Date) {
      return new Timestamp(((java.util.Date) value).getTime());
    }
    try {
      return Timestamp.valueOf(getString(-1, exceptions).trim());
    } catch (IllegalArgumentException e) {
      throw cannotConvert("timestamp", exceptions);
    }
  }

  public Reader getCharacterStream(int maxLength, String encoding, BaseExceptions exceptions) throws SQLException {
    if (value instanceof Reader) {
      return (Reader) value;
    }
    if (value instanceof byte[]) {
      try {
        return new InputStreamReader(new ByteArrayInputStream(getBytes(maxLength, exceptions)), encoding);
      } catch (UnsupportedEncodingException e) {
        throw exceptions.createExceptionWithCause(7019, new String[0], "HY000", 0, e);
      }
    }
    return new StringReader(getString(maxLength, exceptions));
  }

  private SQLException cannotConvert(String target, BaseExceptions exceptions) {
    return exceptions.createException(6002, new String[]{value.getClass().getSimpleName(), target});
  }
}
