/*
 * Describes one leaf column of a metadata table and turns stored values into Java objects for it.
 * The constructors read a native field and, when a ColumnMeta is given, let its type id and, where
 * set, its path, length and scale replace the field's. From these they build a local
 * ColumnTypeInfo, the pxSQL DataType and a converter. A single int of bit flags, seeded from the
 * field's column flags, carries the expression, raw/jsonified, flattened, key-reference and
 * non-exposed markers. The path choice, the converter choice and the predicate methods all read
 * these flags, and resolve and convert pass values through converters with the type info's
 * precision and scale.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.NativeMetaField;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data.Column;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data.SchemaField;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data.Table;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data.Value;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data.ValueFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.ColumnTypeInfo;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.DataType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.TypeAccessor;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.TypeFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.convert.RawBinaryConverter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.convert.Converter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.convert.StringConverter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.CaseSensitiveType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.CollationType;

/**
 * Represents a metadata column (leaf-type attribute) with a few properties supporting flattening or the like.
 */
public class ColumnMetadata2 extends AbstractColumn implements Column {
    /** the owning table */
    private final TableMeta table;
    /** the attribute information */private final MetaField field;
    /** the parent field */
    private final MetaComplexField parentField;
    /** an index representing column's ordinal */
    private int index;
    /** the pxSQL type */
    private final DataType dataType;
    /** the ColumnTypeInfo storing extended type data */
    private ColumnTypeInfo typeInfo;
    /** the column's ordinal in a primary key index or < 0 */
    private int primaryKeyOrdinal;
    /**
     * Bit set read by the predicates: 0x2000 expression, 0xc000 a two-bit raw (16384) or jsonified
     * (32768) field, 0x10000 flattened, 0x20000 primary key reference, 0x80000 non-exposed.
     */
    private int flags;
    /**
     * Path to the value, possibly extended with a Raw or JSON entry by resolveMetaPath.
     */
    MetaPath path;
    /**
     * Converter used by resolve; set from the flags and data type at construction and replaceable
     * through setConverter.
     */
    private Converter<?> converter;

    /**
     * Builds a top-level column with no parent field; columnMeta may be null, in which case every
     * setting comes from the field.
     */
    public ColumnMetadata2(
            String name,
            TableMeta table,
            MetaField field,
            int index,
            ColumnMeta columnMeta) {
        this.name = name;
        this.table = table;
        this.field = field;
        this.index = index;
        this.parentField = null;
        // The field must be a NativeMetaField, or this cast throws ClassCastException.
        NativeMetaField nativeField = (NativeMetaField) field;
        // Flags must be set before resolveMetaPath, which reads the raw/jsonified bits from them.
        this.flags = computeFlags(nativeField);
        this.path = resolveMetaPath(field, columnMeta);
        TypeFactory tFactory = typeFactory(table);
        short typeId = nativeTypeIdFor(nativeField, columnMeta);
        long lengthOrPrecision = lengthFor(tFactory, nativeField, columnMeta);
        short scale = scaleFor(nativeField, columnMeta);
        CollationType collation = extendedTypeOf(nativeField);

        // This is a local copy of the type; it is used to store and provide (where applicable) extended information
        // (e.g. collation)
        this.typeInfo = tFactory.copyType(
                typeId, typeId, lengthOrPrecision, (int)scale, null, collation).getTypeTemplate();
        // The data type must be assigned before createTypeConverter, which falls back to
        // dataType.getConverter().
        this.dataType = pxSqlTypeFor(tFactory, nativeField, columnMeta);
        this.converter = createTypeConverter();
        // Takes the ColumnMeta ordinal whenever a ColumnMeta is present, even a negative one.
        this.primaryKeyOrdinal = ordinalFor(nativeField, columnMeta);
    }

