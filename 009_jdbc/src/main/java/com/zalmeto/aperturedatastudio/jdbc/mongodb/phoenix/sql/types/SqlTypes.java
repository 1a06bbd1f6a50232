package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.ColumnTypeInfo;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.error.ErrorFactory;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Types;

/**
 * A SQL data type of the engine (HSQLDB's Type): its type code, precision and scale, the native
 * type it stands for, and the conversion of values to it. Type codes are the engine's: JDBC codes,
 * except BIGINT 25, BIT 14, BIT VARYING 15, BINARY 60, VARBINARY 61, BLOB 30, CLOB 40 and the
 * zoned TIME 94 and TIMESTAMP 95.
 * <p>
 * As a ColumnTypeInfo, the kind of a type is asked as TypeFactory.copyType asks it: isTimeType for
 * numbers, isDateType for character strings, isAutoIncrement for date-times, isLiteral for
 * BOOLEAN, isDefinitelyWritable for binary strings and isWritable for intervals.
 */
public class SqlTypes implements ColumnTypeInfo, ColumnType {

    public static final int SQL_BIGINT = 25;
    public static final int SQL_BIT = 14;
    public static final int SQL_BIT_VARYING = 15;
    public static final int SQL_BLOB = 30;
    public static final int SQL_CLOB = 40;
    public static final int SQL_BINARY = 60;
    public static final int SQL_VARBINARY = 61;
    public static final int SQL_TIME_WITH_TIME_ZONE = 94;
    public static final int SQL_TIMESTAMP_WITH_TIME_ZONE = 95;
    public static final int SQL_INTERVAL_YEAR = 101;
    public static final int SQL_INTERVAL_MINUTE_TO_SECOND = 113;

    public static final SqlTypes[] EMPTY = new SqlTypes[0];
    public static final IntegerType INTEGER_TYPE = new IntegerType(Types.INTEGER, 10, 0);
    public static final CaseSensitiveType CHAR = new CaseSensitiveType(Types.CHAR, 1);
    public static final CaseSensitiveType TEXT_TYPE = new CaseSensitiveType(Types.VARCHAR, 16 * 1024 * 1024);
    public static final IntegerType DEFAULT_KEY_TYPE = new IntegerType(SQL_BIGINT, 19, 0);
    public static final TypeRegistry TYPE_REGISTRY = new TypeRegistry(Types.TIMESTAMP, Types.TIMESTAMP, 6, 0);

    public final int typeCode;
    public final long precision;
    public final int scale;
    protected final int nativeTypeId;
    /** The length and scale that a copy of this type gets when none is given. */
    public final Long defaultLength;
    public final Integer defaultScale;

    protected SqlTypes(int typeCode, long precision, int scale, int nativeTypeId) {
        this.typeCode = typeCode;
        this.precision = precision;
        this.scale = scale;
        this.nativeTypeId = nativeTypeId;
        this.defaultLength = precision;
        this.defaultScale = scale;
    }

    /** The precision and scale that a DECIMAL without declared bounds gets: 128 and 32. */
    public static long[] defaultBounds() {
        return new long[] {128, 32};
    }

    /** The engine type of the given engine type code, with its default precision and scale. */
    public static SqlTypes fromSqlType(int typeCode) {
        return create(typeCode, 0, 0);
    }

    /** The engine type of the given JDBC type code. */
    public static SqlTypes fromJdbcType(int jdbcType) {
        return fromSqlType(toSqlTypeCode(jdbcType));
    }

    /** A type of the given engine or JDBC type code, precision and scale; 0 precision is the default. */
    public static SqlTypes create(int type, int precision, int scale) {
        int code = toSqlTypeCode(type);
        switch (code) {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case SQL_CLOB:
                return new CaseSensitiveType(code, precision > 0 ? precision : code == Types.CHAR ? 1 : 16 * 1024 * 1024);
            case Types.TINYINT:
                return new IntegerType(code, 3, 0);
            case Types.SMALLINT:
                return new IntegerType(code, 5, 0);
            case Types.INTEGER:
                return new IntegerType(code, 10, 0);
            case SQL_BIGINT:
                return new IntegerType(code, 19, 0);
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
                return new IntegerType(code, 64, 0);
            case Types.NUMERIC:
            case Types.DECIMAL:
                return new IntegerType(code, precision > 0 ? precision : 128, scale);
            case Types.BOOLEAN:
                return new BooleanType(0);
            case SQL_BIT:
            case SQL_BIT_VARYING:
            case SQL_BINARY:
            case SQL_VARBINARY:
            case Types.LONGVARBINARY:
            case SQL_BLOB:
                return new BinaryType(code, precision > 0 ? precision : 16 * 1024 * 1024, 0);
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
            case SQL_TIME_WITH_TIME_ZONE:
            case SQL_TIMESTAMP_WITH_TIME_ZONE:
                return new TypeRegistry(code, code, scale, 0);
            case Types.NULL:
                return NullType.instance();
            default:
                if (code >= SQL_INTERVAL_YEAR && code <= SQL_INTERVAL_MINUTE_TO_SECOND) {
                    return IntervalType.create(code, precision > 0 ? precision : 2, scale, 0);
                }
                return new SqlTypes(code, precision, scale, 0);
        }
    }

