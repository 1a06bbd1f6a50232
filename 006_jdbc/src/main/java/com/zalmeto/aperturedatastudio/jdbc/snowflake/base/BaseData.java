package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;

/**
 * A value of a column or parameter, held by type in a subclass. The subclasses override the
 * accessors of their type; an accessor a type does not override is a conversion the type does not
 * make, which raises conversion error 6024. The two spellings of each accessor (getInt(exceptions)
 * and toInt(exceptions), getInt() and getInt(exceptions), writeTo and writeValue...) lead to the
 * same override.
 */
public abstract class BaseData
{
    /** The JDBC type of the value. */
    public int type;
    public BaseConnection connection;
    public boolean isNull = true;

    /** values hold the value not yet loaded (loadFromParams). */
    protected boolean loaded;
    protected Object[] values;
    /** rawValues hold the value not yet loaded (loadValue). */
    protected boolean stale;
    protected Object[] rawValues;
    /** bindValues hold the value not yet loaded (loadFromBuffer). */
    protected boolean hasBindValues;
    protected Object[] bindValues;
    /** A conversion of the value kept by a subclass once made; every setter drops it. */
    protected boolean hasCachedValue;
    protected Object cachedValue;

    /** The JDBC type code the value holds. */
    public int getType() {
        return type;
    }

    /** The value as a java.sql.Date. */
    public java.sql.Date getSqlDate() throws SQLException {
        return getDate();
    }

    /** The value as a java.sql.Time. */
    public java.sql.Time getSqlTime() throws SQLException {
        return getTime();
    }

    /** The value as a date-time to the nanosecond. */
    public DateTimeValue getDateTimeValue() throws SQLException {
        return getDateTime();
    }

    /** The value as an object; a value class without an object form of its own (DateValue) gives its date. */
    public Object getObject() throws SQLException {
        return isNull ? null : getDate();
    }

    public void setConnection(BaseConnection connection) {
        this.connection = connection;
    }

    private SQLException conversion() {
        return exceptions().createException(6024);
    }

    protected BaseExceptions exceptions() {
        return connection != null && connection.exceptions != null ? connection.exceptions : new BaseExceptions();
    }

    /** The family of a JDBC type: 1 numeric, 2 character, 3 binary, 4 date and time, else 0. */
    private static int family(int sqlType) {
        switch (sqlType) {
            case Types.BIT: case Types.BOOLEAN: case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER:
            case Types.BIGINT: case Types.REAL: case Types.FLOAT: case Types.DOUBLE: case Types.NUMERIC:
            case Types.DECIMAL:
                return 1;
            case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.NCHAR: case Types.NVARCHAR:
            case Types.LONGNVARCHAR: case Types.CLOB: case Types.NCLOB:
                return 2;
            case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB:
                return 3;
            case Types.DATE: case Types.TIME: case Types.TIMESTAMP: case Types.TIME_WITH_TIMEZONE:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return 4;
            default:
                return 0;
        }
    }

    /** True for Types.NULL, this value's type and the types of its family. */
    protected boolean isValidType(int sqlType) {
        return sqlType == Types.NULL || sqlType == type || (family(sqlType) != 0 && family(sqlType) == family(type));
    }

    protected boolean isTypeSupported(int sqlType) {
        return isValidType(sqlType);
    }

    protected boolean isSettableType(int sqlType) {
        return isValidType(sqlType);
    }

    /**
     * The defaults a column of a JDBC type takes: its JDBC type, precision (the most digits or
     * characters of a value), scale and field index; -1 where the type gives none.
     */
    public static int[] getTypeProperties(int sqlType) {
        switch (sqlType) {
            case Types.BIT: case Types.BOOLEAN: return new int[] {sqlType, 1, 0, -1};
            case Types.TINYINT: return new int[] {sqlType, 3, 0, -1};
            case Types.SMALLINT: return new int[] {sqlType, 5, 0, -1};
            case Types.INTEGER: return new int[] {sqlType, 10, 0, -1};
            case Types.BIGINT: return new int[] {sqlType, 19, 0, -1};
            case Types.REAL: return new int[] {sqlType, 7, -1, -1};
            case Types.FLOAT: case Types.DOUBLE: return new int[] {sqlType, 15, -1, -1};
            case Types.DATE: return new int[] {sqlType, 10, 0, -1};
            case Types.TIME: return new int[] {sqlType, 8, 0, -1};
            case Types.TIMESTAMP: return new int[] {sqlType, 29, 9, -1};
            default: return new int[] {family(sqlType) == 0 ? -1 : sqlType, -1, -1, -1};
        }
    }

