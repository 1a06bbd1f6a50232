package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * A column of a mapped table, read from a Column element of the map XML. It
 * refers to the field of the native object by its field name.
 */
public class Column extends ColumnMetadata {
    static String revision = "$Revision$";

    private TableMetadata table;
    private int index = -1;
    private int position = -1;
    private String fieldName;
    private boolean primaryKey;
    private int primaryKeyOrdinal = -1;
    private boolean foreignKey;
    private boolean derived;
    private MetaDataAttribute attribute;

    public Column() {
    }

    /**
     * Reads the attributes of the Column element; the reader stays on its start tag.
     */
    final void parse(XMLStreamReader reader, TableMetadata owner, int index) throws XMLStreamException {
        this.table = owner;
        this.index = index;
        name = reader.getAttributeValue(null, "name");
        fieldName = reader.getAttributeValue(null, "fieldName");
        primaryKey = readBooleanAttribute(reader, null, "primaryKey", false);
        primaryKeyOrdinal = readIntAttribute(reader, null, "primaryKeyOrdinal", -1);
        foreignKey = readBooleanAttribute(reader, null, "foreignKey", false);
        derived = readBooleanAttribute(reader, null, "derived", false);
        position = readIntAttribute(reader, null, "position", index);
    }

    public TableMetadata getTable() {
        return table;
    }

    /** Index of the column in its table. */
    public int getIndex() {
        return index;
    }

    public int getOrdinal() {
        return index;
    }

    /** Key of the column in maps of columns: its index in the table. */
    public int getKey() {
        return index;
    }

    @Override
    public int getSourceIndex() {
        return index;
    }

    /** Position of the column's value in a row of the table: its index unless the map gives one. */
    @Override
    public int getPosition() {
        return position;
    }

    /** Ordinal of the column in the table's key, -1 when it is not a key column. */
    public int getIndexOrdinal() {
        return primaryKeyOrdinal != -1 ? primaryKeyOrdinal : (primaryKey ? index : -1);
    }

    public String getFieldName() {
        return fieldName;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public boolean isForeignKey() {
        return foreignKey;
    }

    /** Key columns are always read. */
    public boolean isRequired() {
        return primaryKey;
    }

    /** True when the column is computed by the driver, not read from a field. */
    public boolean isDerived() {
        return derived;
    }

    /** True when no field of the native object backs the column. */
    public boolean isVirtual() {
        return getAttribute() == null;
    }

    /**
     * The field of the native object behind the column, or null.
     */
    public MetaDataAttribute getAttribute() {
        if(attribute == null && fieldName != null && table != null) {
            MetaDataObject object = table.getMetaDataObject();
            if(object != null)
                attribute = object.getColumnByName(fieldName);
        }
        return attribute;
    }

    public MetaDataAttribute getMetadata() {
        return getAttribute();
    }

    /** Length of the field behind the column, 0 when unknown. */
    public int getSize() {
        MetaDataAttribute field = getAttribute();
        return field == null ? 0 : field.getLength();
    }

    @Override
    public boolean isAutoIncrement() {
        MetaDataAttribute field = getAttribute();
        return field != null && field.isGenerated();
    }

    /** The filter operators the source accepts on the column, a bit per operator. */
    public int getFlags() {
        MetaDataAttribute field = getAttribute();
        return field == null ? 0 : field.getFilterable();
    }

    /** Tests the bit of the given number. */
    public boolean hasFlag(int bit) {
        return (getFlags() & (1 << bit)) != 0;
    }

    /** Tests whether any bit of the mask is set. */
    public boolean matchesFlag(int mask) {
        return (getFlags() & mask) != 0;
    }
}
