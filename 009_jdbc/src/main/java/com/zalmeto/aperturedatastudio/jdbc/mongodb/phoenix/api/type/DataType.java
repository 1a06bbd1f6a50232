package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.convert.BinaryConverter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.convert.BooleanConverter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.convert.ComplexConverter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.convert.Converter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.convert.DateConverter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.convert.DecimalConverter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.convert.DoubleConverter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.convert.GuidConverter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.convert.IntegerConverter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.convert.LongConverter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.convert.TextConverter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.convert.TimeConverter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.convert.TimestampConverter;
import org.hsqldb.types.Type;
import org.hsqldb.types.Types;

/**
 * The framework's value types. The ordinal is what a MetaPath stores as a path step's type (one
 * varint byte), so the order is part of the layout: Null, then the scalars up to Raw (Scalar),
 * then the sized containers List, Set, Map and Tuple, then from UDT (Complex) the single-valued
 * complex types UDT, Row and Variant (the last ComplexKind, LAST_COMPLEX_TYPE), the wrappers
 * Position and Hierarchy, and Simple, the "any scalar" step. A step type prints as the letter of
 * its path code, or as its number where the code is '0'. The SQL type is HSQLDB's type code,
 * whose numbering the engine keeps.
 */
public enum DataType {
    Null('0', Types.SQL_ALL_TYPES, 'n'),
    Bit('0', Types.SQL_BIT, 'n'),
    Boolean('0', Types.SQL_BOOLEAN, 'n'),
    TinyInt('0', Types.TINYINT, 'n'),
    SmallInt('0', Types.SQL_SMALLINT, 'n'),
    Integer('0', Types.SQL_INTEGER, 'n'),
    BigInt('0', Types.SQL_BIGINT, 'n'),
    Real('0', Types.SQL_REAL, 'n'),
    Float('0', Types.SQL_FLOAT, 'n'),
    Double('0', Types.SQL_DOUBLE, 'n'),
    Decimal('0', Types.SQL_DECIMAL, 'n'),
    Numeric('0', Types.SQL_NUMERIC, 'n'),
    Char('0', Types.SQL_CHAR, 'c'),
    VarChar('0', Types.SQL_VARCHAR, 'c'),
    NVarChar('0', Types.SQL_NVARCHAR, 'c'),
    VarCharIgnoreCase('0', Types.VARCHAR_IGNORECASE, 'c'),
    LongVarChar('0', Types.LONGVARCHAR, 'c'),
    Clob('0', Types.SQL_CLOB, 'c'),
    Binary('0', Types.SQL_BINARY, 'x'),
    VarBinary('0', Types.SQL_VARBINARY, 'x'),
    LongVarBinary('0', Types.SQL_LONGVARBINARY, 'x'),
    Blob('0', Types.SQL_BLOB, 'x'),
    Date('0', Types.SQL_DATE, 'c'),
    Time('0', Types.SQL_TIME, 'c'),
    TimeWithTimeZone('0', Types.SQL_TIME_WITH_TIME_ZONE, 'c'),
    Timestamp('0', Types.SQL_TIMESTAMP, 'c'),
    TimestampWithTimeZone('0', Types.SQL_TIMESTAMP_WITH_TIME_ZONE, 'c'),
    GUID('0', Types.SQL_GUID, 'c'),
    IntervalYear('0', Types.SQL_INTERVAL_YEAR, 'c'),
    IntervalMonth('0', Types.SQL_INTERVAL_MONTH, 'c'),
    IntervalYearToMonth('0', Types.SQL_INTERVAL_YEAR_TO_MONTH, 'c'),
    IntervalDay('0', Types.SQL_INTERVAL_DAY, 'c'),
    IntervalDayToHour('0', Types.SQL_INTERVAL_DAY_TO_HOUR, 'c'),
    IntervalDayToMinute('0', Types.SQL_INTERVAL_DAY_TO_MINUTE, 'c'),
    IntervalDayToSecond('0', Types.SQL_INTERVAL_DAY_TO_SECOND, 'c'),
    IntervalHour('0', Types.SQL_INTERVAL_HOUR, 'c'),
    IntervalHourToMinute('0', Types.SQL_INTERVAL_HOUR_TO_MINUTE, 'c'),
    IntervalHourToSecond('0', Types.SQL_INTERVAL_HOUR_TO_SECOND, 'c'),
    IntervalMinute('0', Types.SQL_INTERVAL_MINUTE, 'c'),
    IntervalMinuteToSecond('0', Types.SQL_INTERVAL_MINUTE_TO_SECOND, 'c'),
    IntervalSecond('0', Types.SQL_INTERVAL_SECOND, 'c'),
    JSON('J', Types.LONGVARCHAR, 'j'),
    Raw('X', Types.SQL_LONGVARBINARY, 'x'),
    List('L', Types.SQL_ARRAY, 'o'),
    Set('S', Types.SQL_MULTISET, 'o'),
    Map('M', Types.SQL_ARRAY, 'o'),
    Tuple('T', Types.SQL_ROW, 'o'),
    UDT('U', Types.SQL_UDT, 'o'),
    Row('0', Types.SQL_ROW, 'o'),
    Variant('V', Types.SQL_VARIANT, 'o'),
    Position('P', Types.SQL_INTEGER, 'n'),
    Hierarchy('H', Types.SQL_VARCHAR, 'c'),
    Simple('*', Types.OTHER, 'c');

    private final char pathCode;
    private final int sqlType;
    private final char typeCode;

    DataType(char pathCode, int sqlType, char typeCode) {
        this.pathCode = pathCode;
        this.sqlType = sqlType;
        this.typeCode = typeCode;
    }