    /** The JDBC type of a Java value (VARCHAR for text and for any other kind). */
    protected int getSqlType(Object value) {
        if (value instanceof Boolean) return Types.BOOLEAN;
        if (value instanceof Byte) return Types.TINYINT;
        if (value instanceof Short) return Types.SMALLINT;
        if (value instanceof Integer) return Types.INTEGER;
        if (value instanceof Long) return Types.BIGINT;
        if (value instanceof Float) return Types.REAL;
        if (value instanceof Double) return Types.DOUBLE;
        if (value instanceof BigDecimal) return Types.DECIMAL;
        if (value instanceof byte[]) return Types.VARBINARY;
        if (value instanceof java.sql.Timestamp) return Types.TIMESTAMP;
        if (value instanceof java.sql.Date) return Types.DATE;
        if (value instanceof java.sql.Time) return Types.TIME;
        return Types.VARCHAR;
    }

    protected long parseLong(String text) {
        return Long.parseLong(text);
    }

    protected double parseDouble(String text) {
        return Double.parseDouble(text);
    }

    /** The bytes of the text in the encoding (UTF-8 when none is given). */
    protected byte[] getBytes(String text, com.zalmeto.aperturedatastudio.jdbc.snowflake.util.ByteEncoding encoding, BaseExceptions exceptions) throws SQLException {
        return encoding == null ? text.getBytes(java.nio.charset.StandardCharsets.UTF_8) : encoding.getBytes(text);
    }

    public static String longToString(long value) {
        return Long.toString(value);
    }

    /** The plain decimal form of d (no exponent), built in buf when it fits. */
    protected String formatDouble(double d, char[] buf) {
        if (Double.isNaN(d) || Double.isInfinite(d))
            return String.valueOf(d);
        String s = new BigDecimal(Double.toString(d)).toPlainString();
        if (s.indexOf('.') < 0)
            s = s + ".0";
        if (buf == null || s.length() > buf.length)
            return s;
        s.getChars(0, s.length(), buf, 0);
        return new String(buf, 0, s.length());
    }

    // the null state of a source; the subclass then takes the value

    public void populate(BaseData data) throws SQLException {
        isNull = data.isNull;
        loaded = false;
        values = null;
    }

    public void assignFrom(BaseData src) throws SQLException {
        isNull = src.isNull;
        stale = false;
        rawValues = null;
    }

    public void copyFrom(BaseData data) throws SQLException {
        isNull = data.isNull;
        hasBindValues = false;
        bindValues = null;
    }

    public BaseData cloneValue() throws SQLException {
        return cloneData();
    }

    public BaseData cloneData() throws SQLException {
        throw conversion();
    }

    // loading a value held in values, rawValues or bindValues

    protected void loadFromParams() throws SQLException {
        if (values != null)
            setObject(type, values[0]);
    }

    protected void loadValue() throws SQLException {
        if (rawValues != null)
            setObject(type, rawValues[0]);
    }

    protected void loadFromBuffer() throws SQLException {
        if (bindValues != null)
            setObject(type, bindValues[0]);
    }

    // null

    public void setNullValue() {
        isNull = true;
        loaded = false;
        values = null;
        stale = false;
        rawValues = null;
        hasBindValues = false;
        bindValues = null;
        hasCachedValue = false;
        cachedValue = null;
    }

    public void clearValue() {
        setNullValue();
    }

    public void markNull() {
        setNullValue();
    }

    /** Makes the value SQL NULL, whatever its type. */
    public void setNull() {
        setNullValue();
    }

    public void setNull(int sqlType) throws SQLException {
        if (!isValidType(sqlType))
            throw new SQLException("It is a development-time error to specify this type to 'setNull' on this BaseData object.", "HY000");
        setNullValue();
    }

    // setters: a type takes the values of its own kind; a value of another kind is error 6024

