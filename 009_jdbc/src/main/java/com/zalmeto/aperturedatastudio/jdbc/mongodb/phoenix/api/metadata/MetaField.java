package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata;

import java.sql.Types;
import java.util.Map;
import java.util.Objects;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.ColumnTypeInfo;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.SqlTypes;

/**
 * A scalar field of a native object, of a native type. Flag bits (above AbstractMetaField's): 0x80
 * computed, 0x100 generated, 0x200 createable, 0x400 updateable, 0x800 case sensitive, 0x1000
 * external id, 0x4000 raw data, 0x8000 JSON text, 0x10000 list position, 0x20000 echoed; 0x2000
 * and from 0x200000 up belong to the native subclasses.
 */
public abstract class MetaField extends AbstractMetaField {

    /** The bits a table column takes over (ColumnMetadata2). */
    private static final int COLUMN_FLAGS = 0x4000 | 0x8000 | 0x10000;

    protected final String nativeTypeName;
    /** The engine type of the field's values. */
    protected ColumnTypeInfo typeTemplate;
    public int length;
    protected int precision;
    protected int scale;
    protected String defaultValue;
    protected String remark;
    /** The filter operators (OP bits, see canFilterOperator) and aggregates the source evaluates; all unless narrowed. */
    protected int filterMask = 0x3FF;
    protected int aggregateMask = ~0;

    protected MetaField(MetaItem parent, String nativeTypeName) {
        super(parent);
        this.nativeTypeName = nativeTypeName;
        _flags |= 0x10 | 0x200 | 0x400;
    }

    protected MetaField(MetaObject newOwner, MetaField source) {
        super(newOwner, source);
        this.nativeTypeName = source.nativeTypeName;
        this.typeTemplate = source.typeTemplate;
        this.length = source.length;
        this.precision = source.precision;
        this.scale = source.scale;
        this.defaultValue = source.defaultValue;
        this.remark = source.remark;
        this.filterMask = source.filterMask;
        this.aggregateMask = source.aggregateMask;
    }

    public abstract int getNativeTypeId();

    public String getNativeTypeName() {
        return nativeTypeName;
    }

    /** The java.sql.Types code of the field's engine type. */
    public int getSqlType() {
        return typeTemplate instanceof SqlTypes ? ((SqlTypes) typeTemplate).getJdbcTypeCode() : Types.OTHER;
    }

    public int getLength() {
        return length;
    }

    public int getPrecision() {
        return precision;
    }

