/*
 * Builds the driver's column types from configuration properties and wraps later column
 * definitions into ProfiledColumnType. The constructor reads the '*casesensitive' default, then
 * hands every '*type.'-prefixed property to buildType with the rest of the key upper-cased as the
 * type name. buildType splits the definition into native name, kind, size and flags. It derives
 * precision, scale and collation, then calls the inherited factory method chosen by the kind. It
 * also records the first types flagged as the default string, integer and JSON types. createType
 * then turns each column definition into a new ProfiledColumnType.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.OrderedProperties;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.BaseColumnType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.TextTraits;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.CollationRegistry;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.TypeFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.ColumnDefinition;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type.BitType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type.BooleanType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type.ByteConverter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type.BytesType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type.DateConverter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type.DateTimeType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type.DateType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type.DecimalType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type.SuffixedDecimalType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type.DefaultZephyrConverter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type.DoubleConverter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type.FloatConverter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type.GuidConverter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type.IntegerConverter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type.IsoDateConverter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type.LongConverter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type.RelativeDateConverter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type.SingletonBytesType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type.SingletonStringType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type.AlternateStringType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type.SmallIntType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type.StringConverter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type.EnumConverter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type.StringType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type.TimeConverter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type.TimeType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type.TimestampType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.TypeAccessor;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type.UnsignedByteType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type.UnsignedIntType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type.UnsignedShortType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type.ZephyrNumberConverter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type.ZephyrTypeConverter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type.ZephyrValueConverter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.SqlTypes;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.TypeRegistry;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.BoolUtils;

import java.util.Map;

public class ZephyrTypeFactory extends TypeFactory
{
    static
    {
        // makes sure the SQL type registry is initialised first
        final TypeRegistry registry = SqlTypes.TYPE_REGISTRY;
    }
    
    public ZephyrTypeFactory(final OrderedProperties orderedProperties) {
        // This value is the default for every type; a type's own 'i' or 'I' flag overrides it in
        // buildType.
        final boolean caseSensitive = BoolUtils.isTrue((CharSequence) orderedProperties.get("*casesensitive"));
        for (final Map.Entry<Object, Object> entry : orderedProperties.entrySet()) {
            // substring(6) drops the six-character '*type.' prefix, so the key '*type.varchar'
            // builds a type named VARCHAR; keys without the prefix are skipped, and the returned
            // type is not kept here.
            if (((String)entry.getKey()).startsWith("*type.")) {
                this.buildType(caseSensitive, ((String)entry.getKey()).substring(6).toUpperCase(), (String)entry.getValue());
            }
        }
    }
    
    /**
     * Creates a fresh ProfiledColumnType on every call, with no caching; the new type parses the
     * definition's flags and formatting itself.
     */
    public ProfiledColumnType createColumnType(final ColumnDefinition columnDefinition) {
        return new ProfiledColumnType(this, columnDefinition);
    }
    
    @Override
    public BaseColumnType createType(final ColumnDefinition columnDefinition) {
        // Delegating here means types created through the base TypeFactory hook are
        // ProfiledColumnType as well.
        return this.createColumnType(columnDefinition);
    }
    
    private ProfiledColumnType buildType(final boolean caseSensitiveDefault, final String name, final String definition) {
        // Fields are native name, kind, size and flags, split as ProfiledColumnType's constructor
        // does; at least two fields are needed because the kind is read without a length check.
        final String[] split = definition.trim().replace("\t", "").split(",", 8);
        final String nativeName = split[0].trim().toUpperCase();
        // An unknown kind name throws IllegalArgumentException out of buildType and so out of the
        // constructor.
        final SqlTypeKind kind = SqlTypeKind.valueOf(split[1].trim());
        boolean caseSensitive = caseSensitiveDefault;
        final String flags = (split.length > 3) ? split[3] : "";
        // 'i' is tested first, so flags holding both 'i' and 'I' give a case-insensitive type.
        if (flags.contains("i")) {
            caseSensitive = false;
        }
        else if (flags.contains("I")) {
            caseSensitive = true;
        }
        // 'l' marks long data, which raises the default size below from 255 to 16777215.
        final boolean contains = flags.contains("l");
        // 46 is the character code of '.'. -2 marks a missing size field and cannot collide with
        // the -1 that indexOf returns for a size without a dot.
        final int dotIndex = (split.length > 2) ? split[2].indexOf(46) : -2;
        int precision;
        Integer scale;
        // The -2 test comes first so split[2] is never read when it does not exist. A blank size
        // field also lands here, so a STRING with flags 'l' and no size gets precision 16777215
        // and no scale.
        if (dotIndex == -2 || split[2].trim().length() == 0) {
            if (contains) {
                precision = 16777215;
            }
            else {
                precision = 255;
            }
            scale = null;
        }
        else if (dotIndex == -1) {
            // 'MAX' in any case means 16777215; any other text must parse as an int, or
            // NumberFormatException escapes from buildType.
            final int size = split[2].trim().equalsIgnoreCase("MAX") ? 16777215 : Integer.parseInt(split[2].trim());
            switch (kind) {
                case DATETIME:
                case ELOQUADATETIME:
                case PHPDATETIME:
                // For these timestamp-like kinds the size is the number of fractional-second
                // digits and becomes the scale: size 0 gives precision 19, size 3 gives 20 + 3 =
                // 23.
                case TIMESTAMP: {
                    scale = size;
                    if (size == 0) {
                        precision = 19;
                        break;
                    }
                    precision = 20 + size;
                    break;
                }
                case PHPTIME:
                // The time kinds follow the same rule from a base of 8: size 0 gives precision 8,
                // size 6 gives 9 + 6 = 15.
                case TIME: {
                    scale = size;
                    if (size == 0) {
                        precision = 8;
                        break;
                    }
                    precision = 9 + size;
                    break;
                }
                default: {
                    // Other kinds take the size as precision with no scale, so '100' gives
                    // precision 100.
                    precision = size;
                    scale = null;
                    break;
                }
            }
        }
        else {
            // A dotted size such as '10.2' gives precision 10. The part after the dot becomes
            // scale 2 only for BCD and DECIMAL and is dropped for every other kind, so date and
            // time kinds fall back to their default scale of 3 below.
            precision = Integer.parseInt(split[2].substring(0, dotIndex).trim());
            if (kind == SqlTypeKind.BCD || kind == SqlTypeKind.DECIMAL) {
                scale = Integer.parseInt(split[2].substring(dotIndex + 1).trim());
            }
            else {
                scale = null;
            }
        }
        // Case-sensitive types use binary collation and the rest Unicode collation; the JSON and
        // VARCHAR_IGNORECASE cases below do not use this value.
        final TextTraits collation = (caseSensitive ? CollationRegistry.getBinaryCollation() : CollationRegistry.getUnicodeCollation());
        // The same count is passed to whichever factory method the kind selects.
        final int count = this.getCount();
        ProfiledColumnType profiledColumnType = null;
        // Every SqlTypeKind constant has a case here. Kinds that carry no size, such as BIT,
        // BOOLEAN, DATE and the integer and float kinds, ignore the parsed precision.
        switch (kind) {
            case BINARY: {
                profiledColumnType = (ProfiledColumnType) this.newBinary(count, name, nativeName, kind.getTypeTemplate(), precision, definition);
                break;
            }
            case BIT: {
                profiledColumnType = (ProfiledColumnType) this.newBit(count, name, nativeName, kind.getTypeTemplate(), definition);
                break;
            }
            case BCD: {
                // BCD and DECIMAL use scale 0 when the size field had no dot.
                profiledColumnType = (ProfiledColumnType) this.newDecimal(count, name, nativeName, kind.getTypeTemplate(), precision, scale == null ? 0 : scale, definition);
                break;
            }
            case BOOLEAN: {
                profiledColumnType = (ProfiledColumnType) this.newBoolean(count, name, nativeName, kind.getTypeTemplate(), definition);
                break;
            }
            case CHAR: {
                profiledColumnType = (ProfiledColumnType) this.newChar(count, name, nativeName, kind.getTypeTemplate(), collation, precision, definition);
                break;
            }
            case DATE: {
                profiledColumnType = (ProfiledColumnType) this.newDate(count, name, nativeName, kind.getTypeTemplate(), definition);
                break;
            }
            case DATETIME: {
                // DATETIME is the only kind built with a time zone; like the other timestamp kinds
                // it defaults to scale 3 when the size field gave none.
                profiledColumnType = (ProfiledColumnType) this.newTimestampWithTimeZone(count, name, nativeName, kind.getTypeTemplate(), (scale == null) ? 3 : scale, definition);
                break;
            }
            case DECIMAL: {
                profiledColumnType = (ProfiledColumnType) this.newDecimal(count, name, nativeName, kind.getTypeTemplate(), precision, scale == null ? 0 : scale, definition);
                break;
            }
            case ELOQUADATETIME: {
                profiledColumnType = (ProfiledColumnType) this.newTimestamp(count, name, nativeName, kind.getTypeTemplate(), (scale == null) ? 3 : scale, definition);
                break;
            }
            case FUNGIBLEDATE: {
                profiledColumnType = (ProfiledColumnType) this.newDate(count, name, nativeName, kind.getTypeTemplate(), definition);
                break;
            }
            case FLOAT32: {
                profiledColumnType = (ProfiledColumnType) this.newReal(count, name, nativeName, kind.getTypeTemplate(), definition);
                break;
            }
            case FLOAT64: {
                profiledColumnType = (ProfiledColumnType) this.newDouble(count, name, nativeName, kind.getTypeTemplate(), definition);
                break;
            }
            case ENUM: {
                // ENUM is built as a VARCHAR of the parsed precision; its value list is read later
                // by ProfiledColumnType from the same definition's fifth field.
                profiledColumnType = (ProfiledColumnType) this.newVarChar(count, name, nativeName, kind.getTypeTemplate(), collation, precision, definition);
                break;
            }
            case JSON: {
                // JSON always uses binary collation, whatever the case-sensitivity default or
                // flags say.
                profiledColumnType = (ProfiledColumnType) this.newVarChar(count, name, nativeName, kind.getTypeTemplate(), CollationRegistry.getBinaryCollation(), precision, definition);
                break;
            }
            case GUID: {
                // GUID always gets a fixed binary length of 16, ignoring the size field.
                profiledColumnType = (ProfiledColumnType) this.newBinary(count, name, nativeName, kind.getTypeTemplate(), 16L, definition);
                break;
            }
            case LONGSTRING: {
                profiledColumnType = (ProfiledColumnType) this.newVarChar(count, name, nativeName, kind.getTypeTemplate(), collation, precision, definition);
                break;
            }
            case LONGVARBINARY: {
                profiledColumnType = (ProfiledColumnType) this.newBinary(count, name, nativeName, kind.getTypeTemplate(), precision, definition);
                break;
            }
            case REAL: {
                // REAL and FLOAT32 both map to newReal and share FloatConverter.INSTANCE as their
                // template.
                profiledColumnType = (ProfiledColumnType) this.newReal(count, name, nativeName, kind.getTypeTemplate(), definition);
                break;
            }
            case LONGVARCHAR: {
                profiledColumnType = (ProfiledColumnType) this.newLongVarChar(count, name, nativeName, kind.getTypeTemplate(), collation, precision, definition);
                break;
            }
            case PHPDATE: {
                profiledColumnType = (ProfiledColumnType) this.newDate(count, name, nativeName, kind.getTypeTemplate(), definition);
                break;
            }
            case PHPDATETIME: {
                profiledColumnType = (ProfiledColumnType) this.newTimestamp(count, name, nativeName, kind.getTypeTemplate(), (scale == null) ? 3 : scale, definition);
                break;
            }
            case SIGNED8: {
                profiledColumnType = (ProfiledColumnType) this.newTinyInt(count, name, nativeName, kind.getTypeTemplate(), definition);
                break;
            }
            case STRING: {
                profiledColumnType = (ProfiledColumnType) this.newVarChar(count, name, nativeName, kind.getTypeTemplate(), collation, precision, definition);
                break;
            }
            case SIGNED16: {
                profiledColumnType = (ProfiledColumnType) this.newSmallInt(count, name, nativeName, kind.getTypeTemplate(), definition);
                break;
            }
            case PHPTIME: {
                profiledColumnType = (ProfiledColumnType) this.newTime(count, name, nativeName, kind.getTypeTemplate(), (scale == null) ? 3 : scale, definition);
                break;
            }
            case SIGNED32: {
                profiledColumnType = (ProfiledColumnType) this.newInteger(count, name, nativeName, kind.getTypeTemplate(), definition);
                break;
            }
            case SIGNED64: {
                profiledColumnType = (ProfiledColumnType) this.newBigInt(count, name, nativeName, kind.getTypeTemplate(), definition);
                break;
            }
            case TIME: {
                profiledColumnType = (ProfiledColumnType) this.newTime(count, name, nativeName, kind.getTypeTemplate(), (scale == null) ? 3 : scale, definition);
                break;
            }
            case TIMESTAMP: {
                profiledColumnType = (ProfiledColumnType) this.newTimestamp(count, name, nativeName, kind.getTypeTemplate(), (scale == null) ? 3 : scale, definition);
                break;
            }
            case UNSIGNED8: {
                // Each unsigned kind uses the next wider signed factory so its whole range fits: 0
                // to 255 fits a 16-bit SMALLINT, 0 to 65535 a 32-bit INTEGER and 0 to 4294967295 a
                // 64-bit BIGINT.
                profiledColumnType = (ProfiledColumnType) this.newSmallInt(count, name, nativeName, kind.getTypeTemplate(), definition);
                break;
            }
            case UNSIGNED16: {
                profiledColumnType = (ProfiledColumnType) this.newInteger(count, name, nativeName, kind.getTypeTemplate(), definition);
                break;
            }
            case UNSIGNED32: {
                profiledColumnType = (ProfiledColumnType) this.newBigInt(count, name, nativeName, kind.getTypeTemplate(), definition);
                break;
            }
            case VARBINARY: {
                profiledColumnType = (ProfiledColumnType) this.newVarBinary(count, name, nativeName, kind.getTypeTemplate(), precision, definition);
                break;
            }
            case VARCHAR: {
                profiledColumnType = (ProfiledColumnType) this.newVarChar(count, name, nativeName, kind.getTypeTemplate(), collation, precision, definition);
                break;
            }
            case VARCHAR_IGNORECASE: {
                // VARCHAR_IGNORECASE passes no collation to its factory method, so the 'i' and 'I'
                // flags do not affect it.
                profiledColumnType = (ProfiledColumnType) this.newVarCharIgnoreCase(count, name, nativeName, kind.getTypeTemplate(), precision, definition);
                break;
            }
        }
        // Only the first type processed with 'z' becomes the default string type, and likewise 'y'
        // for integer and 'j' for JSON; later flagged types leave these defaults unchanged, and
        // one type can take several roles.
        if (this.defaultStringType == null && flags.contains("z")) {
            this.defaultStringType = profiledColumnType;
        }
        if (this.defaultIntegerType == null && flags.contains("y")) {
            this.defaultIntegerType = profiledColumnType;
        }
        if (this.defaultJsonType == null && flags.contains("j")) {
            this.defaultJsonType = profiledColumnType;
        }
        return profiledColumnType;
    }
    
    /**
     * Maps the kind named in a definition's second field to its accessor template.
     * ProfiledColumnType compares its accessor with EnumConverter.INSTANCE and
     * DefaultZephyrConverter.DEFAULT, the ENUM and JSON templates, so changing those two entries
     * changes enum and JSON handling. Constant names are matched case-sensitively.
     */
    private enum SqlTypeKind
    {
        /**
         * Identity comparisons against a template cannot tell apart kinds that share one: FLOAT32
         * and REAL share FloatConverter.INSTANCE, and DATETIME and TIMESTAMP share
         * TimestampType.INSTANCE.
         */
        BCD(DecimalType.INSTANCE), 
        BINARY(BytesType.INSTANCE), 
        BIT(BitType.INSTANCE), 
        BOOLEAN(BooleanType.INSTANCE), 
        CHAR(StringType.instance), 
        DATE(DateType.instance), 
        DATETIME(TimestampType.INSTANCE), 
        DECIMAL(SuffixedDecimalType.INSTANCE), 
        ELOQUADATETIME(DateConverter.INSTANCE), 
        ENUM(EnumConverter.INSTANCE), 
        FLOAT32(FloatConverter.INSTANCE), 
        FLOAT64(DoubleConverter.INSTANCE), 
        FUNGIBLEDATE(RelativeDateConverter.RELATIVE_DATE), 
        GUID(GuidConverter.GUID), 
        JSON(DefaultZephyrConverter.DEFAULT), 
        LONGSTRING(ZephyrValueConverter.VALUE), 
        LONGVARBINARY(ZephyrTypeConverter.TYPE), 
        LONGVARCHAR(ZephyrNumberConverter.NUMBER), 
        PHPDATE(IsoDateConverter.ISO_DATE), 
        PHPDATETIME(DateTimeType.INSTANCE4), 
        PHPTIME(TimeType.INSTANCE5), 
        REAL(FloatConverter.INSTANCE), 
        SIGNED8(ByteConverter.INSTANCE), 
        SIGNED16(SmallIntType.INSTANCE), 
        SIGNED32(IntegerConverter.INSTANCE), 
        SIGNED64(LongConverter.INSTANCE), 
        STRING(StringConverter.INSTANCE), 
        TIME(TimeConverter.INSTANCE), 
        TIMESTAMP(TimestampType.INSTANCE), 
        UNSIGNED8(UnsignedByteType.INSTANCE), 
        UNSIGNED16(UnsignedShortType.INSTANCE), 
        UNSIGNED32(UnsignedIntType.INSTANCE), 
        VARBINARY(SingletonBytesType.INSTANCE3), 
        VARCHAR(SingletonStringType.INSTANCE), 
        VARCHAR_IGNORECASE(AlternateStringType.INSTANCE);
        
        /**
         * One instance per constant, passed to the factory method for every type built from that
         * kind.
         */
        private final TypeAccessor<?, ?, ?> typeTemplate;
        
        private SqlTypeKind(final TypeAccessor<?, ?, ?> typeTemplate) {
            this.typeTemplate = typeTemplate;
        }
        
        public TypeAccessor<?, ?, ?> getTypeTemplate() {
            return this.typeTemplate;
        }
    }
}
