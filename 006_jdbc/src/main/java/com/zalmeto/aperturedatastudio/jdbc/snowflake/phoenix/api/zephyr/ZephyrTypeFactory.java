/*
 * Builds the driver's column types from configuration properties. The constructor reads a global
 * case-sensitivity switch, then hands each entry whose key starts with "*type." to parseType.
 * parseType splits the comma-separated profile into type name, kind, size and attribute letters,
 * works out length, scale and collation, and calls the define method for that kind. TypeKind ties
 * each kind name to its value converter. The default string, 64-bit integer and JSON types are
 * taken from the first profiles flagged z, y and j, so the order in which entries are iterated
 * decides which profile wins; createType yields a new ColumnTypeInfo for each descriptor.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.OrderedProperties;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.AbstractColumnType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.BinaryConverter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.Collation;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.Collations;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.TypeDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.TypeFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.AbstractValueConverter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.AlternateReferenceType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.BinaryTypeHandler;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.BitTypeHandler;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.BooleanTypeHandler;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.ByteHandler;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.DateConverter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.DateParser;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.DateTimeHandler;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.DateType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.DecimalHandler;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.DecimalTypeHandler;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.DefaultPrimitiveType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.DefaultReferenceType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.DoubleConverter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.FloatConverter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.IntegerHandler;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.JsonType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.LongHandler;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.LongStringType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.LongVarBinaryType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.LongVarCharType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.PhpDateType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.PhpTimeType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.Signed16Type;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.StringConverter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.StringType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.StringValueConverter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.TimeValueConverter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.TimestampConverter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.UnsignedByteType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.UnsignedIntType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.UnsignedShortType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.UuidType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.ColumnType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.SqlType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.util.BooleanStrings;

import java.util.Map;

public class ZephyrTypeFactory extends TypeFactory
{
    // Ensures ColumnType is initialized when this factory is loaded.
    static {
        // A bare field read is not a valid Java statement, so the value is assigned to an unused
        // local. Reading a static field that is not a compile-time constant is what starts the
        // class's initialization.
        SqlType sqlType = ColumnType.sqlType;
    }

    /**
     * Constructor accepting type configuration properties.
     *
     * @param properties Type configuration properties.
     */
    public ZephyrTypeFactory(OrderedProperties properties)
    {
        boolean bcsv = BooleanStrings.isTrue(properties.get("*casesensitive"));
        // The entries are raw, and their keys and values are cast to String, so a non-string entry
        // fails with ClassCastException. Entries without the *type. prefix are skipped.
        for (Map.Entry entry : properties.entrySet()) {
            if (((String) entry.getKey()).startsWith("*type.")) {
                // substring(6) drops the six-character "*type." prefix, so the key "*type.varchar"
                // defines a type under the name VARCHAR. The column that parseType returns is not
                // kept here.
                parseType(bcsv, ((String) entry.getKey()).substring(6).toUpperCase(), (String) entry.getValue());
            }
        }
    }

    /**
     * Creates and returns a column type for the specified type descriptor.
     *
     * @param typeDescriptor Type descriptor holding profile specifics for which the column type is requested.
     *
     * @return New column type.
     */
    public ColumnTypeInfo createColumnType(TypeDescriptor typeDescriptor)
    {
        // Each call builds a fresh instance and passes this factory as the owning type factory.
        return new ColumnTypeInfo(this, typeDescriptor);
    }

    
    /* (non-Javadoc)
     * @see com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.TypeFactory#createType(com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.TypeDescriptor) */
    @Override
    public AbstractColumnType createType(TypeDescriptor typeDescriptor)
    {
        // Base-class hook, routed to createColumnType so that the result is always built as a
        // ColumnTypeInfo.
        return createColumnType(typeDescriptor);
    }

    /**
     * Kind names come from the second profile field and are matched by valueOf exactly, so they
     * must be written in upper case, with underscores as declared. Several kinds share a
     * converter: REAL and FLOAT32 both use FloatConverter, and DATETIME and TIMESTAMP both use
     * DateTimeHandler. The switch in parseType decides which SQL shape each kind gets.
     */
    private enum TypeKind {
        BCD(DecimalTypeHandler.INSTANCE),
        BINARY(BinaryTypeHandler.INSTANCE),
        BIT(BitTypeHandler.INSTANCE),
        BOOLEAN(BooleanTypeHandler.INSTANCE),
        CHAR(StringType.INSTANCE),
        DATE(DateType.INSTANCE),
        DATETIME(DateTimeHandler.INSTANCE),
        DECIMAL(DecimalHandler.INSTANCE),
        ELOQUADATETIME(TimestampConverter.INSTANCE),
        ENUM(StringConverter.INSTANCE),
        FLOAT32(FloatConverter.INSTANCE),
        FLOAT64(DoubleConverter.INSTANCE),
        FUNGIBLEDATE(DateConverter.INSTANCE),
        GUID(UuidType.INSTANCE),
        JSON(JsonType.INSTANCE),
        LONGSTRING(LongStringType.INSTANCE),
        LONGVARBINARY(LongVarBinaryType.INSTANCE),
        LONGVARCHAR(LongVarCharType.INSTANCE),
        PHPDATE(PhpDateType.INSTANCE),
        PHPDATETIME(DateParser.INSTANCE),
        PHPTIME(PhpTimeType.INSTANCE),
        REAL(FloatConverter.INSTANCE),
        SIGNED8(ByteHandler.INSTANCE),
        SIGNED16(Signed16Type.INSTANCE),
        SIGNED32(IntegerHandler.INSTANCE),
        SIGNED64(LongHandler.INSTANCE),
        STRING(StringValueConverter.INSTANCE),
        TIME(TimeValueConverter.INSTANCE),
        TIMESTAMP(DateTimeHandler.INSTANCE),
        UNSIGNED8(UnsignedByteType.INSTANCE),
        UNSIGNED16(UnsignedShortType.INSTANCE),
        UNSIGNED32(UnsignedIntType.INSTANCE),
        VARBINARY(DefaultPrimitiveType.INSTANCE),
        VARCHAR(DefaultReferenceType.INSTANCE),
        VARCHAR_IGNORECASE(AlternateReferenceType.INSTANCE);

        /**
         * Holds the value converter for the kind, despite the field's name.
         */
        private final AbstractValueConverter<?> typeDescriptor;

        private TypeKind(AbstractValueConverter<?> d)
        {
            this.typeDescriptor = d;
        }

        
        public AbstractValueConverter<?> getTypeDescriptor()
        {
            return typeDescriptor;
        }
    }

    /**
     * Parses one profile of the form "typeName,KIND[,size[,attributes...]]" and defines the type
     * under the name min, with n as the global case-sensitivity default. A profile without a kind
     * field makes words[1] throw ArrayIndexOutOfBoundsException. An unknown kind throws
     * IllegalArgumentException, and a non-numeric size throws NumberFormatException.
     */
    private ColumnTypeInfo parseType(boolean n, String min, String override)
    {
        // Trims, strips tabs, then splits into at most eight fields, the eighth keeping any
        // further commas. Only the first four fields are read here.
        String[] words = override.trim().replace("\t", "").split(",", 8);
        // The type name is normalised to upper case, while the kind below is only trimmed.
        String typeName = words[0].trim().toUpperCase();
        TypeKind typeKind = TypeKind.valueOf(words[1].trim());
        boolean csv = n;
        // Attribute letters are found anywhere in the fourth field with contains, so their order
        // and any separators don't matter, but case does. The field is not trimmed.
        String profileAttributes = words.length > 3 ? words[3] : "";
        if (profileAttributes.contains("i")) {
            csv = false;
        } else if (profileAttributes.contains("I")) {
            csv = true;
        }
        // l only changes the default length used below when no size is given.
        boolean large = profileAttributes.contains("l");
        // -2 marks a missing size field, -1 (from indexOf) a size without a decimal point, and any
        // other value is the position of the point.
        int idx = words.length > 2 ? words[2].indexOf('.') : -2;
        int maxLength;
        Integer scale;
        // No size, or an empty one, gives 255, or 0x00FFFFFF when large. Scale stays null, so the
        // later defaults apply: 3 for time kinds and 0 for decimals.
        if (idx == -2 || words[2].trim().length() == 0) {
            maxLength = large ? 0x00FFFFFF : 255;
            scale = null;
        } else {
            if (idx == -1) {
                // MAX maps to 0x00FFFFFF, the same width that ColumnTypeInfo.toString prints back
                // as (MAX).
                int precision = words[2].trim().equalsIgnoreCase("MAX") ? 0x00FFFFFF : Integer.parseInt(words[2].trim());
                // For temporal kinds the single number is the count of fractional-second digits,
                // not a length.
                switch (typeKind) {
                    case DATETIME:
                    case ELOQUADATETIME:
                    case PHPDATETIME:
                    case TIMESTAMP:
                        // Date-time text length: 19 characters without fractions, otherwise 19
                        // plus one for the point plus one per digit, so 3 gives 23 and 6 gives 26.
                        maxLength = precision == 0 ? 19 : 20 + precision;
                        scale = precision;
                        break;
                    case PHPTIME:
                    case TIME:
                        // Time-of-day text length: 8 characters, or 9 plus the digits, so 3 gives
                        // 12.
                        maxLength = precision == 0 ? 8 : 9 + precision;
                        scale = precision;
                        break;
                    default:
                        // Other kinds take the number as their length or precision, with no scale.
                        maxLength = precision;
                        scale = null;
                        break;
                }
            } else {
                // Handles the precision.scale form, so 10.2 gives length 10. The part before the
                // point must be numeric, so MAX.2 throws NumberFormatException.
                maxLength = Integer.parseInt(words[2].substring(0, idx).trim());
                // Only BCD and DECIMAL keep the digits after the point. For a temporal kind
                // written as 10.2, scale stays null and later falls back to 3.
                scale = (typeKind == TypeKind.BCD || typeKind == TypeKind.DECIMAL)? Integer.parseInt(words[2].substring(idx + 1).trim()) : null;
            }
        }

        // Collation is passed only in the CHAR, ENUM, LONGSTRING, LONGVARCHAR, STRING and VARCHAR
        // cases. JSON is always case-sensitive, and VARCHAR_IGNORECASE takes none.
        Collation collation = csv ? Collations.getCaseSensitive() : Collations
                .getCaseInsensitive();
        ColumnTypeInfo column = null;
        // The type id is read from getCount() once, before the define call.
        int columnCount = getCount();
        // Every TypeKind constant has a case here. Each branch casts the define result to
        // ColumnTypeInfo, which throws ClassCastException if a define method returns another
        // AbstractColumnType subclass.
        switch (typeKind) {
            case DATETIME:
                // DATETIME goes through defineDateTimeType, which makes the same createTimestamp
                // call as defineTimestampType. Scale defaults to 3 when none was parsed.
                column = (ColumnTypeInfo) defineDateTimeType(columnCount, min, typeName, typeKind.
                        getTypeDescriptor(), scale == null ? 3 : scale, override);
                break;
            case ELOQUADATETIME:
                column = (ColumnTypeInfo) defineTimestampType(columnCount, min, typeName, typeKind.
                        getTypeDescriptor(), scale == null ? 3 : scale, override);
                break;
            case PHPDATETIME:
                column = (ColumnTypeInfo) defineTimestampType(columnCount, min, typeName, typeKind.
                        getTypeDescriptor(), scale == null ? 3 : scale, override);
                break;
            case TIMESTAMP:
                column = (ColumnTypeInfo) defineTimestampType(columnCount, min, typeName, typeKind.
                        getTypeDescriptor(), scale == null ? 3 : scale, override);
                break;
            case PHPTIME:
                // Time kinds also default to 3 fractional digits.
                column = (ColumnTypeInfo) defineTimeType(columnCount, min, typeName, typeKind.getTypeDescriptor(), scale 
                        == null ? 3 : scale, override);
                break;
            case TIME:
                column = (ColumnTypeInfo) defineTimeType(columnCount, min, typeName, typeKind.getTypeDescriptor(), scale 
                        == null ? 3 : scale, override);
                break;
            case BCD:
                // maxLength serves as the precision here, and a missing scale means 0. So size 10
                // gives precision 10 with scale 0, and no size gives precision 255, or 0x00FFFFFF
                // if large.
                column = (ColumnTypeInfo) defineDecimalType(columnCount, min, typeName, typeKind.getTypeDescriptor(), 
                        maxLength, scale == null ? 0 : scale.intValue(), override);
                break;
            case DECIMAL:
                column = (ColumnTypeInfo) defineDecimalType(columnCount, min, typeName, typeKind.getTypeDescriptor(), 
                        maxLength, scale == null ? 0 : scale.intValue(), override);
                break;
            case BINARY:
                // Binary kinds need a BinaryConverter, so this cast throws ClassCastException if
                // the kind's converter is not one. The length is widened to long.
                column = (ColumnTypeInfo) defineBinaryType(columnCount, min, typeName, (BinaryConverter) typeKind.getTypeDescriptor(), (long) maxLength, override);
                break;
            case LONGVARBINARY:
                column = (ColumnTypeInfo) defineBinaryType(columnCount, min, typeName, (BinaryConverter) typeKind.
                        getTypeDescriptor(), (long) maxLength, override);
                break;
            case VARBINARY:
                // VARBINARY passes the length as an int, unlike the binary kinds above.
                column = (ColumnTypeInfo) defineVarBinaryType(columnCount, min, typeName, typeKind.getTypeDescriptor(), 
                        maxLength, override);
                break;
            case BIT:
                column = (ColumnTypeInfo) defineBitType(columnCount, min, typeName, typeKind.getTypeDescriptor(), override);
                break;
            case BOOLEAN:
                column = (ColumnTypeInfo) defineBooleanType(columnCount, min, typeName, typeKind.getTypeDescriptor(), override);
                break;
            case CHAR:
                // CHAR alone goes to defineCharType; the other string kinds below use
                // VARCHAR-style define methods.
                column = (ColumnTypeInfo) defineCharType(columnCount, min, typeName, typeKind.getTypeDescriptor(), 
                        collation, maxLength, override);
                break;
            case DATE:
                column = (ColumnTypeInfo) defineDateType(columnCount, min, typeName, typeKind.getTypeDescriptor(), override);
                break;
            case FUNGIBLEDATE:
                column = (ColumnTypeInfo) defineDateType(columnCount, min, typeName, typeKind.getTypeDescriptor(), override);
                break;
            case PHPDATE:
                column = (ColumnTypeInfo) defineDateType(columnCount, min, typeName, typeKind.getTypeDescriptor(), override);
                break;
            case ENUM:
                // ENUM, LONGSTRING, STRING and VARCHAR all go to defineVarCharType with the parsed
                // collation and differ only in their converter.
                column = (ColumnTypeInfo) defineVarCharType(columnCount, min, typeName, typeKind.
                        getTypeDescriptor(), collation, maxLength, override);
                break;
            case JSON:
                column = (ColumnTypeInfo) defineVarCharType(columnCount, min, typeName, typeKind.getTypeDescriptor(), 
                        Collations.getCaseSensitive(), maxLength, override);
                break;
            case LONGSTRING:
                column = (ColumnTypeInfo) defineVarCharType(columnCount, min, typeName, typeKind.
                        getTypeDescriptor(), collation, maxLength, override);
                break;
            case LONGVARCHAR:
                column = (ColumnTypeInfo) defineLongVarCharType(columnCount, min, typeName, typeKind.getTypeDescriptor(), 
                        collation, maxLength, override);
                break;
            case STRING:
                column = (ColumnTypeInfo) defineVarCharType(columnCount, min, typeName, typeKind.getTypeDescriptor(), 
                        collation, maxLength, override);
                break;
            case VARCHAR:
                column = (ColumnTypeInfo) defineVarCharType(columnCount, min, typeName, typeKind.getTypeDescriptor(), 
                        collation, maxLength, override);
                break;
            case REAL:
                // REAL and FLOAT32 both become real types, while FLOAT64 becomes a float type.
                column = (ColumnTypeInfo) defineRealType(columnCount, min, typeName, typeKind.getTypeDescriptor(), override);
                break;
            case FLOAT32:
                column = (ColumnTypeInfo) defineRealType(columnCount, min, typeName, typeKind.getTypeDescriptor(), override);
                break;
            case FLOAT64:
                column = (ColumnTypeInfo) defineFloatType(columnCount, min, typeName, typeKind.getTypeDescriptor(), override);
                break;
            case GUID:
                // GUID is always fixed binary of 16 bytes; any size field is ignored.
                column = (ColumnTypeInfo) defineFixedBinaryType(columnCount, min, typeName, typeKind.getTypeDescriptor(), 16L, override);
                break;
            case SIGNED8:
                column = (ColumnTypeInfo) defineTinyIntType(columnCount, min, typeName, typeKind.getTypeDescriptor(), override);
                break;
            case SIGNED16:
                column = (ColumnTypeInfo) defineSmallIntType(columnCount, min, typeName, typeKind.getTypeDescriptor(), override);
                break;
            // Unsigned kinds are defined as the next wider signed type, whose range covers every
            // unsigned value of the narrower one: UNSIGNED8 as small int, UNSIGNED16 as integer,
            // UNSIGNED32 as big int.
            case UNSIGNED8:
                column = (ColumnTypeInfo) defineSmallIntType(columnCount, min, typeName, typeKind.getTypeDescriptor(), override);
                break;
            case SIGNED32:
                column = (ColumnTypeInfo) defineIntegerType(columnCount, min, typeName, typeKind.getTypeDescriptor(), override);
                break;
            case UNSIGNED16:
                column = (ColumnTypeInfo) defineIntegerType(columnCount, min, typeName, typeKind.getTypeDescriptor(), override);
                break;
            case SIGNED64:
                column = (ColumnTypeInfo) defineBigIntType(columnCount, min, typeName, typeKind.getTypeDescriptor(), override);
                break;
            case UNSIGNED32:
                column = (ColumnTypeInfo) defineBigIntType(columnCount, min, typeName, typeKind.getTypeDescriptor(), override);
                break;
            case VARCHAR_IGNORECASE:
                // The case-insensitive VARCHAR takes only a length, without a collation argument.
                column = (ColumnTypeInfo) defineIgnoreCaseVarCharType(columnCount, min, typeName, typeKind.getTypeDescriptor(), 
                        maxLength, override);
                break;
        }
        // The first profile with z becomes the default string type; later z profiles don't replace
        // it.
        if (defaultStringType == null && profileAttributes.contains("z")) {
            defaultStringType = column;
        }
        // The same first-wins rule picks the default 64-bit integer type from the y letter.
        if (defaultInt64Type == null && profileAttributes.contains("y")) {
            defaultInt64Type = column;
        }
        // j picks the default JSON type whatever the profile's kind, again only if none was set
        // earlier.
        if (defaultJsonType == null && profileAttributes.contains("j")) {
            defaultJsonType = column;
        }
        // The constructor discards this value.
        return column;
    }

    // The define methods register the type of one profile: id, registry name (the key suffix),
    // the service's type name, the value converter, the size and the profile text.

    protected AbstractColumnType defineBigIntType(int id, String name, String typeName, AbstractValueConverter<?> c, String profile) {
        // Plain delegation to createBigInt; used for SIGNED64 and UNSIGNED32.
        return createBigInt(id, name, typeName, c, profile);
    }

    protected AbstractColumnType defineBinaryType(int id, String name, String typeName, BinaryConverter<?, ?, ?> c, long length, String profile) {
        // Used for BINARY and LONGVARBINARY.
        return createBinary(id, name, typeName, c, length, profile);
    }

    protected AbstractColumnType defineFixedBinaryType(int id, String name, String typeName, AbstractValueConverter<?> c, long length, String profile) {
        // Makes the same createBinary call as defineBinaryType, but takes any
        // AbstractValueConverter, so its GUID caller needs no BinaryConverter cast.
        return createBinary(id, name, typeName, c, length, profile);
    }

    protected AbstractColumnType defineVarBinaryType(int id, String name, String typeName, AbstractValueConverter<?> c, int length, String profile) {
        // Used only for VARBINARY, with an int length.
        return createVarBinary(id, name, typeName, c, length, profile);
    }

    protected AbstractColumnType defineBitType(int id, String name, String typeName, AbstractValueConverter<?> c, String profile) {
        // Used only for BIT; takes no size.
        return createBit(id, name, typeName, c, profile);
    }

    protected AbstractColumnType defineBooleanType(int id, String name, String typeName, AbstractValueConverter<?> c, String profile) {
        // Used only for BOOLEAN; takes no size.
        return createBoolean(id, name, typeName, c, profile);
    }

    protected AbstractColumnType defineCharType(int id, String name, String typeName, AbstractValueConverter<?> c, Collation collation, int length, String profile) {
        // Used only for CHAR; parseType chooses the collation.
        return createChar(id, name, typeName, c, collation, length, profile);
    }

    protected AbstractColumnType defineVarCharType(int id, String name, String typeName, AbstractValueConverter<?> c, Collation collation, int length, String profile) {
        // Shared by ENUM, JSON, LONGSTRING, STRING and VARCHAR.
        return createVarChar(id, name, typeName, c, collation, length, profile);
    }

    protected AbstractColumnType defineLongVarCharType(int id, String name, String typeName, AbstractValueConverter<?> c, Collation collation, int length, String profile) {
        // Used only for LONGVARCHAR.
        return createLongVarChar(id, name, typeName, c, collation, length, profile);
    }

    protected AbstractColumnType defineIgnoreCaseVarCharType(int id, String name, String typeName, AbstractValueConverter<?> c, int length, String profile) {
        // Used only for VARCHAR_IGNORECASE; no collation is passed.
        return createVarCharIgnoreCase(id, name, typeName, c, length, profile);
    }

    protected AbstractColumnType defineDateType(int id, String name, String typeName, AbstractValueConverter<?> c, String profile) {
        // Shared by DATE, FUNGIBLEDATE and PHPDATE; no size or scale is passed.
        return createDate(id, name, typeName, c, profile);
    }

    protected AbstractColumnType defineTimeType(int id, String name, String typeName, AbstractValueConverter<?> c, int scale, String profile) {
        // Shared by PHPTIME and TIME; scale is the count of fractional-second digits, 3 when
        // unset.
        return createTime(id, name, typeName, c, scale, profile);
    }

    protected AbstractColumnType defineDateTimeType(int id, String name, String typeName, AbstractValueConverter<?> c, int scale, String profile) {
        // Makes the same createTimestamp call as defineTimestampType; only DATETIME uses it.
        return createTimestamp(id, name, typeName, c, scale, profile);
    }

    protected AbstractColumnType defineTimestampType(int id, String name, String typeName, AbstractValueConverter<?> c, int scale, String profile) {
        // Shared by ELOQUADATETIME, PHPDATETIME and TIMESTAMP.
        return createTimestamp(id, name, typeName, c, scale, profile);
    }

    protected AbstractColumnType defineDecimalType(int id, String name, String typeName, AbstractValueConverter<?> c, int precision, int scale, String profile) {
        // Shared by BCD and DECIMAL, with scale 0 when none was given.
        return createDecimal(id, name, typeName, c, precision, scale, profile);
    }

    protected AbstractColumnType defineFloatType(int id, String name, String typeName, AbstractValueConverter<?> c, String profile) {
        // Used only for FLOAT64.
        return createFloat(id, name, typeName, c, profile);
    }

    protected AbstractColumnType defineRealType(int id, String name, String typeName, AbstractValueConverter<?> c, String profile) {
        // Shared by REAL and FLOAT32.
        return createReal(id, name, typeName, c, profile);
    }

    protected AbstractColumnType defineTinyIntType(int id, String name, String typeName, AbstractValueConverter<?> c, String profile) {
        // Used only for SIGNED8.
        return createTinyInt(id, name, typeName, c, profile);
    }

    protected AbstractColumnType defineSmallIntType(int id, String name, String typeName, AbstractValueConverter<?> c, String profile) {
        // Shared by SIGNED16 and UNSIGNED8.
        return createSmallInt(id, name, typeName, c, profile);
    }

    protected AbstractColumnType defineIntegerType(int id, String name, String typeName, AbstractValueConverter<?> c, String profile) {
        // Shared by SIGNED32 and UNSIGNED16.
        return createInteger(id, name, typeName, c, profile);
    }
}