    public int getScale() {
        return scale;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /** The field as named in messages: object name, then the qualified field name. */
    public String getErrorMessageName() {
        return (ownerObject == null ? "" : ownerObject.getName() + '.') + getQualifiedName();
    }

    public int getColumnFlags() {
        return _flags & COLUMN_FLAGS;
    }

    private void setFlag(int bit, boolean b) {
        _flags = (_flags & ~bit) | (b ? bit : 0);
    }

    public boolean isComputed() { return (_flags & 0x80) != 0; }
    public void setComputed(boolean b) { setFlag(0x80, b); }
    public boolean isGenerated() { return (_flags & 0x100) != 0; }
    public void setGenerated(boolean b) { setFlag(0x100, b); }
    public boolean isCreateable() { return (_flags & 0x200) != 0; }
    public void setCreateable(boolean b) { setFlag(0x200, b); }
    public boolean isUpdateable() { return (_flags & 0x400) != 0; }
    public void setUpdateable(boolean b) { setFlag(0x400, b); }
    public boolean isCaseSensitive() { return (_flags & 0x800) != 0; }
    public void setCaseSensitive(boolean b) { setFlag(0x800, b); }
    public boolean isExternalId() { return (_flags & 0x1000) != 0; }
    public void setExternalId(boolean b) { setFlag(0x1000, b); }
    /** The value is kept as the source's raw text. */
    public void setRawData(boolean b) { setFlag(0x4000, b); if (b) setFlag(0x8000, false); }
    public boolean isRawData() { return (_flags & 0xC000) == 0x4000; }
    /** The value is shown as JSON text. */
    public void setJsonified(boolean b) { setFlag(0x8000, b); if (b) setFlag(0x4000, false); }
    public boolean isJsonified() { return (_flags & 0xC000) == 0x8000; }
    /** The field holds the position of a row in its parent's list. */
    public void setListPosition(boolean b) { setFlag(0x10000, b); }
    public boolean isListPosition() { return (_flags & 0x10000) != 0; }
    /** The source sends the written value back with the row. */
    public boolean isEchoed() { return (_flags & 0x20000) != 0; }
    public void setEchoed(boolean b) { setFlag(0x20000, b); }

    /**
     * Whether the source evaluates the filter operator: codes 21 =, 22 >=, 23 >, 24 <, 25 <=,
     * 26 <>, 27 LIKE, 30 IS NULL, 31 IS NOT NULL, 32 IN; other codes always pass.
     */
    public boolean canFilterOperator(int operatorCode) {
        int bit;
        switch (operatorCode) {
            case 21: bit = 1; break;
            case 22: bit = 4; break;
            case 23: bit = 8; break;
            case 24: bit = 32; break;
            case 25: bit = 16; break;
            case 26: bit = 2; break;
            case 27: bit = 64; break;
            case 30: bit = 128; break;
            case 31: bit = 256; break;
            case 32: bit = 512; break;
            default: bit = 0;
        }
        return (filterMask & bit) == bit;
    }

    /** Whether the source computes the aggregate function (its code is a bit position). */
    public boolean canHandleAggregate(int aggregate) {
        return aggregate < 0 || aggregate > 31 || (aggregateMask & (1 << aggregate)) != 0;
    }

    /** A copy at the path of this field (offset 0) or at that position under its complex parent. */
    protected abstract MetaField copyOf(Map<AbstractColumn, String> translations, boolean needAll, int offset);

    /**
     * Writes the field as an empty "Field" element. Attributes equal to those of defaults (the
     * native type's default field) are left out; parse reads them back against the same defaults.
     */
    void persist(XMLStreamWriter writer, MetaField defaults) throws XMLStreamException {
        writer.writeEmptyElement("Field");
        writeAttribute(writer, "name", name);
        if (path != null && !path.toUnquotedString().equals(name + "/*")) {
            writeAttribute(writer, "metaPath", path.toUnquotedString());
        }
        writeAttribute(writer, "normalizer", normalizerOf(_flags));
        writeAttribute(writer, "nativeType", nativeTypeName);
        writeAttribute(writer, "nullable", isNullable(), defaults.isNullable());
        writeAttribute(writer, "generated", isGenerated(), defaults.isGenerated());
        writeAttribute(writer, "computed", isComputed(), defaults.isComputed());
        writeAttribute(writer, "updateable", isUpdateable(), defaults.isUpdateable());
        writeAttribute(writer, "createable", isCreateable(), defaults.isCreateable());
        writeAttribute(writer, "echoed", isEchoed(), defaults.isEchoed());
        writeAttribute(writer, "externalId", isExternalId(), defaults.isExternalId());
        writeAttribute(writer, "caseSensitive", isCaseSensitive(), defaults.isCaseSensitive());
        writeAttribute(writer, "primaryKeyOrdinal", primaryKeyOrdinal, defaults.primaryKeyOrdinal);
        persistDimensions(writer, defaults);
        writeAttribute(writer, "filterable", filterMask, defaults.filterMask);
        writeAttribute(writer, "defaultValue", defaultValue);
        writeAttribute(writer, "label", label);
        writeAttribute(writer, "remark", remark);
        persistNativeAttributes(writer);
    }

    /** Reads the attributes persist wrote, then skips to the end of the element. */
    void parse(XMLStreamReader reader, MetaField defaults) throws XMLStreamException {
        name = reader.getAttributeValue(null, "name");
        String metaPath = reader.getAttributeValue(null, "metaPath");
        path = MetaPath.parse(metaPath == null ? name + "/*" : metaPath);
        _flags &= ~0x40;
        setNullable(getAttributeValue(reader, null, "nullable", defaults.isNullable()));
        setGenerated(getAttributeValue(reader, null, "generated", defaults.isGenerated()));
        setComputed(getAttributeValue(reader, null, "computed", defaults.isComputed()));
        setUpdateable(getAttributeValue(reader, null, "updateable", defaults.isUpdateable()));
        setCreateable(getAttributeValue(reader, null, "createable", defaults.isCreateable()));
        setEchoed(getAttributeValue(reader, null, "echoed", defaults.isEchoed()));
        setExternalId(getAttributeValue(reader, null, "externalId", defaults.isExternalId()));
        setCaseSensitive(getAttributeValue(reader, null, "caseSensitive", defaults.isCaseSensitive()));
        String normalizer = reader.getAttributeValue(null, "normalizer");
        _flags &= ~COLUMN_FLAGS;
        if (normalizer != null) {
            _flags |= (normalizer.contains("POSITION") ? 0x10000 : 0) | (normalizer.contains("JSONIFY") ? 0x8000 : 0)
                    | (normalizer.contains("RAWDATA") ? 0x4000 : 0);
        }
        primaryKeyOrdinal = getAttributeValue(reader, null, "primaryKeyOrdinal", defaults.primaryKeyOrdinal);
        length = getAttributeValue(reader, null, "length", defaults.length);
        precision = getAttributeValue(reader, null, "precision", defaults.precision);
        scale = getAttributeValue(reader, null, "scale", defaults.scale);
        filterMask = getAttributeValue(reader, null, "filterable", defaults.filterMask);
        defaultValue = reader.getAttributeValue(null, "defaultValue");
        label = reader.getAttributeValue(null, "label");
        remark = reader.getAttributeValue(null, "remark");
        parseNativeAttributes(reader);
        for (int event = reader.getEventType(); event != XMLStreamConstants.END_ELEMENT; event = reader.next()) {
            // skip to the end of the Field element
        }
    }

    private static String normalizerOf(int flags) {
        StringBuilder sb = new StringBuilder();
        if ((flags & 0x10000) != 0) sb.append("POSITION ");
        if ((flags & 0xC000) == 0x8000) sb.append("JSONIFY ");
        if ((flags & 0xC000) == 0x4000) sb.append("RAWDATA ");
        return sb.length() == 0 ? null : sb.substring(0, sb.length() - 1);
    }

    /** Writes length, precision and scale where they differ from the defaults; subclasses choose by type. */
    protected void persistDimensions(XMLStreamWriter writer, MetaField defaults) throws XMLStreamException {
        writeAttribute(writer, "length", length, defaults.length);
        writeAttribute(writer, "precision", precision, defaults.precision);
        writeAttribute(writer, "scale", scale, defaults.scale);
    }

    /** Subclasses write the attributes of their source here. */
    protected void persistNativeAttributes(XMLStreamWriter writer) throws XMLStreamException {
    }

    /** Subclasses read the attributes of their source here. */
    protected void parseNativeAttributes(XMLStreamReader reader) throws XMLStreamException {
    }

    /** The same definition: name, native type, path, flags (but the new bit), sizes, masks, default and label. */
    public boolean isSame(MetaField other) {
        return Objects.equals(name, other.name) && Objects.equals(nativeTypeName, other.nativeTypeName)
                && Objects.equals(path == null ? null : path.toUnquotedString(), other.path == null ? null : other.path.toUnquotedString())
                && (_flags & ~0x40) == (other._flags & ~0x40) && length == other.length
                && precision == other.precision && scale == other.scale && filterMask == other.filterMask
                && aggregateMask == other.aggregateMask && Objects.equals(defaultValue, other.defaultValue)
                && Objects.equals(label, other.label);
    }
}
