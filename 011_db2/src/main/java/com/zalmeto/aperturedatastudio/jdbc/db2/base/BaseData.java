package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import com.zalmeto.aperturedatastudio.jdbc.db2.util.CharConverter;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.ScaledNumber;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Types;
import java.util.zip.Checksum;

/**
 * A value of one SQL type on the client: its type code, its connection, whether it is SQL NULL,
 * and the input objects waiting to be converted to its value by convertInput. A conversion that
 * a subclass does not offer fails with message 6024.
 */
public abstract class BaseData implements Cloneable {

  public int type;
  public BaseConnection connection;
  public boolean isNull;
  /** True while pendingObjects hold input that convertInput has not yet taken. */
  protected boolean pendingConversion;
  protected Object[] pendingObjects;
  /** States a value marks as it is set: past the last row, streamed, the column default. */
  protected boolean pastLast, streaming, isDefault;
  /** A converted form of the value kept until the value changes. */
  protected boolean hasCachedValue;
  protected Object cachedValue;

  /**
   * The defaults of a type code: JDBC type, precision, scale and type group; -1 where the code
   * gives none.
   */
  public static int[] getTypeParameters(int type) {
    switch (type) {
      case 3: case 156: return new int[] {Types.DECIMAL, -1, -1, -1};
      case 51: return new int[] {Types.TINYINT, 3, 0, -1};
      case 54: return new int[] {Types.SMALLINT, 5, 0, -1};
      case 55: return new int[] {Types.INTEGER, 10, 0, -1};
      case 56: return new int[] {Types.BIGINT, 19, 0, -1};
      case 57: return new int[] {Types.REAL, 7, -1, -1};
      case 58: return new int[] {Types.DOUBLE, 15, -1, -1};
      case 60: return new int[] {Types.BOOLEAN, 1, 0, -1};
      case 152: return new int[] {Types.TIME, 8, 0, -1};
      case 153: return new int[] {Types.TIMESTAMP, -1, -1, -1};
      default: return new int[] {-1, -1, -1, -1};
    }
  }

  /** The Java class a value of the type code is returned as (by its JDBC type); Object where unknown. */
  public static String javaClassNameOf(int type) {
    switch (getTypeParameters(type)[0]) {
      case Types.DECIMAL: return "java.math.BigDecimal";
      case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: return "java.lang.Integer";
      case Types.BIGINT: return "java.lang.Long";
      case Types.REAL: return "java.lang.Float";
      case Types.DOUBLE: return "java.lang.Double";
      case Types.BOOLEAN: return "java.lang.Boolean";
      case Types.TIME: return "java.sql.Time";
      case Types.TIMESTAMP: return "java.sql.Timestamp";
      default: return "java.lang.Object";
    }
  }

  /** The type code for a Java value, as getTypeParameters knows them; this value's own type otherwise. */
  protected int typeOf(Object value) {
    if (value instanceof Boolean) return 60;
    if (value instanceof Byte) return 51;
    if (value instanceof Short) return 54;
    if (value instanceof Integer) return 55;
    if (value instanceof Long) return 56;
    if (value instanceof Float) return 57;
    if (value instanceof Double) return 58;
    if (value instanceof BigDecimal) return 156;
    if (value instanceof byte[]) return 52;
    if (value instanceof String) return 53;
    if (value instanceof java.sql.Time) return 152;
    if (value instanceof java.sql.Timestamp) return 153;
    return type;
  }

  /** The string in the converter's encoding, or in UTF-8 without one. */
  public static byte[] encodeString(String s, CharConverter cc, BaseExceptions e) throws SQLException {
    return cc != null ? cc.encode(s) : s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
  }

  protected static long parseLong(String s) {
    return new BigDecimal(s.trim()).setScale(0, java.math.RoundingMode.DOWN).longValueExact();
  }

  protected static double parseDouble(String s) {
    return Double.parseDouble(s.trim());
  }