    /**
     * Same as the other constructor but records a parent field, and the key ordinal always comes
     * from the field, never from columnMeta.
     */
    public ColumnMetadata2(
            String name,
            TableMeta table,
            MetaField field,
            MetaComplexField parentField,
            int index,
            ColumnMeta columnMeta) {
        this.name = name;
        this.table = table;
        this.field = field;
        this.index = index;
        this.parentField = parentField;
        NativeMetaField nativeField = (NativeMetaField) field;
        this.flags = computeFlags(nativeField);
        this.path = resolveMetaPath(field, columnMeta);
        TypeFactory tFactory = typeFactory(table);
        short typeId = nativeTypeIdFor(nativeField, columnMeta);
        long lengthOrPrecision = lengthFor(tFactory, nativeField, columnMeta);
        short scale = scaleFor(nativeField, columnMeta);
        CollationType collation = extendedTypeOf(nativeField);

        // This is a local copy of the type; it is used to store and provide (where applicable) extended information
        // (e.g. collation)
        this.typeInfo = tFactory.copyType(
                typeId, typeId, lengthOrPrecision, (int)scale, null, collation).getTypeTemplate();
        this.dataType = pxSqlTypeFor(tFactory, nativeField, columnMeta);
        this.converter = createTypeConverter();
        this.primaryKeyOrdinal = nativeField.getPrimaryKeyOrdinal();
    }

    /**
     * Reached through the table's catalog owner and native adapter; looked up again on each call
     * rather than stored.
     */
    private TypeFactory<?> typeFactory(TableMeta table) {
        return table.catalog.getOwner().getNativeAdapter().getFactory().getTypeFactory();
    }
    /**
     * Starts from the field's own column flags and adds only the expression bit, which
     * hasExpression later tests.
     */
    private int computeFlags(NativeMetaField nativeField) {
        int fl = ((MetaField)nativeField).getColumnFlags();
        if (nativeField.getExpression() != null) {
            // marks a column computed from an expression
            fl |= 0x2000;
        }
        return fl;
    }

    /**
     * ColumnMeta's path wins unless the ColumnMeta or its path is null or the field reports
     * isUpgrade. For raw or jsonified columns a Raw or JSON entry is added, except when the path
     * already ends in a complex type under a Variant; with both bits set the default branch keeps
     * the path as is.
     */
    private MetaPath resolveMetaPath(AbstractMetaField metaField, ColumnMeta columnMeta) {
        MetaPath path = columnMeta == null || columnMeta.path == null || metaField.isUpgrade() ?
                                        metaField.path : columnMeta.path;
        // 0xc000 masks the raw data (16384) and jsonified (32768) flags
        switch (flags & 0xc000) {
        case 16384:
            return
                isVariantComplex(path) ? path : new MetaPath(path, DataType.Raw);
        case 32768:
                return
                    isVariantComplex(path) ? path : new MetaPath(path, DataType.JSON);
        default:
            return path;
        }
    }

    /**
     * Tracks the last two entry types while walking the path. An empty or one-entry path leaves
     * lastType null, so the result is false and thisType is never dereferenced; [Variant, Map]
     * gives true.
     */
    private boolean isVariantComplex(MetaPath path) {
        DataType thisType = null;
        DataType lastType = null;
        for(MetaPath.MetaEntry entry : path) {
            lastType = thisType;
            thisType = entry.type;
        }
        return lastType == DataType.Variant &&
               thisType.isComplex();
    }

    /**
     * Narrowed to short, so ordinals must fit in a short.
     */
    private static short ordinalFor(NativeMetaField field, ColumnMeta columnMeta) {
        return
            columnMeta != null ?
                (short) columnMeta.getPrimaryKeyOrdinal() :
                (short) field.getPrimaryKeyOrdinal();
    }

    /**
     * The ColumnMeta id, when present, feeds both the type info and pxSqlTypeFor, so the two stay
     * on the same native type.
     */
    private static short nativeTypeIdFor(NativeMetaField field, ColumnMeta columnMeta) {
        return
            columnMeta != null ?
                (short)columnMeta.getNativeTypeId() :
                (short)field.getNativeType().getNativeTypeId();
    }

    /**
     * A positive ColumnMeta scale wins. Otherwise string types store case sensitivity in the scale
     * slot, 1 for case-sensitive and 0 for not, and other types use the field's scale.
     */
    private static short scaleFor(NativeMetaField field, ColumnMeta columnMeta) {
        return
            (columnMeta != null && columnMeta.getScale() > 0) ?
            (short) columnMeta.getScale() :
            field.getNativeType().isString() ?
                ((field.isCaseSensitive()) ? (short) 1 : 0) :
                (short) field.scale;
    }