    /** The engine type code of a JDBC type code; engine-only codes pass unchanged. */
    static int toSqlTypeCode(int jdbcType) {
        switch (jdbcType) {
            case Types.BIGINT:
                return SQL_BIGINT;
            case Types.BIT:
                return SQL_BIT;
            case Types.BINARY:
                return SQL_BINARY;
            case Types.VARBINARY:
                return SQL_VARBINARY;
            case Types.BLOB:
                return SQL_BLOB;
            case Types.CLOB:
            case Types.NCLOB:
                return SQL_CLOB;
            case Types.TIME_WITH_TIMEZONE:
                return SQL_TIME_WITH_TIME_ZONE;
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return SQL_TIMESTAMP_WITH_TIME_ZONE;
            default:
                return jdbcType;
        }
    }

    /** The engine type code of a SQL type name such as VARCHAR or DOUBLE PRECISION, or -2147483648. */
    public static int typeCodeOf(String name) {
        switch (name.trim().toUpperCase(java.util.Locale.ENGLISH)) {
            case "CHAR": case "CHARACTER": return Types.CHAR;
            case "VARCHAR": case "CHARACTER VARYING": case "VARCHAR_IGNORECASE": return Types.VARCHAR;
            case "LONGVARCHAR": return Types.LONGVARCHAR;
            case "NCHAR": return Types.NCHAR;
            case "NVARCHAR": return Types.NVARCHAR;
            case "CLOB": return SQL_CLOB;
            case "TINYINT": return Types.TINYINT;
            case "SMALLINT": return Types.SMALLINT;
            case "INT": case "INTEGER": return Types.INTEGER;
            case "BIGINT": return SQL_BIGINT;
            case "REAL": return Types.REAL;
            case "FLOAT": return Types.FLOAT;
            case "DOUBLE": case "DOUBLE PRECISION": return Types.DOUBLE;
            case "NUMERIC": return Types.NUMERIC;
            case "DEC": case "DECIMAL": return Types.DECIMAL;
            case "BOOLEAN": return Types.BOOLEAN;
            case "BIT": return SQL_BIT;
            case "BINARY": return SQL_BINARY;
            case "VARBINARY": return SQL_VARBINARY;
            case "LONGVARBINARY": return Types.LONGVARBINARY;
            case "BLOB": return SQL_BLOB;
            case "DATE": return Types.DATE;
            case "TIME": return Types.TIME;
            case "TIMESTAMP": case "DATETIME": return Types.TIMESTAMP;
            case "TIME WITH TIME ZONE": return SQL_TIME_WITH_TIME_ZONE;
            case "TIMESTAMP WITH TIME ZONE": return SQL_TIMESTAMP_WITH_TIME_ZONE;
            case "OTHER": return Types.OTHER;
            default: return Integer.MIN_VALUE;
        }
    }

    public boolean isCharacter() {
        return false;
    }

    public boolean isNumber() {
        return false;
    }

    public boolean isBoolean() {
        return false;
    }

    public boolean isBinary() {
        return false;
    }

    public boolean isDateTime() {
        return false;
    }

    public boolean isInterval() {
        return false;
    }

    public boolean isLob() {
        return typeCode == SQL_BLOB || typeCode == SQL_CLOB;
    }

    @Override
    public boolean isCharacterType() {
        return isCharacter();
    }

    @Override
    public boolean isNumericType() {
        return isNumber();
    }

    @Override
    public boolean isBinaryType() {
        return isBinary();
    }

    @Override
    public boolean isArrayType() {
        return typeCode == Types.ARRAY;
    }

