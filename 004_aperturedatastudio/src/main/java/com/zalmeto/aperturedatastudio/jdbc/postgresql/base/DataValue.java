package com.zalmeto.aperturedatastudio.jdbc.postgresql.base;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

/**
 * One value of the driver with its kind: 1 tinyint, 3 smallint, 4 integer, 5 bigint, 6 real,
 * 7 double, 8 decimal, 9 boolean, 10 character, 11 date, 12 time, 13 timestamp, 2 bytes,
 * 14 binary stream. Values held as text are converted on reading.
 */
public class DataValue {

  private final int type;
  private final Object value;

  public DataValue(int type, Object value) {
    this.type = type;
    this.value = value;
  }

  /** The kind of the values of a java.sql.Types type. */
  public static int kindFor(int sqlType) {
    switch (sqlType) {
      case Types.TINYINT: return 1;
      case Types.SMALLINT: return 3;
      case Types.INTEGER: return 4;
      case Types.BIGINT: return 5;
      case Types.REAL: return 6;
      case Types.FLOAT: case Types.DOUBLE: return 7;
      case Types.NUMERIC: case Types.DECIMAL: return 8;
      case Types.BIT: case Types.BOOLEAN: return 9;
      case Types.DATE: return 11;
      case Types.TIME: return 12;
      case Types.TIMESTAMP: return 13;
      case Types.BINARY: case Types.VARBINARY: return 2;
      case Types.LONGVARBINARY: case Types.BLOB: return 14;
      default: return 10;
    }
  }

  public int getType() {
    return type;
  }

  public boolean isNull() {
    return value == null;
  }

  public Object getObject() {
    return value;
  }

  private SQLException conversionError(String target, BaseExceptions exceptions) {
    return new SQLException("Cannot convert " + value + " to " + target, "22018");
  }

  /** The text of the value, cut to maxLength characters when that is not negative. */
  public String getString(int maxLength, BaseExceptions exceptions) {
    String s = value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : String.valueOf(value);
    return maxLength >= 0 && s.length() > maxLength ? s.substring(0, maxLength) : s;
  }

  public boolean getBoolean(BaseExceptions exceptions) throws SQLException {
    if (value instanceof Boolean) {
      return (Boolean) value;
    }
    String s = getString(-1, exceptions).trim();
    if (s.equalsIgnoreCase("t") || s.equalsIgnoreCase("true") || s.equals("1")) {
      return true;
    }
    if (s.equalsIgnoreCase("f") || s.equalsIgnoreCase("false") || s.equals("0")) {
      return false;
    }
    throw conversionError("boolean", exceptions);
  }

  private BigDecimal getDecimal(BaseExceptions exceptions) throws SQLException {
    if (value instanceof Boolean) {
      return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
    }
    try {
      return new BigDecimal(getString(-1, exceptions).trim());
    } catch (NumberFormatException e) {
      throw conversionError("a number", exceptions);
    }
  }

  private long getInRange(long min, long max, String target, BaseExceptions exceptions) throws SQLException {
    BigDecimal d = getDecimal(exceptions).setScale(0, RoundingMode.DOWN);
    if (d.compareTo(BigDecimal.valueOf(min)) < 0 || d.compareTo(BigDecimal.valueOf(max)) > 0) {
      throw conversionError(target, exceptions);
    }
    return d.longValue();
  }

  private boolean isSpecialFloat(BaseExceptions exceptions) {
    String s = getString(-1, exceptions).trim();
    return s.equals("NaN") || s.equals("Infinity") || s.equals("-Infinity");
  }

  public long getLong(BaseExceptions exceptions) throws SQLException {
    return getInRange(Long.MIN_VALUE, Long.MAX_VALUE, "long", exceptions);
  }

  public int getInt(BaseExceptions exceptions) throws SQLException {
    return (int) getInRange(Integer.MIN_VALUE, Integer.MAX_VALUE, "int", exceptions);
  }

  public short getShort(BaseExceptions exceptions) throws SQLException {
    return (short) getInRange(Short.MIN_VALUE, Short.MAX_VALUE, "short", exceptions);
  }

  public float getFloat(BaseExceptions exceptions) throws SQLException {
    if (isSpecialFloat(exceptions)) {
      return Float.parseFloat(getString(-1, exceptions).trim());
    }
    return getDecimal(exceptions).floatValue();
  }

  public double getDouble(BaseExceptions exceptions) throws SQLException {
    if (isSpecialFloat(exceptions)) {
      return Double.parseDouble(getString(-1, exceptions).trim());
    }
    return getDecimal(exceptions).doubleValue();
  }

  public byte[] getBytes(int maxLength, BaseExceptions exceptions) {
    byte[] b = value instanceof byte[] ? (byte[]) value : getString(-1, exceptions).getBytes(StandardCharsets.UTF_8);
    return maxLength >= 0 && b.length > maxLength ? java.util.Arrays.copyOf(b, maxLength) : b;
  }

  public InputStream getStream() {
    return value instanceof InputStream ? (InputStream) value : new ByteArrayInputStream(getBytes(-1, null));
  }

  private long toMillis(LocalDateTime local, long jvmMillis, int offset) {
    return offset == -9999 ? jvmMillis : local.toInstant(ZoneOffset.ofTotalSeconds(offset * 60)).toEpochMilli();
  }

  /** The timezone offset is in minutes; -9999 means the JVM's own zone. */
  public Date getDate(int offset, BaseExceptions exceptions) throws SQLException {
    if (value instanceof Date) {
      return (Date) value;
    }
    try {
      Date d = Date.valueOf(getString(-1, exceptions).trim());
      return new Date(toMillis(d.toLocalDate().atStartOfDay(), d.getTime(), offset));
    } catch (IllegalArgumentException e) {
      throw conversionError("a date", exceptions);
    }
  }

  public Time getTime(int offset, BaseExceptions exceptions) throws SQLException {
    if (value instanceof Time) {
      return (Time) value;
    }
    try {
      Time t = Time.valueOf(getString(-1, exceptions).trim());
      return new Time(toMillis(t.toLocalTime().atDate(LocalDate.of(1970, 1, 1)), t.getTime(), offset));
    } catch (IllegalArgumentException e) {
      throw conversionError("a time", exceptions);
    }
  }

  public Timestamp getTimestamp(int offset, BaseExceptions exceptions) throws SQLException {
    if (value instanceof Timestamp) {
      return (Timestamp) value;
    }
    try {
      Timestamp t = Timestamp.valueOf(getString(-1, exceptions).trim());
      if (offset == -9999) {
        return t;
      }
      Timestamp r = new Timestamp(toMillis(t.toLocalDateTime(), t.getTime(), offset));
      r.setNanos(t.getNanos());
      return r;
    } catch (IllegalArgumentException e) {
      throw conversionError("a timestamp", exceptions);
    }
  }
}