    /**
     * For example, with no ColumnMeta length and a precision source of 2, a field of length 50
     * yields 50. Any source other than 1 or 2 falls back to the factory's JDBC precision for the
     * field's native type.
     */
    private static int lengthFor(TypeFactory<?> tFactory, NativeMetaField field, ColumnMeta columnMeta) {
        // precision source 1 takes the field's precision, 2 its length
        return
            (columnMeta != null && columnMeta.getLength() > 0) ?
                columnMeta.getLength() :
                field.getNativeType().getPrecisionSource() == 1 ?
                    field.getPrecision() :
                    field.getNativeType().getPrecisionSource() == 2 ?
                    field.getLength() :
                    tFactory.getType(field.getNativeTypeId()).getJDBCPrecision();
    }

    /**
     * Returns null unless the field's type template reports isDateType; otherwise the template is
     * read as a CaseSensitiveType for its collation.
     */
    private static CollationType extendedTypeOf(NativeMetaField field) {
        return
            field.typeTemplate.isDateType() ?
                ((CaseSensitiveType)field.typeTemplate).getCollation() : null;
    }

    /**
     * Generates appropriate type converter for binary and JSON metaPaths, and defaults to generic
     * converter from pxSQL only otherwise
     */
    private Converter<?> createTypeConverter() {
        switch (flags & 0xc000) {
        case 32768:
            return StringConverter.getInstance();
        case 16384:
            return RawBinaryConverter.getInstance();
        default:
            break;
        }
        // Only columns with neither or both raw/jsonified bits reach this branch.
        return dataType.getConverter();
    }

    /**
     * With a ColumnMeta the type is found by its native id in the factory, matching
     * nativeTypeIdFor; otherwise it comes from the field's native type.
     */
    private static DataType pxSqlTypeFor(TypeFactory<?> tf, NativeMetaField field, ColumnMeta columnMeta) {
        return (columnMeta != null) ? tf.getType(columnMeta.getNativeTypeId()).getPxSqlType() :
                                      field.getNativeType().getPxSqlType();
    }

