package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.TypeKind;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.ZephyrType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.AbstractValueConverter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.TypeLimits;

/**
 * A native column type of a TypeFactory: its id and names, the accessor that converts its values,
 * the column type kind, the engine type (limits: length, scale, collation) and its profile.
 * <p>
 * The profile is "name,kind,size,flags,options". Flag letter n lets invalid values read as null;
 * options are the type's formatting, or for the boolean kinds "true text|false text".
 * Formatting keywords are the shared String constants below, so callers compare them with ==;
 * normalizeFormatting maps a keyword in any case to its constant and keeps other text (a date
 * pattern, for instance) as given.
 */
public abstract class AbstractColumnType implements ZephyrType {

    public static final String DEFAULT_FORMAT = "default";
    public static final String LITERAL_FORMATTING = "literal";
    public static final String TYPE_LITERAL = LITERAL_FORMATTING;
    public static final String TYPED_LITERAL_FORMATTING = "typed";
    public static final String FORMAT_SQL_TYPED = TYPED_LITERAL_FORMATTING;
    public static final String SQL_LITERAL_FORMAT = TYPED_LITERAL_FORMATTING;
    public static final String FORMAT_SQL_QUOTED = "quoted";
    public static final String SQL_TEXT_FORMAT = FORMAT_SQL_QUOTED;
    public static final String HEX_FORMATTING = "hex";
    public static final String EMPTY_FORMATTING = "empty";
    public static final String EMPTY_LITERAL = EMPTY_FORMATTING;
    public static final String EMPTY_TYPE = EMPTY_FORMATTING;
    public static final String NULL_LITERAL = "null";
    public static final String NULL_TYPE_ONE = NULL_LITERAL;
    public static final String NULL_TYPE_TWO = LITERAL_FORMATTING;
    public static final String NOT_NULL_FORMAT = "notnull";
    public static final String SUFFIXED_LITERAL = "suffixed";
    public static final String PREFIXED_LITERALS = "prefixed";
    public static final String FORMAT_EPOCH_MILLIS = "epoch";
    public static final String MILLIS_FORMAT = FORMAT_EPOCH_MILLIS;
    public static final String TYPE_EPOCH = FORMAT_EPOCH_MILLIS;
    public static final String FORMAT_ISO = "iso";
    public static final String TYPE_ISO = FORMAT_ISO;
    public static final String TYPE_ISO_TZ = "isotz";
    public static final String TYPE_RFC1123 = "rfc1123";

    private static final String[] KEYWORDS = { DEFAULT_FORMAT, LITERAL_FORMATTING, TYPED_LITERAL_FORMATTING,
            FORMAT_SQL_QUOTED, HEX_FORMATTING, EMPTY_FORMATTING, NULL_LITERAL, NOT_NULL_FORMAT, SUFFIXED_LITERAL,
            PREFIXED_LITERALS, FORMAT_EPOCH_MILLIS, FORMAT_ISO, TYPE_ISO_TZ, TYPE_RFC1123 };

    /** The engine type: length or precision, scale, and the comparator of a collated type. */
    final TypeLimits limits;
    /** The column type kind of the values. */
    final ColumnType columnType;
    protected boolean json;

    private final TypeFactory<?> factory;
    private final int id;
    private final String name;
    private final String displayName;
    private final TypeAccessor<?, ?, ?> accessor;
    private final String profile;
    private final boolean nullOnError;
    private String options;

    protected AbstractColumnType(TypeFactory<?> factory, TypeDescriptor descriptor) {
        this.factory = factory;
        this.id = descriptor.code;
        this.name = descriptor.name;
        this.displayName = descriptor.displayName;
        this.accessor = descriptor.baseType;
        this.columnType = descriptor.sqlType;
        this.limits = descriptor.handler;
        this.profile = descriptor.profile();
        String[] words = profile.trim().replace("\t", "").split(",", 8);
        this.nullOnError = words.length > 3 && words[3].contains("n");
        this.options = words.length > 4 ? words[4] : "";
        this.json = descriptor.sqlType == ColumnType.JSON;
    }

    /** The keyword constant for a formatting keyword in any case, else the text as given. */
    public static String normalizeFormatting(String formatting) {
        if (formatting == null) {
            return null;
        }
        String text = formatting.trim();
        for (String keyword : KEYWORDS) {
            if (keyword.equalsIgnoreCase(text)) {
                return keyword;
            }
        }
        return formatting;
    }

    public TypeFactory<?> getFactory() {
        return factory;
    }

    public int getId() {
        return id;
    }

    /** The id this type is registered and copied under. */
    public int getTypeCode() {
        return id;
    }

    public int getBaseType() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** The service's name of the type. */
    public String getNativeName() {
        return displayName;
    }

    @Override
    public String getTypeName() {
        return displayName;
    }

    public String getLocalName() {
        return displayName;
    }

    public TypeAccessor<?, ?, ?> getAccessor() {
        return accessor;
    }

    public AbstractValueConverter<?> getConverter() {
        return (AbstractValueConverter<?>) accessor;
    }

    /** The column type kind of the values. */
    public ColumnType getCategory() {
        return columnType;
    }

    public ColumnType getPxType() {
        return columnType;
    }

    /** The framework type code of the kind (ColumnType.getTypeCode). */
    public int getSqlType() {
        return columnType.getTypeCode();
    }

    /** The java.sql.Types code. */
    public int getDataType() {
        return columnType.getSqlType();
    }

