package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import com.zalmeto.aperturedatastudio.rightnowcloud.sql.SqlTypeNames;

import java.sql.Types;

/**
 * A field of a native object, read from the attributes of a Field element.
 */
public abstract class MetaDataAttribute extends MetadataBase {
    static String revision = "$Revision$";

    private final MetaDataObject owner;
    private final int position;
    private String typeName;
    private String sqlTypeName;
    private int typeSpec = Types.OTHER;
    private boolean nullable = true;
    private boolean caseSensitive = true;
    private boolean generated;
    private boolean rowId;
    private boolean unique;
    private boolean reference;
    private int primaryKeyOrdinal = -1;
    private int length;
    private int precision;
    private int scale;
    private int filterable = 1023;
    boolean foreignKey;

    protected MetaDataAttribute(MetaDataObject owner, int position) {
        this.owner = owner;
        this.position = position;
    }

    /** The service's data type of the field. */
    public abstract int getDataType();

    protected void readAttributes(XMLStreamReader reader) throws XMLStreamException {
        if(name == null)
            name = reader.getAttributeValue(null, "name");
        typeName = reader.getAttributeValue(null, "nativeType");
        sqlTypeName = reader.getAttributeValue(null, "sqlType");
        typeSpec = SqlTypeNames.getTypeCode(sqlTypeName);
        nullable = readBooleanAttribute(reader, null, "nullable", true);
        caseSensitive = readBooleanAttribute(reader, null, "caseSensitive", true);
        generated = readBooleanAttribute(reader, null, "generated", false);
        rowId = readBooleanAttribute(reader, null, "rowid", false);
        unique = readBooleanAttribute(reader, null, "unique", false);
        reference = readBooleanAttribute(reader, null, "refid", false);
        primaryKeyOrdinal = readIntAttribute(reader, null, "primaryKeyOrdinal", -1);
        length = (int)Math.min(Integer.MAX_VALUE, readLongAttribute(reader, null, "length", 0));
        precision = readIntAttribute(reader, null, "precision", length);
        scale = readIntAttribute(reader, null, "scale", 0);
        filterable = readIntAttribute(reader, null, "filterable", 1023);
    }

    public MetaDataObject getOwner() {
        return owner;
    }

    public MetaDataObject getParent() {
        return owner;
    }

    public MetaDataObject getObjectMetadata() {
        return owner;
    }

    public int getPosition() {
        return position;
    }

    public String getLabel() {
        return name;
    }

    /** The element name of the field in the service's objects. */
    public String getElementName() {
        return name;
    }

    /** The native type name. */
    public String getTypeName() {
        return typeName;
    }

    public String getSqlTypeName() {
        return sqlTypeName;
    }

    /** The java.sql.Types code of the field. */
    public int getTypeSpec() {
        return typeSpec;
    }

    public int getJdbcType() {
        return typeSpec;
    }

    public int getPrecision() {
        return precision;
    }

    public int getLength() {
        return length;
    }

    public int getScale() {
        return scale;
    }

    public Integer getDecimalDigits() {
        return scale;
    }

    public boolean isNullable() {
        return nullable;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public boolean isGenerated() {
        return generated;
    }

    public boolean isRowId() {
        return rowId;
    }

    public boolean isUnique() {
        return unique;
    }

    public boolean isReference() {
        return reference;
    }

    public int getFilterable() {
        return filterable;
    }

    public int getPrimaryKeyOrdinal() {
        return primaryKeyOrdinal;
    }

    public boolean isPrimaryKey() {
        return rowId || primaryKeyOrdinal != -1;
    }

    /** @return True when the field holds a reference to a parent object. */
    public boolean isForeignKey() {
        return foreignKey;
    }
}
