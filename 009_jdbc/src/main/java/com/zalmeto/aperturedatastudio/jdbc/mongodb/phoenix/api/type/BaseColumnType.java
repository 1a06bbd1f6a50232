package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.SqlTypes;

/**
 * A native column type: its id and names, the accessor converting its values, the platform data
 * type and the engine type (typeInfo) holding length, precision and scale. Formatting names are
 * interned, so callers compare them with ==.
 */
public class BaseColumnType {

    public static final String FORMAT_DEFAULT = "default";
    public static final String DEFAULT_FORMAT = FORMAT_DEFAULT;
    public static final String DATE_FORMAT = "date";
    public static final String TIME_FORMAT = "time";
    public static final String FORMAT_MILLIS = "millis";
    public static final String MILLIS_FORMAT = FORMAT_MILLIS;
    public static final String EPOCH_MILLIS_FORMAT = FORMAT_MILLIS;
    public static final String ISO_DATE_FORMAT = "iso";
    public static final String RFC_DATE_FORMAT = "rfc";
    public static final String FORMAT_JDBC_ESCAPE = "jdbc";
    public static final String FORMAT_QUOTED = "quoted";
    public static final String TYPED_LITERAL_FORMAT = "typed";
    public static final String PLAIN_LITERAL_FORMAT = "plain";
    public static final String LITERAL_FORMAT = "literal";
    public static final String EXACT_FORMAT = "exact";
    public static final String HEX_FORMAT = "hex";
    public static final String HEX_LITERAL_FORMATTING = HEX_FORMAT;
    public static final String BASE64_LITERAL_FORMATTING = "base64";
    public static final String NULL_LITERAL_FORMAT = "null";
    public static final String NULL_WORD_FORMAT = NULL_LITERAL_FORMAT;
    public static final String FORMAT_NULL_AS_EMPTY = "empty";
    public static final String EMPTY_NULL_FORMAT = FORMAT_NULL_AS_EMPTY;

    public final SqlTypes typeInfo;
    public final DataType dataType;
    protected boolean json;
    private final TypeFactory<?> factory;
    private final int nativeTypeId;
    private final String internalName;
    private final String externalName;
    private final TypeAccessor<?, ?, ?> accessor;
    private final String definitionString;
    private String formatting;

    public BaseColumnType(TypeFactory<?> factory, ColumnDefinition definition) {
        this.factory = factory;
        this.nativeTypeId = definition.nativeTypeId;
        this.internalName = definition.internalName;
        this.externalName = definition.externalName;
        this.accessor = definition.accessor;
        this.dataType = definition.dataType;
        this.typeInfo = definition.typeInfo;
        this.definitionString = definition.getDefinitionString();
        this.json = definition.dataType == DataType.JSON;
    }

    /** The shared instance of a formatting name, so that == compares it; null stays null. */
    public static String internFormat(String format) {
        return format == null ? null : format.intern();
    }

    public int getNativeTypeId() {
        return nativeTypeId;
    }

    public String getInternalNativeName() {
        return internalName;
    }

    public String getExternalNativeName() {
        return externalName;
    }

    public TypeAccessor<?, ?, ?> getAccessor() {
        return accessor;
    }

    public DataType getPxSqlType() {
        return dataType;
    }

    /** The engine type code of the data type. */
    public int getSqlType() {
        return dataType.getSqlType();
    }

    /** The java.sql.Types code. */
    public int getJDBCType() {
        return typeInfo.getJdbcTypeCode();
    }

    public int getJavaType() {
        return typeInfo.getJdbcType();
    }

    public ColumnTypeInfo getTypeTemplate() {
        return (ColumnTypeInfo) typeInfo;
    }

    public int getJDBCPrecision() {
        return typeInfo.getJDBCPrecision();
    }

    public int getJDBCScale() {
        return typeInfo.getJDBCScale();
    }

    public int getScale() {
        return getJDBCScale();
    }

    /** Whether the type takes a scale argument: exact numerics do. */
    public boolean acceptsScale() {
        return dataType == DataType.Decimal || dataType == DataType.Numeric;
    }

    /**
     * Where a column's precision comes from: 1 from its declared precision and scale, 2 from its
     * length, 3 fixed by the type.
     */
    public int getPrecisionSource() {
        if (acceptsScale()) {
            return 1;
        }
        return isString() || typeInfo.isBinary() ? 2 : 3;
    }

    public Integer getMinScale() {
        return isNumeric() ? Integer.valueOf(0) : null;
    }

    public Integer getMaxScale() {
        return isNumeric() ? Integer.valueOf(acceptsScale() ? getJDBCPrecision() : 0) : null;
    }

    public Integer getPrecisionRadix() {
        return isNumeric() ? Integer.valueOf(10) : null;
    }

    public Integer getRank() {
        return factory.ranks().get(nativeTypeId);
    }

    public String getProfileString() {
        return definitionString;
    }

    public String getFormatting() {
        return formatting;
    }

    public void setFormatting(String formatting) {
        this.formatting = internFormat(formatting);
    }

    public String getTrue() {
        return "true";
    }

    public String getFalse() {
        return "false";
    }

    public boolean isString() {
        return typeInfo.isCharacter();
    }

    public Boolean isCaseSensitive() {
        return Boolean.valueOf(typeInfo.hasCaseSensitivity());
    }

    public Boolean getUnsignedAttributes() {
        return Boolean.valueOf(isNumeric() && !typeInfo.isSigned());
    }

    public Boolean isAutoIncrement() {
        return Boolean.FALSE;
    }

    public boolean isNullable() {
        return dataType != DataType.Null;
    }

    public boolean isErrorIgnorable() {
        return false;
    }

    public boolean isJSON() {
        return json;
    }

    public boolean isLongData() {
        return dataType == DataType.LongVarChar || dataType == DataType.LongVarBinary || dataType == DataType.Clob
                || dataType == DataType.Blob;
    }

    public boolean isArray() {
        return false;
    }

    public boolean isHash() {
        return false;
    }

    private boolean isNumeric() {
        switch (dataType) {
            case TinyInt: case SmallInt: case Integer: case BigInt: case Real: case Float: case Double:
            case Decimal: case Numeric:
                return true;
            default:
                return false;
        }
    }

    @Override
    public String toString() {
        return internalName;
    }
}