    private void set(int sqlType, Object value) throws SQLException {
        try {
            setObject(sqlType, value);
        } catch (ClassCastException e) {
            throw conversion();
        }
    }

    public void setObject(int sqlType, Object value) throws SQLException {
        throw conversion();
    }

    public void setBoolean(boolean value) throws SQLException {
        set(Types.BOOLEAN, value);
    }

    public void setByte(byte value) throws SQLException {
        set(Types.TINYINT, value);
    }

    public void setShort(short value) throws SQLException {
        set(Types.SMALLINT, value);
    }

    public void setInt(int value) throws SQLException {
        set(Types.INTEGER, value);
    }

    public void setLong(long value) throws SQLException {
        set(Types.BIGINT, value);
    }

    public void setFloat(float value) throws SQLException {
        set(Types.REAL, value);
    }

    public void setDouble(double value) throws SQLException {
        set(Types.DOUBLE, value);
    }

    public void setString(String value) throws SQLException {
        set(Types.VARCHAR, value);
    }

    /** Sets the value with the JDBC type of its Java kind. */
    public void setObjectDirect(Object value) throws SQLException {
        setObject(getSqlType(value), value);
    }

    public void setBytes(byte[] value, int hashCode) throws SQLException {
        set(Types.VARBINARY, value);
    }

    public void setBytesWithLength(byte[] value, int length, int hashCode) throws SQLException {
        setBytes(java.util.Arrays.copyOf(value, length), hashCode);
    }

    /** Whether a stream of the value may be wrapped; a value without a stream has none to wrap. */
    public void setWrapEnabled(boolean wrapEnabled) {
    }

    public void setWrapStreams(boolean wrapStreams) {
        setWrapEnabled(wrapStreams);
    }

    /** Whether the value is read as a stream (the large objects). */
    public boolean supportsStreaming() {
        return false;
    }

    public boolean isCharacterData() {
        return family(type) == 2;
    }

    public boolean isBlobType() {
        return type == Types.BLOB;
    }

    /** Adds the value (its text in UTF-8) to the checksum; a null value adds nothing and gives base. */
    public long updateChecksum(ColumnMetadata column, java.util.zip.Checksum checksum, long base) throws SQLException {
        String text = isNull ? null : getStringLimited(-1, exceptions());
        if (text == null || text.isEmpty())
            return base;
        byte[] b = text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        checksum.update(b, 0, b.length);
        return checksum.getValue();
    }

    // getters with the exceptions of the caller; getX and toX are the same accessor

    public BigDecimal getBigDecimal(BaseExceptions exceptions) throws SQLException {
        return toBigDecimal(exceptions);
    }

    public BigDecimal toBigDecimal(BaseExceptions exceptions) throws SQLException {
        throw conversion();
    }

    public boolean getBoolean(BaseExceptions exceptions) throws SQLException {
        return toBoolean(exceptions);
    }

    public boolean toBoolean(BaseExceptions exceptions) throws SQLException {
        throw conversion();
    }

    public byte getByte(BaseExceptions exceptions) throws SQLException {
        return toByte(exceptions);
    }

    public byte toByte(BaseExceptions exceptions) throws SQLException {
        throw conversion();
    }

    public short getShort(BaseExceptions exceptions) throws SQLException {
        return toShort(exceptions);
    }

    public short toShort(BaseExceptions exceptions) throws SQLException {
        throw conversion();
    }

    public int getInt(BaseExceptions exceptions) throws SQLException {
        return toInt(exceptions);
    }

    public int toInt(BaseExceptions exceptions) throws SQLException {
        throw conversion();
    }

    public long getLong(BaseExceptions exceptions) throws SQLException {
        return toLong(exceptions);
    }

    public long toLong(BaseExceptions exceptions) throws SQLException {
        throw conversion();
    }

    public float getFloat(BaseExceptions exceptions) throws SQLException {
        return toFloat(exceptions);
    }

    public float toFloat(BaseExceptions exceptions) throws SQLException {
        throw conversion();
    }

    public double getDouble(BaseExceptions exceptions) throws SQLException {
        return toDouble(exceptions);
    }

    public double toDouble(BaseExceptions exceptions) throws SQLException {
        throw conversion();
    }

