/*
 * Describes one column of a table's metadata, built from a native field definition plus optional
 * override metadata that takes precedence where it is set. Each constructor derives, in order, a
 * flag word, a type path, a type descriptor from the table's type factory, a category and a value
 * converter. Later calls to resolve and convertWith pass cell values through a converter together
 * with the column's precision and scale. Most getters delegate either to the native definition or
 * to the built type descriptor. The flag word also carries the nullable2, reference and hidden
 * bits, and the setters change them in place.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeColumn;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data.ColumnMeta;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data.FieldMeta;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data.TableMeta;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data.ValueFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.AggregateContext;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ColumnType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.TypeAccessor;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.TypeFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.convert.RawConverter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.convert.StringConverter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.convert.ValueConverter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.AbstractStringComparator;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.CollatedType;

public class Column extends BaseMetadata implements ColumnMeta {
    private final DbTableMeta table;
    private final NativeField definition;
    private final MetadataField parent;
    /**
     * Mutable position, replaced through setColumnIndex; getColumnIndex returns it.
     */
    private int index;
    private final ColumnType category;
    /**
     * Built once per constructor; precision, scale, SQL type code and collation are all read from
     * it.
     */
    private AggregateContext typeInfo;
    /**
     * Holds the key index from override metadata, or the native index, and not a length; getIndex
     * returns it, and toString prints it when it is non-negative.
     */
    private int displayLength;
    /**
     * Bit word: bits under 0xc000 choose the representation (0x4000 raw/UDT, 0x8000
     * string/varchar), 0x2000 marks an expression, 0x10000 is read by isNullable2, 0x20000 means
     * reference and 0x80000 means hidden.
     */
    private int flags;
    /**
     * Type path, possibly extended with a Raw or JSON entry by resolveDataType; isDistributionKey
     * and toString read it.
     */
    MetaPath dataType;
    /**
     * Chosen by createConverter and replaceable through setConverter; resolve always uses the
     * current value.
     */
    private ValueConverter<?> converter;

    /**
     * Builds a top-level column, so the parent field is null.
     */
    public Column(String originalName, DbTableMeta tableRef, NativeField column, int index, ColumnMetadata columnMetadata) {
        this.name = originalName;
        this.table = tableRef;
        this.definition = column;
        this.index = index;
        this.parent = null;
        NativeColumn nativeColumn = (NativeColumn)column;
        // Flags must be computed first, because resolveDataType and createConverter both read
        // this.flags.
        this.flags = this.computeFlags(nativeColumn);
        this.dataType = this.resolveDataType(column, columnMetadata);
        TypeFactory<?> dialect = this.typeFactoryOf(tableRef);
        // Type code, length and scale each prefer columnMetadata; length and scale fall back to
        // native values when the override is zero or negative, for example an override length of 0
        // uses the native size.
        short sqlType = resolveTypeCode(nativeColumn, columnMetadata);
        long length = (long)resolveLength(dialect, nativeColumn, columnMetadata);
        short scale = resolveScale(nativeColumn, columnMetadata);
        AbstractStringComparator comparator = resolveComparator(nativeColumn);
        this.typeInfo = dialect.copyType(sqlType, sqlType, Long.valueOf(length), Integer.valueOf(scale), null, comparator).build();
        // Category must be set before createConverter, whose default branch calls
        // category.getConverter().
        this.category = resolveCategory(dialect, nativeColumn, columnMetadata);
        this.converter = this.createConverter();
        this.displayLength = resolveIndex(nativeColumn, columnMetadata);
    }

    /**
     * Builds a column nested under a tuple field, which is kept as the parent.
     */
    public Column(String originalName, DbTableMeta tableRef, NativeField columnRef, MetadataField metaTupleColumn, int index, ColumnMetadata columnMetadata) {
        this.name = originalName;
        this.table = tableRef;
        this.definition = columnRef;
        this.index = index;
        this.parent = metaTupleColumn;
        NativeColumn tupleNativeColumn = (NativeColumn)columnRef;
        this.flags = this.computeFlags(tupleNativeColumn);
        this.dataType = this.resolveDataType(columnRef, columnMetadata);
        TypeFactory<?> dialect = this.typeFactoryOf(tableRef);
        short sqlType = resolveTypeCode(tupleNativeColumn, columnMetadata);
        long length = (long)resolveLength(dialect, tupleNativeColumn, columnMetadata);
        short scale = resolveScale(tupleNativeColumn, columnMetadata);
        AbstractStringComparator comparator = resolveComparator(tupleNativeColumn);
        this.typeInfo = dialect.copyType(sqlType, sqlType, Long.valueOf(length), Integer.valueOf(scale), null, comparator).build();
        this.category = resolveCategory(dialect, tupleNativeColumn, columnMetadata);
        this.converter = this.createConverter();
        // Unlike the other constructor, this takes the native index only and ignores any key index
        // in columnMetadata.
        this.displayLength = tupleNativeColumn.getIndex();
    }

    /**
     * Walks from the table through its schema and database to the parent's factory; every type
     * lookup in this class goes through here.
     */
    private TypeFactory<?> typeFactoryOf(DbTableMeta column) {
        return column.schema.database.getParent().factory.getTypeFactory();
    }

    /**
     * Starts from the native position flags and adds bit 0x2000 (8192) when the column has an
     * expression; hasExpression tests the same bit.
     */
    private int computeFlags(NativeColumn column) {
        int flags = ((NativeField)column).getPositionFlags();
        if (column.getExpression() != null) {
            flags |= 8192;
        }
        return flags;
    }

    /**
     * Uses the override path when one is given and the native column is not of fixed type, and
     * otherwise the native typeRef. A raw representation (0x4000) appends a Raw entry and a string
     * representation (0x8000) appends a JSON entry, unless the path already ends with Variant
     * followed by a complex type.
     */
    private MetaPath resolveDataType(MetaNode column, ColumnMetadata columnMetadata) {
        MetaPath dataType = columnMetadata != null && columnMetadata.path != null && !column.isFixedType() ? columnMetadata.path : column.typeRef;
        switch (this.flags & 0xc000) {
            case 16384:
                if (this.endsWithComplexVariant(dataType)) {
                    return dataType;
                } else {
                    return new MetaPath(dataType, ColumnType.Raw);
                }
            case 32768:
                if (this.endsWithComplexVariant(dataType)) {
                    return dataType;
                } else {
                    return new MetaPath(dataType, ColumnType.JSON);
                }
            default:
                return dataType;
        }
    }

    /**
     * Keeps the last two entry types while iterating; the result is true only when the
     * second-to-last entry is Variant and the last is complex, so a one-entry path gives false.
     */
    private boolean endsWithComplexVariant(MetaPath dataType) {
        ColumnType lvType = null;
        ColumnType type = null;

        for (MetaPath.MetaEntry entry : dataType) {
            lvType = type;
            type = entry.type;
        }

        return lvType == ColumnType.Variant && type.isComplex();
    }

    /**
     * The result is narrowed to short, so values outside the short range wrap.
     */
    private static short resolveIndex(NativeColumn column, ColumnMetadata columnMetadata) {
        if (columnMetadata != null) {
            return (short)columnMetadata.getKeyIndex();
        } else {
            return (short)column.getIndex();
        }
    }

    private static short resolveTypeCode(NativeColumn column, ColumnMetadata columnMetadata) {
        if (columnMetadata != null) {
            return (short)columnMetadata.getDataType();
        } else {
            return (short)column.getType().getDataType();
        }
    }

    /**
     * For collated types without a positive override, the scale slot carries case sensitivity (1
     * or 0) instead of a numeric scale; for example, a case-sensitive collated string gets scale
     * 1.
     */
    private static short resolveScale(NativeColumn column, ColumnMetadata columnMetadata) {
        if (columnMetadata != null && columnMetadata.getScale() > 0) {
            return (short)columnMetadata.getScale();
        } else {
            return column.getType().getHsqlType().isCollated() ? (short)(column.isCaseSensitive() ? 1 : 0) : (short)column.scale;
        }
    }

    /**
     * Size kind 1 uses the native precision, 2 uses the native length, and any other kind uses the
     * type factory's default precision for that type id.
     */
    private static int resolveLength(TypeFactory<?> typesDialect, NativeColumn column, ColumnMetadata columnMetadata) {
        if (columnMetadata != null && columnMetadata.getLength() > 0) {
            return columnMetadata.getLength();
        } else {
            switch(column.getType().getSizeKind()) {
                case 1:
                    return column.getPrecision();
                case 2:
                    return column.getLength();
                default:
                    return typesDialect.findById(column.getType().getId()).getPrecision();
            }
        }
    }

    /**
     * Gives a comparator only for collated types and null otherwise; it goes into the type
     * descriptor.
     */
    private static AbstractStringComparator resolveComparator(NativeColumn column) {
        return column.getType().getHsqlType().isCollated() ? ((CollatedType)column.getType().getHsqlType()).getComparator() : null;
    }

    /**
     * Representation bits take precedence over the category: 0x4000 selects the raw converter and
     * 0x8000 the string converter.
     */
    private ValueConverter<?> createConverter() {
        switch (this.flags & 0xc000) {
            case 16384:
                return RawConverter.getInstance();
            case 32768:
                return StringConverter.getInstance();
            default:
                return this.category.getConverter();
        }
    }

    /**
     * With override metadata, the category comes from the factory entry for the override's data
     * type code rather than from the native type.
     */
    private static ColumnType resolveCategory(TypeFactory<?> typesDialect, NativeColumn column, ColumnMetadata columnMetadata) {
        return columnMetadata != null ? typesDialect.findById(columnMetadata.getDataType()).getCategory() : column.getType().getCategory();
    }

    public DbTableMeta getTable() {
        return this.table;
    }

    /**
     * Uses the same mask test that picked the StringConverter and the JSON path entry.
     */
    @Override
    public boolean isVarChar() {
        return (this.flags & 0xc000) == 32768;
    }

    @Override
    public boolean isUdt() {
        return (this.flags & 0xc000) == 16384;
    }

    /**
     * Reads flag bit 0x10000, which is separate from isNullable(); isFlat consults it.
     */
    @Override
    public boolean isNullable2() {
        return (this.flags & 0x10000) != 0;
    }

    /**
     * Clears bit 0x20000 and then sets it again if reference is true, leaving the other bits
     * untouched; toString prints '&' instead of '*' when it is set.
     */
    public void setReference(boolean reference) {
        this.flags = this.flags & ~(131072) | (reference ? 131072 : 0);
    }

    public boolean isReference() {
        return (this.flags & 131072) != 0;
    }

    /**
     * -524289 equals ~0x80000, so this uses the same clear-then-set pattern for the hidden bit.
     */
    public void setHidden(boolean hidden) {
        this.flags = this.flags & -524289 | (hidden ? 524288 : 0);
    }

    public boolean isHidden() {
        return (this.flags & 0x80000) != 0;
    }

    @Override
    public ColumnType getDataType() {
        return this.category;
    }

    public int getPosition() {
        return this.definition.getInternalType();
    }

    public MetaPath getValueType() {
        return this.dataType;
    }

    public NativeField getDefinition() {
        return this.definition;
    }

    public DbTableMeta getParentTable() {
        return this.table;
    }

    /**
     * Casts the type descriptor to CollatedType only after isCollated() has been checked.
     */
    public boolean isCaseSensitive() {
        return this.getTypeInfo().isCollated() && ((CollatedType)this.getTypeInfo()).getComparator().isCaseSensitive();
    }

    public int getPrecision() {
        return this.getTypeInfo().getPrecision();
    }

    public MetadataField getParentField() {
        return this.parent;
    }

    public int getScale() {
        return this.getTypeInfo().getScale();
    }

    /**
     * Returns the same value as getPrecision.
     */
    public int getSize() {
        return this.getTypeInfo().getPrecision();
    }

    public int getColumnIndex() {
        return this.index;
    }

    public String getTypeName() {
        return this.definition.getNativeType();
    }

    public short getSqlType() {
        return (short)this.getTypeInfo().getTypeCode();
    }

    /**
     * Looks up the type's display name in the factory by the descriptor's type code.
     */
    public String getTypeDescription() {
        return this.typeFactoryOf(this.table).findById(this.getTypeInfo().getTypeCode()).getName();
    }

    public int getTypeCode() {
        return this.definition.getFieldKind();
    }

    public boolean isNullable() {
        return this.definition.isNullable();
    }

    public boolean isIndexed() {
        return this.definition.isIndexed();
    }

    /**
     * True when the definition is flat and either the table has exactly one unique column or the
     * nullable2 bit is set.
     */
    public boolean isFlat() {
        return this.definition.isFlat() && (this.table.getUniqueColumns().length == 1 || this.isNullable2());
    }

    public boolean matchesKind(int dataTypeFlags) {
        return this.definition.matchesKind(dataTypeFlags);
    }

    public boolean matchesSubkind(int dataTypeFlags) {
        return this.definition.matchesSubkind(dataTypeFlags);
    }

    /**
     * Needs the names to be equal (case-sensitive) and the native definitions to be equivalent.
     */
    public boolean isEquivalentTo(Column column) {
        return this.name.equals(column.name) && this.definition.isEquivalent(column.definition) ? true : false;
    }

    public String getDefaultValue() {
        return this.definition.getDefaultValue();
    }

    @Override
    public int getIndex() {
        return this.displayLength;
    }

    public void setDisplayLength(int displayPosition) {
        this.displayLength = displayPosition;
    }

    public String getComment() {
        return this.definition.getComment();
    }

    public void setColumnIndex(int columnIndex) {
        this.index = columnIndex;
    }

    public boolean isIdentity() {
        return this.definition.isIdentity();
    }

    /**
     * False when the table has no key override; otherwise true when this column's type path starts
     * with that override.
     */
    public boolean isDistributionKey() {
        return this.table.keyOverride != null && this.dataType.startsWith(this.table.keyOverride);
    }

    public boolean hasExpression() {
        return (this.flags & 0x2000) == 8192;
    }

    /**
     * Output is table.column, then '*' or '&' plus the index when it is non-negative, then the
     * native type in parentheses and the serialized path in brackets; for example, table T, column
     * C, index 2 and no reference gives "T.C*2(...)".
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append(this.table.name).append('.').append(this.name);
        int pos = this.displayLength;
        if (pos >= 0) {
            result.append(this.isReference() ? '&' : '*').append(pos);
        }

        result.append("(").append(this.definition.getNativeType()).append(')');
        if (this.dataType != null) {
            result.append(" [").append(this.dataType.serialize()).append(']');
        }

        return result.toString();
    }

    public void setConverter(ValueConverter<?> converter) {
        this.converter = converter;
    }

    @Override
    public Object resolve(AbstractPhoenixSession session, DataValue cell) {
        // Converts with the current converter, so a converter set through setConverter overrides
        // the one chosen in the constructor.
        return this.converter.convert(session, this, cell, this.getPrecision(), this.getScale());
    }

    /**
     * Wraps the raw data in a typed value named after this column and tagged with its category,
     * then converts it with the given converter instead of the stored one.
     */
    public <T> T convertWith(AbstractPhoenixSession session, ValueConverter<T> converter, Object cellData) {
        DataValue CD = ValueFactory.INSTANCE.createTyped(this.getName(), this.category, cellData);
        return converter.convert(session, this, CD, this.getPrecision(), this.getScale());
    }

    public AggregateContext getTypeInfo() {
        return this.typeInfo;
    }

    public TypeAccessor<?, ?, ?> getTypeAdapter() {
        // The accessor is looked up by the narrowed SQL type code.
        return this.typeFactoryOf(this.table).findById(this.getSqlType()).getAccessor();
    }

    @Override
    public TableMeta getNested() {
        return this.getTable();
    }

    @Override
    public FieldMeta getFieldMeta() {
        return this.getDefinition();
    }
}
