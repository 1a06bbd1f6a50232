package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types;

/**
 * Makes engine types from type codes (HSQLDB's Type.getType): a character type with its
 * character set and collation, another with its precision and scale. DEFAULT_TYPE is the default
 * character type, whose settings a new character column takes.
 */
public final class DataTypes {

    public static final DataTypes DEFAULT_TYPE = new DataTypes(TypeSettings.SQL_TEXT, TypeComparator.DEFAULT_COMPARATOR);

    private final TypeSettings settings;
    private final TypeComparator comparator;

    private DataTypes(TypeSettings settings, TypeComparator comparator) {
        this.settings = settings;
        this.comparator = comparator;
    }

    /** The character set of the default character type. */
    public TypeSettings getDefault() {
        return settings;
    }

    public TypeComparator getComparator() {
        return comparator;
    }

    /** The engine type of the code at its default precision. */
    public static ColumnType fromTypeCode(int typeCode) {
        return ColumnType.forTypeCode(typeCode);
    }

    /** The engine type code of a java.sql.Types code. */
    public static int toTypeCode(int sqlType) {
        return ColumnType.toTypeCode(sqlType);
    }

    /**
     * The type of the code with the precision and scale; a character type compares by the
     * collation. The display size is the result column's, kept by the result metadata.
     */
    public static ColumnType create(int typeCode, TypeSettings settings, TypeComparator compare, long precision,
            int scale, int displaySize) {
        ColumnType base = new ColumnType(typeCode, precision, scale);
        if (base.hasCollation()) {
            return new CollatedType(typeCode, precision, compare.comparator, typeCode);
        }
        return base;
    }
}