    public String getString(int maxLength, BaseExceptions exceptions) throws SQLException {
        return getStringLimited(maxLength, exceptions);
    }

    public String getStringLimited(int precision, BaseExceptions exceptions) throws SQLException {
        Object o = getObject();
        if (o == null)
            return null;
        String s = o.toString();
        return precision >= 0 && s.length() > precision ? s.substring(0, precision) : s;
    }

    public String getString() throws SQLException {
        return getString(-1, exceptions());
    }

    public String getDateString() throws SQLException {
        return getStringLimited(-1, exceptions());
    }

    // dates and times: each getter leads to getTimestampWithCalendar or getDateTimeWithCalendar

    public DateTimeValue getTimestampWithCalendar(int precision, java.util.Calendar cal, BaseExceptions exceptions) throws SQLException {
        throw conversion();
    }

    public DateTimeValue getTimestampLimited(int precision, BaseExceptions exceptions) throws SQLException {
        return getTimestampWithCalendar(precision, null, exceptions);
    }

    public DateTimeValue getTimestamp() throws SQLException {
        return getTimestampLimited(-1, exceptions());
    }

    public DateTimeValue getDateTimeWithCalendar(int offset, java.util.Calendar cal, BaseExceptions exceptions) throws SQLException {
        return getTimestampWithCalendar(offset, cal, exceptions);
    }

    public DateTimeValue getDateTime(int offset, BaseExceptions exceptions) throws SQLException {
        return getDateTimeWithCalendar(offset, null, exceptions);
    }

    public DateTimeValue getDateTime(int offset, java.util.Calendar cal, BaseExceptions exceptions) throws SQLException {
        return getDateTimeWithCalendar(offset, cal, exceptions);
    }

    public DateTimeValue getDateTime() throws SQLException {
        return getDateTime(-1, exceptions());
    }

    public java.sql.Timestamp getTimestamp(BaseExceptions exceptions) throws SQLException {
        DateTimeValue v = getTimestampLimited(-1, exceptions);
        if (v == null)
            return null;
        java.sql.Timestamp t = new java.sql.Timestamp(v.getMillis());
        t.setNanos(v.getNanos());
        return t;
    }

    /** The value read as a date and time. */
    public DateTimeValue getVariant(int maxLength, BaseExceptions exceptions) throws SQLException {
        return getDateTime(maxLength, exceptions);
    }

    public java.sql.Time getTimeWithCalendar(int offset, java.util.Calendar cal, BaseExceptions exceptions) throws SQLException {
        DateTimeValue v = getDateTimeWithCalendar(offset, cal, exceptions);
        return v == null ? null : new java.sql.Time(v.getMillis());
    }

    public java.sql.Time getTime(int offset, BaseExceptions exceptions) throws SQLException {
        return getTimeWithCalendar(offset, null, exceptions);
    }

    public java.sql.Time getTime(int offset, java.util.Calendar cal, BaseExceptions exceptions) throws SQLException {
        return getTimeWithCalendar(offset, cal, exceptions);
    }

    public java.sql.Time getTime() throws SQLException {
        return getTime(-1, exceptions());
    }

    public java.sql.Date getDateWithCalendar(int precision, java.util.Calendar cal, BaseExceptions exceptions) throws SQLException {
        DateTimeValue v = getDateTimeWithCalendar(precision, cal, exceptions);
        return v == null ? null : new java.sql.Date(v.getMillis());
    }

    public java.sql.Date getDateLimited(int precision, BaseExceptions exceptions) throws SQLException {
        return getDateWithCalendar(precision, null, exceptions);
    }

    public java.sql.Date getDate() throws SQLException {
        return getDateLimited(-1, exceptions());
    }

    public String getStringValue() throws SQLException {
        return getString(-1, exceptions());
    }

    public java.sql.Date getDate(int maxLength, BaseExceptions exceptions) throws SQLException {
        return getDateLimited(maxLength, exceptions);
    }

    public java.sql.Date getDate(int location, java.util.Calendar cal, BaseExceptions exceptions) throws SQLException {
        return getDateWithCalendar(location, cal, exceptions);
    }

    // streams and lobs: the value's text