  public void setConnection(BaseConnection connection) {
    this.connection = connection;
  }

  /** Whether type is the type code of this value. */
  protected boolean isExceptionCorrectForBaseData(int type) {
    return type == this.type;
  }

  protected boolean isTypeSupported(int type) {
    return isExceptionCorrectForBaseData(type);
  }

  /** Takes the null state of another value, converting its pending input first. */
  public void populate(BaseData bd) throws SQLException {
    if (bd.pendingConversion)
      bd.convertInput();
    isNull = bd.isNull;
    pendingConversion = false;
    pendingObjects = null;
  }

  /** A copy of this value; a subclass that holds a mutable buffer copies it too. */
  public BaseData copy() throws SQLException {
    try {
      return (BaseData) clone();
    } catch (CloneNotSupportedException e) {
      throw new SQLException(e.getMessage(), "HY000", e);
    }
  }

  /** Converts the pending input objects to the value; a subclass overrides this or setData. */
  protected void convertInput() throws SQLException {
    pendingConversion = false;
    setData(type, pendingObjects == null ? null : pendingObjects[0]);
  }

  /** Stores obj as pending input, converted when the value is next read. */
  public void setObject(int typeProspective, Object obj) throws SQLException {
    if (!isTypeSupported(typeProspective))
      throw new SQLException("It is a development-time error to specify this type to 'setObject' on this BaseData object.", "HY000");
    pendingObjects = new Object[] {obj};
    pendingConversion = true;
  }

  public void setObject(Object value) throws SQLException {
    setObject(type, value);
  }

  /** Sets the value from object, null for SQL NULL; a subclass overrides this or convertInput. */
  public void setData(int type, Object object) throws SQLException {
    setObject(type, object);
    convertInput();
  }

  public void setNull(int type) throws SQLException {
    if (!isTypeSupported(type))
      throw new SQLException("It is a development-time error to specify this type to 'setNull' on this BaseData object.", "HY000");
    setSqlNull();
  }

  public void setNull() {
    setSqlNull();
  }

  public void setSqlNull() {
    isNull = true;
    pendingConversion = false;
    pendingObjects = null;
  }

  public void clearValue() {
    setSqlNull();
  }

  /** The type code of this value (DataValue.getType). */
  public int getType() {
    return type;
  }

  public boolean isNull() throws SQLException {
    if (pendingConversion)
      convertInput();
    return isNull;
  }

  /** Whether stream getters wrap their streams for the connection. */
  protected boolean streamsEnabled = true;

  public void setStreamsEnabled(boolean b) {
    streamsEnabled = b;
  }

  public void setStreamingEnabled(boolean streamingEnabled) {
    setStreamsEnabled(streamingEnabled);
  }

  public void setString(String value) throws SQLException {
    setData(type, value);
  }

  public void setBoolean(boolean value) throws SQLException {
    setData(type, value);
  }

  public void setByte(byte value) throws SQLException {
    setData(type, value);
  }

  public void setShort(short value) throws SQLException {
    setData(type, value);
  }

  public void setInt(int value) throws SQLException {
    setData(type, value);
  }

  public void setLong(long value) throws SQLException {
    setData(type, value);
  }

  public void setFloat(float value) throws SQLException {
    setData(type, value);
  }

  public void setDouble(double value) throws SQLException {
    setData(type, value);
  }

  /** The value in the connection's terms; the typed holders override these. */
  public boolean getBoolean() throws SQLException {
    return getBoolean(connection.exceptions);
  }

  public byte getByte() throws SQLException {
    return getByte(connection.exceptions);
  }

  public short getShort() throws SQLException {
    return getShort(connection.exceptions);
  }

  public int getInt() throws SQLException {
    return getInt(connection.exceptions);
  }

  public long getLong() throws SQLException {
    return getLong(connection.exceptions);
  }

  public float getFloat() throws SQLException {
    return getFloat(connection.exceptions);
  }

