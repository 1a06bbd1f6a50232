package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.ErrorFactory;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

/**
 * A relationship held by a child table: its field refers to a field of a
 * parent table ("Parent" element of the field).
 */
public abstract class ReverseRelationship extends MetadataBase {
    static String revision = "$Revision$";

    private final MetaDataObject table;
    private final MetaDataAttribute field;
    protected String parentObjectName;
    protected String parentFieldName;
    private MetaDataObject foreignTable;
    private MetaDataAttribute foreignField;
    private boolean created;
    protected boolean cascadeDelete;

    protected ReverseRelationship(MetaDataObject table, MetaDataAttribute field) {
        this.table = table;
        this.field = field;
    }

    /**
     * Reads the element, the reader being on its start tag, up to its end tag.
     */
    final void parse(XMLStreamReader reader) throws XMLStreamException {
        readAttributes(reader);
        skipElement(reader);
    }

    protected void readAttributes(XMLStreamReader reader) throws XMLStreamException {
        name = reader.getAttributeValue(null, "name");
        parentObjectName = reader.getAttributeValue(null, "parentObject");
        parentFieldName = reader.getAttributeValue(null, "parentField");
        created = readBooleanAttribute(reader, null, "canNavigate", false);
        cascadeDelete = readBooleanAttribute(reader, null, "cascadeDelete", false);
    }

    /**
     * Resolves the parent object and field, once all tables are parsed.
     */
    final void resolve() throws SchemaException {
        foreignTable = table.getOwner().getTableByName(parentObjectName);
        if(foreignTable == null)
            throw ErrorFactory.syntaxError(table.getName(), name, parentObjectName);
        foreignField = foreignTable.getColumnByName(parentFieldName);
    }

    public String getChildToParentName() {
        return name;
    }

    /** The child table holding the relationship. */
    public MetaDataObject getTable() {
        return table;
    }

    public MetaDataObject getObjectMetadata() {
        return table;
    }

    /** The child's field that refers to the parent. */
    public MetaDataAttribute getField() {
        return field;
    }

    /** The table holding the foreign key: the child. */
    public MetaDataObject getForeignTable() {
        return table;
    }

    /** The referred object. */
    public MetaDataObject getTarget() {
        return foreignTable;
    }

    /** The foreign key: the child's field that refers to the parent. */
    public MetaDataAttribute getForeignField() {
        return field;
    }

    /** The referred field of the parent. */
    public MetaDataAttribute getTargetField() {
        return foreignField;
    }

    public boolean isCreated() {
        return created;
    }

    public boolean isCascadeDelete() {
        return cascadeDelete;
    }
}