    public TableMeta getMetaTable()       { return table; }
    @Override
    public boolean isJsonified() { return (flags & 0xc000) == 32768; }
    @Override
    public boolean isRawData()   { return (flags & 0xc000) == 16384; }
    @Override
    public boolean isFlattened()      { return (flags & 0x10000) != 0; }
    public void setPrimaryKeyReference(boolean f){
        // Clears the 0x20000 bit first, so repeated calls with false unset it. toString shows key
        // references with '&' instead of '*'.
        flags = (flags & ~0x20000) | (f ? 131072 : 0);
    }
    public boolean isPrimaryKeyReference() { return (flags & 0x20000) != 0; }
    public void setNonExposed(boolean f){
        // Same clear-then-set pattern for the 0x80000 bit.
        flags = (flags & ~0x80000) | (f ? 524288 : 0);
    }
    public boolean isNonExposed() { return (flags & 0x80000) != 0; }
    @Override
    public DataType getPxSqlType()            { return dataType; }
    public int getSqlType()                 { return field.getSqlType(); }
    public MetaPath getMetaPath()               { return path; }
    public MetaField getField()         { return field; }
    public MetaField getColumn()        { return field; }
    public DataType getDataType()          { return dataType; }
    public TableMeta getOwningTable()   { return table; }
    public TableMeta getTableMeta()                      { return table; }
    /**
     * Reads the collation copied into the local type info at construction, not the field's current
     * template.
     */
    public boolean isCaseSensitive() {
        return getTypeInfo().isDateType() &&
               ((CaseSensitiveType)getTypeInfo()).getCollation().isCaseSensitive();
    }
    /**
     * Precision and length both report the local type info's JDBC precision, which came from
     * lengthFor.
     */
    public int getPrecision()               {
        return getTypeInfo().getJDBCPrecision();
    }
    public MetaComplexField getParentField()    { return parentField; }
    public int getScale()                   {
        return getTypeInfo().getJDBCScale();
    }
    public int getLength()                       { return getTypeInfo().getJDBCPrecision(); }
    public int getIndex()                        { return index; }
    public String getNativeTypeName()                  { return field.getNativeTypeName(); }
    /**
     * Comes from the local type info, so it can differ from getNativeTypeId when a ColumnMeta
     * overrode the field's type id.
     */
    public short getEffectiveNativeTypeId()                   { return (short) getTypeInfo().getNativeTypeId(); }
    public String getExternalNativeName()             { return typeFactory(table).getType(getTypeInfo().getNativeTypeId()).getExternalNativeName(); }
    public int getNativeTypeId() {
        return field.getNativeTypeId();
    }
    public boolean isNullable()                 { return field.isNullable(); }
    public boolean isExternalId()               { return field.isExternalId(); }
    /**
     * A generated field counts as generated here only when the table has exactly one primary key
     * column or this column is flattened.
     */
    public boolean isGenerated() {
        return
            field.isGenerated() &&
                (table.getPrimaryKeyColumns().length == 1 || isFlattened());
    }
    public boolean canHandleAggregate(int a){ return field.canHandleAggregate(a); }
    public boolean canFilterOperator(int op){ return field.canFilterOperator(op); }
    /**
     * Requires both an equal name and a field that isSame reports as matching; a renamed column
     * over the same field is not the same column.
     */
    public boolean isSameColumn(ColumnMetadata2 other){
        if (name.equals(other.name) &&
            field.isSame(other.field))
            return true;
        return false;
    }
    public String getDefaultValue() {
        return field.getDefaultValue();
    }
    @Override
    public int getPrimaryKeyOrdinal() {
        return primaryKeyOrdinal;
    }
    /**
     * Sets the primary key ordinal value.
     */
    public void setPrimaryKeyOrdinal(int primaryKeyOrdinal) {
        this.primaryKeyOrdinal = primaryKeyOrdinal;
    }
    public String getRemark() {
        return field.getRemark();
    }
    public void setIndex(int index) { this.index = index; }

    public boolean isComputed() {
        return field.isComputed();
    }

    /**
     * False when the table has no override path.
     */
    public boolean isUnderOverridePath() {
        return table.overridePath != null &&
               path.startsWith(table.overridePath);
    }
    public boolean hasExpression() {
        return (flags & 0x2000) == 8192;
    }

    @Override
    public String toString() {
        // For example, table orders, column id, key ordinal 0 and native type int give
        // "orders.id*0(int)", followed by the unquoted path in brackets when a path exists.
        StringBuilder result = new StringBuilder();
        result.append(table.name).append('.').append(name);
        int pKeyOrdinal = primaryKeyOrdinal;
        if (pKeyOrdinal >= 0){
            result.append(isPrimaryKeyReference() ? '&' : '*').append(pKeyOrdinal);
        }
        result.append("(").append(field.getNativeTypeName()).append(')');
        if (path != null) {
            result.append(" [").append(path.toUnquotedString()).append(']');
        }
        return result.toString();
    }

    public void setConverter(Converter<?> conv) {
        this.converter = conv;
    }

    @Override
    public Object resolve(RestSession sess, Value val) {
        // Uses whatever converter is current, including one set by setConverter, with this
        // column's precision and scale.
        return this.converter.convert(sess, this, val, getPrecision(), getScale());
    }

    public <T> T convert(RestSession sess, Converter<T> converter, Object forced) {
        // Forces the given object into a Value of this column's name and data type, then applies
        // the caller's converter instead of the stored one.
        return converter.convert(sess, this, ValueFactory.INSTANCE.forceValue(getName(), dataType,forced),
                           getPrecision(), getScale());
    }

    public ColumnTypeInfo getTypeInfo() {
        return typeInfo;
    }

    public TypeAccessor<?, ?, ?> getAccessor() {
        return typeFactory(table).getType(getEffectiveNativeTypeId()).getAccessor();
    }

    @Override
    public Table getTable() { return getMetaTable();}

    @Override
    public SchemaField getSchemaField() { return getField(); }
}