  public double getDouble() throws SQLException {
    return getDouble(connection.exceptions);
  }

  public BigDecimal getBigDecimal() throws SQLException {
    return getBigDecimal(connection.exceptions);
  }

  protected boolean isSettableType(int type) {
    return isTypeSupported(type);
  }

  public void setBytes(byte[] bytes) throws SQLException {
    setBytes(bytes, type);
  }

  /** The value with the given scale (rounded half up), for a column that declares one. */
  public BigDecimal getScaledDecimal(int scale, BaseExceptions e) throws SQLException {
    BigDecimal value = getBigDecimal(e);
    return value == null || scale < 0 ? value : value.setScale(scale, java.math.RoundingMode.HALF_UP);
  }

  public BaseConnection getConnection() {
    return connection;
  }

  public void setBytes(byte[] bytes, int typeProspective) throws SQLException {
    setData(typeProspective, bytes);
  }

  public void setByteRange(byte[] bytes, int len, int offset) throws SQLException {
    byte[] range = new byte[len];
    System.arraycopy(bytes, offset, range, 0, len);
    setData(type, range);
  }

  public void setDecimal(ScaledNumber scaledNumber) throws SQLException {
    setData(type, scaledNumber);
  }

  public abstract Object getObject() throws SQLException;

  /** The value as JDBC hands it out: a timestamp held as a DateValue becomes a java.sql.Timestamp. */
  public Object getJdbcObject() throws SQLException {
    Object value = getObject();
    return value instanceof DateValue ? ((DateValue) value).toTimestamp() : value;
  }

  public String getString() throws SQLException {
    return getString(-1, connection.exceptions);
  }

  public String getString(int maxLength, BaseExceptions e) throws SQLException {
    throw e.createException(6024);
  }

  public boolean getBoolean(BaseExceptions e) throws SQLException {
    throw e.createException(6024);
  }

  public byte getByte(BaseExceptions e) throws SQLException {
    throw e.createException(6024);
  }

  public short getShort(BaseExceptions e) throws SQLException {
    throw e.createException(6024);
  }

  public int getInt(BaseExceptions e) throws SQLException {
    throw e.createException(6024);
  }

  public long getLong(BaseExceptions e) throws SQLException {
    throw e.createException(6024);
  }

  public float getFloat(BaseExceptions e) throws SQLException {
    throw e.createException(6024);
  }

  public double getDouble(BaseExceptions e) throws SQLException {
    throw e.createException(6024);
  }

  public BigDecimal getBigDecimal(BaseExceptions e) throws SQLException {
    throw e.createException(6024);
  }

  public ScaledNumber getDecimalValue(BaseExceptions e) throws SQLException {
    throw e.createException(6024);
  }

  public byte[] getBytes() throws SQLException {
    return getBytes(-1, null, connection.exceptions);
  }

  public byte[] getBytes(int maxSize, CharConverter cc, BaseExceptions e) throws SQLException {
    throw e.createException(6024);
  }

  public java.sql.Date getDate(int maxLength, BaseExceptions e) throws SQLException {
    throw e.createException(6024);
  }

  public java.sql.Time getTime(int maxLength, BaseExceptions e) throws SQLException {
    throw e.createException(6024);
  }

  public java.sql.Date getDate(int maxLength, java.util.Calendar cal, BaseExceptions e) throws SQLException {
    throw e.createException(6024);
  }

  public java.sql.Date getDateWithCalendar(int maxLength, java.util.Calendar cal, BaseExceptions e) throws SQLException {
    return getDate(maxLength, cal, e);
  }

  public java.sql.Time getTime(int maxLength, java.util.Calendar cal, BaseExceptions e) throws SQLException {
    throw e.createException(6024);
  }

  public java.sql.Time getTimeWithCalendar(int maxLength, java.util.Calendar cal, BaseExceptions e) throws SQLException {
    return getTime(maxLength, cal, e);
  }