    /** The last scalar ordinal; sized containers lie above it and below Complex. */
    public static final int Scalar = Raw.ordinal();
    /** The first single-valued complex ordinal. */
    public static final int Complex = UDT.ordinal();
    public static final int LAST_COMPLEX_TYPE = Variant.ordinal();
    public static final int TYPE_COUNT = values().length;
    /** Path step types lie above the lower limit and up to the upper one. */
    public static final int PATH_TYPE_LOWER_LIMIT = Null.ordinal();
    public static final int PATH_TYPE_UPPER_LIMIT = TYPE_COUNT - 1;

    public static final int LIST = List.ordinal();
    public static final int ARRAY = LIST;
    public static final int MAP = Map.ordinal();
    public static final int SET = Set.ordinal();
    public static final int TUPLE = Tuple.ordinal();
    public static final int VARIANT = Variant.ordinal();
    public static final int STRUCT = UDT.ordinal();
    public static final int WRAPPER_P = Position.ordinal();
    public static final int WRAPPER_H = Hierarchy.ordinal();
    public static final int NAMED_J = JSON.ordinal();
    public static final int NAMED_X = Raw.ordinal();
    public static final int ANY_SCALAR = Simple.ordinal();
    public static final int DEFAULT_TYPE = ANY_SCALAR;
    public static final int DEFAULT = ANY_SCALAR;
    public static final int LIST_POSITION = WRAPPER_P;
    public static final int HIERARCHY_ID = WRAPPER_H;

    public static final int ListCode = LIST;
    public static final int MapCode = MAP;
    public static final int SetCode = SET;
    public static final int VariantCode = VARIANT;
    public static final int PositionCode = WRAPPER_P;
    public static final int HierarchyCode = WRAPPER_H;

    /** The variant member that holds any scalar. */
    public static final DataType SCALAR = Simple;
    /** The complex type whose members are named. */
    public static final DataType NAMED_TYPE_CONTAINER = UDT;

    /** The letter of a path step of this type, or '0' when the step prints as its number. */
    public char getPathCode() {
        return pathCode;
    }

    /** HSQLDB's code of the SQL type that holds values of this type. */
    public int getSqlType() {
        return sqlType;
    }

    /**
     * How a value of this type is written as JSON: 'c' quoted text, 'x' Base64 of binary data,
     * 'n' number or truth value, 'j' JSON text, 'o' a nested object.
     */
    public char getTypeCode() {
        return typeCode;
    }

    /** 'c' for a complex (container) type, 's' for any other. */
    public char getCode() {
        return isComplex() ? 'c' : 's';
    }

    public boolean isComplex() {
        return ordinal() > Scalar && ordinal() <= LAST_COMPLEX_TYPE;
    }

    /** HSQLDB's type code for a java.sql.Types code. */
    public static int toPhoenixType(int jdbcType) {
        return Type.getHSQLDBTypeCode(jdbcType);
    }

    /** The converter of a source value to a column of this type; complex types keep the value tree. */
    public Converter<?> getConverter() {
        switch (this) {
            case Bit: case Binary: case VarBinary: case LongVarBinary: case Blob: case Raw:
                return BinaryConverter.getInstance();
            case Boolean:
                return BooleanConverter.getInstance();
            case TinyInt: case SmallInt: case Integer: case Position:
                return IntegerConverter.getInstance();
            case BigInt:
                return LongConverter.getInstance();
            case Real: case Float: case Double:
                return DoubleConverter.getInstance();
            case Decimal: case Numeric:
                return DecimalConverter.getInstance();
            case Char: case VarChar: case NVarChar: case VarCharIgnoreCase: case LongVarChar: case Clob: case JSON: case Hierarchy:
                return TextConverter.getInstance();
            case GUID:
                return GuidConverter.getInstance();
            case Date:
                return DateConverter.getInstance();
            case Time: case TimeWithTimeZone:
                return TimeConverter.getInstance();
            case Timestamp: case TimestampWithTimeZone:
                return TimestampConverter.getInstance();
            default:
                return ComplexConverter.getInstance();
        }
    }

    /** The exact type of values with the given scale: BigInt for whole numbers, else Decimal. */
    public static DataType forScale(int scale) {
        return scale == 0 ? BigInt : Decimal;
    }

    private boolean isNumeric() {
        return ordinal() >= Bit.ordinal() && ordinal() <= Numeric.ordinal();
    }

    private boolean isCharacter() {
        return ordinal() >= Char.ordinal() && ordinal() <= Clob.ordinal();
    }

    private boolean isBinary() {
        return ordinal() >= Binary.ordinal() && ordinal() <= Blob.ordinal();
    }

    private boolean isLong() {
        return this == LongVarChar || this == Clob || this == LongVarBinary || this == Blob || this == JSON || this == Raw
                || (ordinal() > Scalar && ordinal() <= LAST_COMPLEX_TYPE);
    }

    /**
     * The type that holds values of both: the other when one is null or Null; within numbers the
     * wider (later) one, Decimal and Numeric being widest; within text, within binary data and
     * within Date and Timestamp the longer; otherwise LongVarChar when either is a long or
     * complex type, else VarChar.
     */
    public static DataType commonType(DataType a, DataType b) {
        if (a == null || a == Null) {
            return b;
        }
        if (b == null || b == Null || a == b) {
            return a;
        }
        if (a.isNumeric() && b.isNumeric()) {
            return a.ordinal() >= b.ordinal() ? a : b;
        }
        if ((a.isCharacter() && b.isCharacter()) || (a.isBinary() && b.isBinary())) {
            return a.ordinal() >= b.ordinal() ? a : b;
        }
        if ((a == Date && b == Timestamp) || (a == Timestamp && b == Date)) {
            return Timestamp;
        }
        return a.isLong() || b.isLong() ? LongVarChar : VarChar;
    }
}