    public int getJavaType() {
        return columnType.getSqlType();
    }

    /** The complex kind of a complex type; null for a scalar. */
    public TypeKind getNativeType() {
        return TypeKind.fromTypeOrdinal(columnType.ordinal());
    }

    /** The engine type of the values. */
    public AggregateContext build() {
        return limits;
    }

    public AggregateContext getHsqlType() {
        return limits;
    }

    public String getSourceProfile() {
        return profile;
    }

    public String getOptions() {
        return options;
    }

    public void setOptions(String options) {
        this.options = options;
    }

    public String getFormatting() {
        return normalizeFormatting(options);
    }

    public String getLiteralStyle() {
        return getFormatting();
    }

    public String getNullFormat() {
        return getFormatting();
    }

    /** The first of the options "a|b"; "true" when there is none. */
    public String getFirstOption() {
        String first = option(0);
        return first == null ? "true" : first;
    }

    /** The second of the options "a|b"; "false" when there is none. */
    public String getSecondOption() {
        String second = option(1);
        return second == null ? "false" : second;
    }

    private String option(int index) {
        if (options == null || options.indexOf('|') < 0) {
            return null;
        }
        String[] parts = options.split("\\|", 2);
        return parts[index].trim();
    }

    public String getTrueText() {
        return getFirstOption();
    }

    public String getFalseText() {
        return getSecondOption();
    }

    /**
     * How the size is given: 1 precision and scale (decimals), 2 a length (text and binary), 0 a
     * fixed size.
     */
    public int getSizeKind() {
        switch (columnType) {
            case Decimal:
            case Numeric:
                return 1;
            case Char:
            case VarChar:
            case NVarChar:
            case VarCharIgnoreCase:
            case LongVarChar:
            case Clob:
            case JSON:
            case Binary:
            case VarBinary:
            case LongVarBinary:
            case Blob:
                return 2;
            default:
                return 0;
        }
    }

    public int getKind() {
        return getSizeKind();
    }

    public int getTypeKind() {
        return getSizeKind();
    }

    public int getPrecisionSource() {
        return getSizeKind();
    }

    public long getMaxLength() {
        return limits.length;
    }

    /** The precision of a number, the length of text or binary values. */
    public int getPrecision() {
        return (int) Math.min(limits.length, Integer.MAX_VALUE);
    }

    public Integer getDefaultPrecision() {
        return getPrecision();
    }

    public int getSize() {
        return getPrecision();
    }

    public int getScale() {
        return limits.scale;
    }

    public int getDefaultScale() {
        return getScale();
    }

    public int getDecimalDigits() {
        // Read from the limits, not through getScale, which subclasses may define by this method.
        return limits.scale;
    }

    public boolean hasDecimalDigits() {
        return getSizeKind() == 1 && getScale() > 0;
    }

    /** The smallest scale of a number type; null for other types. */
    public Integer getMinScale() {
        return limits.isNumeric() ? Integer.valueOf(0) : null;
    }

    /** The largest scale of a number type; null for other types. */
    public Integer getMaxScale() {
        return limits.isNumeric() ? Integer.valueOf(getSizeKind() == 1 ? getPrecision() : getScale()) : null;
    }

    /** 2 for the binary floating types, 10 for the other numbers, null otherwise. */
    public Integer getNumPrecRadix() {
        if (!limits.isNumeric()) {
            return null;
        }
        return (columnType == ColumnType.Double || columnType == ColumnType.Float || columnType == ColumnType.Real) ? 2 : 10;
    }

    /** Types rank in the order they were defined. */
    public Integer getRank() {
        return id;
    }

    /** The numbers of the service are signed; the unsigned kinds map to the wider signed types. */
    public boolean isUnsigned() {
        return false;
    }

    /** Values of a type are never generated by the service. */
    public boolean isAutoIncrement() {
        return false;
    }

    public boolean isNullable() {
        return true;
    }

    public boolean isCaseSensitive() {
        return limits.isCollated() && limits.getComparator().isCaseSensitive();
    }

    public boolean isString() {
        switch (columnType) {
            case Char:
            case VarChar:
            case NVarChar:
            case VarCharIgnoreCase:
            case LongVarChar:
            case Clob:
            case JSON:
                return true;
            default:
                return false;
        }
    }

    public boolean isComplex() {
        return columnType.isComplex();
    }

    /** Values are objects: rows, structures, maps. */
    public boolean isObject() {
        return columnType == ColumnType.Row || columnType == ColumnType.UDT || columnType == ColumnType.Map
                || columnType == ColumnType.Variant;
    }

    public boolean isJson() {
        return json;
    }

    public boolean isArray() {
        return columnType == ColumnType.List;
    }

    public boolean isGuid() {
        return columnType == ColumnType.GUID;
    }

    public boolean isLarge() {
        return columnType == ColumnType.LongVarChar || columnType == ColumnType.LongVarBinary
                || columnType == ColumnType.Clob || columnType == ColumnType.Blob;
    }

    public boolean isHidden() {
        return false;
    }

    /** Invalid values read as null (profile flag n). */
    public boolean isLenient() {
        return nullOnError;
    }

    public boolean allowsInvalidValues() {
        return nullOnError;
    }

    public boolean ignoresErrors() {
        return nullOnError;
    }

    public boolean isLenientParsing() {
        return nullOnError;
    }

    public boolean isNullOnParseError() {
        return nullOnError;
    }
}