  public DateValue getTimestamp(int maxLength, BaseExceptions e) throws SQLException {
    throw e.createException(6024);
  }

  public DateValue getTimestamp(int maxLength, java.util.Calendar cal, BaseExceptions e) throws SQLException {
    throw e.createException(6024);
  }

  public DateValue getTimestampWithCalendar(int maxLength, java.util.Calendar cal, BaseExceptions e) throws SQLException {
    return getTimestamp(maxLength, cal, e);
  }

  public java.sql.Timestamp getTimestamp(java.util.Calendar cal, BaseExceptions e) throws SQLException {
    DateValue value = getTimestamp(-1, cal, e);
    return value == null ? null : value.toTimestamp();
  }

  public java.sql.Timestamp getTimestamp(BaseExceptions e) throws SQLException {
    DateValue value = getTimestamp(-1, e);
    return value == null ? null : value.toTimestamp();
  }

  public DateValue getDateValue(int maxLength, java.util.Calendar cal, BaseExceptions e) throws SQLException {
    throw e.createException(6024);
  }

  public DateValue getCalendarDateValue(int maxLength, java.util.Calendar cal, BaseExceptions e) throws SQLException {
    return getDateValue(maxLength, cal, e);
  }

  public DateValue getDateValue(int maxLength, BaseExceptions e) throws SQLException {
    throw e.createException(6024);
  }

  public Clob getClob(BaseConnection conn, BaseExceptions e) throws SQLException {
    throw e.createException(6024);
  }

  public java.sql.Blob getBlob(BaseConnection conn, BaseExceptions e) throws SQLException {
    throw e.createException(6024);
  }

  public InputStream getInputStream(int maxSize, BaseConnection conn, BaseExceptions e) throws SQLException {
    throw e.createException(6024);
  }

  public InputStream getInputStream(int maxSize, BaseConnection conn, BaseExceptions e, boolean exposeSubsetLength) throws SQLException {
    return getInputStream(maxSize, conn, e);
  }

  public InputStream getBinaryStream(int maxSize, BaseConnection conn, BaseExceptions e) throws SQLException {
    return getInputStream(maxSize, conn, e);
  }

  public InputStream getBinaryStream(int maxSize, BaseConnection conn, BaseExceptions e, boolean exposeSubsetLength) throws SQLException {
    return getBinaryStream(maxSize, conn, e);
  }

  public InputStream getAsciiStream(int maxSize, BaseConnection conn, BaseExceptions e) throws SQLException {
    throw e.createException(6024);
  }

  public InputStream getAsciiStream(int maxSize, BaseConnection conn, BaseExceptions e, boolean exposeSubsetLength) throws SQLException {
    return getAsciiStream(maxSize, conn, e);
  }

  public Reader getCharacterStream(int maxSize, BaseConnection conn, BaseExceptions e) throws SQLException {
    throw e.createException(6024);
  }

  public Reader getCharacterStream(int maxSize, BaseConnection conn, BaseExceptions e, boolean exposeSubsetLength) throws SQLException {
    return getCharacterStream(maxSize, conn, e);
  }

  public boolean booleanValue() throws SQLException {
    return getBoolean(connection.exceptions);
  }

  public int intValue() throws SQLException {
    return getInt(connection.exceptions);
  }

  /** Feeds the value into cs and gives the sum; value when there is nothing to sum. */
  public long checksum(ColumnInfo cd, Checksum cs, long value) throws SQLException {
    if (isNull())
      return value;
    byte[] bytes = getString(-1, connection.exceptions).getBytes(java.nio.charset.StandardCharsets.UTF_8);
    cs.update(bytes, 0, bytes.length);
    return cs.getValue();
  }

  /** Writes the value for another process. */
  public abstract void write(ProtocolWriter pw) throws SQLException;

  /** Reads a value that write wrote. */
  public abstract void read(ProtocolReader pr) throws SQLException;
}