    public java.io.Reader getCharacterStream(int maxLength, BaseConnection connection, BaseExceptions exceptions) throws SQLException {
        String s = getString(maxLength, exceptions);
        return s == null ? null : new java.io.StringReader(s);
    }

    /** markAccess: the caller marks the stream as taken; a value without a stream reads as above. */
    public java.io.Reader getCharacterStream(int maxLength, BaseConnection connection, BaseExceptions exceptions, boolean markAccess) throws SQLException {
        return getCharacterStream(maxLength, connection, exceptions);
    }

    public java.io.InputStream getAsciiStream(int maxLength, BaseConnection connection, BaseExceptions exceptions) throws SQLException {
        String s = getString(maxLength, exceptions);
        return s == null ? null : new java.io.ByteArrayInputStream(s.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
    }

    public java.io.InputStream getAsciiStream(int maxLength, BaseConnection connection, BaseExceptions exceptions, boolean markAccess) throws SQLException {
        return getAsciiStream(maxLength, connection, exceptions);
    }

    public java.sql.Clob getClob(BaseConnection connection, BaseExceptions exceptions) throws SQLException {
        java.io.Reader r = getCharacterStream(-1, connection, exceptions);
        return r == null ? null : new ClobImpl(new ReaderSource(exceptions, r), connection, exceptions);
    }

    // bytes

    public byte[] getBytes(int maxLength, com.zalmeto.aperturedatastudio.jdbc.snowflake.util.ByteEncoding encoding, BaseExceptions exceptions) throws SQLException {
        throw conversion();
    }

    public byte[] getBytesLimited(int maxLength, com.zalmeto.aperturedatastudio.jdbc.snowflake.util.ByteEncoding encoding, BaseExceptions exceptions) throws SQLException {
        return getBytes(maxLength, encoding, exceptions);
    }

    public byte[] getBytes(int maxLength, BaseExceptions exceptions) throws SQLException {
        return getBytes(maxLength, null, exceptions);
    }

    public java.io.InputStream getBinaryStream(int maxLength, BaseConnection connection, BaseExceptions exceptions, boolean forHttpTransport) throws SQLException {
        byte[] b = getBytes(maxLength, exceptions);
        return b == null ? null : new java.io.ByteArrayInputStream(b);
    }

    public java.sql.Blob getBlob(BaseConnection connection, BaseExceptions exceptions) throws SQLException {
        byte[] b = getBytes(-1, exceptions);
        if (b == null)
            return null;
        com.zalmeto.aperturedatastudio.jdbc.snowflake.util.LobBuffer buffer = new com.zalmeto.aperturedatastudio.jdbc.snowflake.util.LobBuffer(b.length);
        try {
            buffer.write(0, b, 0, b.length);
        } catch (com.zalmeto.aperturedatastudio.jdbc.snowflake.util.ConverterException e) {
            throw exceptions.wrapException(e);
        }
        return new BlobImpl(new BlobSource(exceptions, buffer), connection, exceptions);
    }

    public byte[] getBytes() throws SQLException {
        return getBytesLimited(-1, null, exceptions());
    }

    public byte[] getRawBytes() throws SQLException {
        return getBytes();
    }

    // the value itself, without conversion or null check

    public boolean getBooleanValue() throws SQLException {
        return getBoolean(exceptions());
    }

    public int getByteValue() throws SQLException {
        return getByte(exceptions());
    }

    public short getShortValue() throws SQLException {
        return getShort(exceptions());
    }

    public int getIntValue() throws SQLException {
        return getInt(exceptions());
    }

    public int getInt() throws SQLException {
        return getInt(exceptions());
    }

    public long getLong() throws SQLException {
        return getLong(exceptions());
    }

    public float getFloat() throws SQLException {
        return getFloat(exceptions());
    }

    public double getDouble() throws SQLException {
        return getDouble(exceptions());
    }

    // the stream form: a null flag, then the value when not null

    public void writeTo(DataWriter out) throws SQLException {
        writeValue(out);
    }

    public void writeValue(DataWriter out) throws SQLException {
        throw conversion();
    }

    public void readFrom(DataReader in) throws SQLException {
        readValue(in);
    }

    public void readValue(DataReader in) throws SQLException {
        throw conversion();
    }
}