    /** True for the character types, which carry a collation. */
    @Override
    public boolean isDateType() {
        return isCharacter();
    }

    /** True for the numeric types. */
    @Override
    public boolean isTimeType() {
        return isNumber();
    }

    /** True for the date-time types. */
    @Override
    public boolean isAutoIncrement() {
        return isDateTime();
    }

    /** True for BOOLEAN. */
    @Override
    public boolean isLiteral() {
        return isBoolean();
    }

    /** True for the binary and bit string types. */
    @Override
    public boolean isDefinitelyWritable() {
        return isBinary();
    }

    /** True for the interval types. */
    @Override
    public boolean isWritable() {
        return isInterval();
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public boolean isNullable() {
        return true;
    }

    @Override
    public boolean isSearchable() {
        return SqlTypeInfo.isSearchable(getJdbcTypeCode());
    }

    @Override
    public boolean isCaseSensitiveType() {
        return hasCaseSensitivity() && getCaseSensitivity().isCaseSensitive();
    }

    @Override
    public boolean isSigned() {
        return false;
    }

    @Override
    public int getMaxPrecision() {
        return getJDBCPrecision();
    }

    @Override
    public int getMaxScale() {
        return getJDBCScale();
    }

    /** The collation of a character type, which its copies keep unless given another; null otherwise. */
    public CollationType getDefaultCollation() {
        return getCaseSensitivity();
    }

    @Override
    public int getNativeTypeId() {
        return nativeTypeId;
    }

    public int getJdbcType() {
        return getJdbcTypeCode();
    }

    public int getJdbcTypeCode() {
        switch (typeCode) {
            case SQL_BIGINT: return Types.BIGINT;
            case SQL_BIT: case SQL_BIT_VARYING: return Types.BIT;
            case SQL_BINARY: return Types.BINARY;
            case SQL_VARBINARY: return Types.VARBINARY;
            case SQL_BLOB: return Types.BLOB;
            case SQL_CLOB: return Types.CLOB;
            case SQL_TIME_WITH_TIME_ZONE: return Types.TIME_WITH_TIMEZONE;
            case SQL_TIMESTAMP_WITH_TIME_ZONE: return Types.TIMESTAMP_WITH_TIMEZONE;
            default: return typeCode >= SQL_INTERVAL_YEAR && typeCode <= SQL_INTERVAL_MINUTE_TO_SECOND ? Types.OTHER : typeCode;
        }
    }

    public String getTypeName() {
        return typeCode == Types.OTHER ? "OTHER" : typeCode == Types.NULL ? "NULL" : "UNKNOWN";
    }

    @Override
    public int getJDBCPrecision() {
        return precision > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) precision;
    }

    @Override
    public int getJDBCScale() {
        return scale;
    }

    public int getDisplaySize() {
        return getJDBCPrecision();
    }

    public boolean hasCaseSensitivity() {
        return false;
    }

    /** The collation of a character type; null for the other types. */
    public CollationType getCaseSensitivity() {
        return null;
    }

    /**
     * The value converted to this type from the given source type. The session the value is
     * converted for is not used by the built-in types.
     */
    public Object coerce(Object session, Object value, SqlTypes from) {
        return convert(session, value, from);
    }

    /** The value converted to this type from the given source type; null stays null. */
    public Object convert(Object session, Object value, SqlTypes from) {
        return value;
    }

    /** A conversion failure of the value to this type (SQL state 22018). */
    RuntimeException cannotConvert(Object value) {
        return ErrorFactory.error(3438, String.valueOf(value));
    }

    /** The number in the value, for the numeric and boolean conversions. */
    static BigDecimal toDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Double || value instanceof Float) {
            return BigDecimal.valueOf(((Number) value).doubleValue());
        }
        if (value instanceof java.math.BigInteger) {
            return new BigDecimal((java.math.BigInteger) value);
        }
        if (value instanceof Number) {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return new BigDecimal(value.toString().trim());
    }

    static BigDecimal round(BigDecimal value, int scale) {
        return value.setScale(scale, RoundingMode.HALF_UP);
    }

    /** Per-session cache of the types a session makes (HSQLDB's session type factory). */
    public static class TypeCache {
        final Object session;

        TypeCache(Object session) {
            this.session = session;
        }
    }

    public static TypeCache newTypeCache(Object session) {
        return new TypeCache(session);
    }
}
