package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * A relationship of the map XML (Relationship element): the key column of
 * the parent (left) table and the referring column of the child (right)
 * table.
 */
public class Adapter extends MetadataBase {
    static String revision = "$Revision$";

    private final SchemaMetadata owner;
    private String pkSchema;
    private String pkTable;
    private String pkColumn;
    private String fkSchema;
    private String fkTable;
    private String fkColumn;
    private String parentToChild;
    private String childToParent;
    private boolean cascadeDelete;
    private TableMetadata leftTable;
    private TableMetadata rightTable;
    private Column targetColumn;
    private Column column;

    public Adapter(SchemaMetadata owner) {
        this.owner = owner;
    }

    /**
     * Reads the attributes of the Relationship element, up to its end tag.
     */
    final void parse(XMLStreamReader reader) throws XMLStreamException {
        name = reader.getAttributeValue(null, "name");
        pkSchema = reader.getAttributeValue(null, "pkSchema");
        pkTable = reader.getAttributeValue(null, "pkTable");
        pkColumn = reader.getAttributeValue(null, "pkColumn");
        fkSchema = reader.getAttributeValue(null, "fkSchema");
        fkTable = reader.getAttributeValue(null, "fkTable");
        fkColumn = reader.getAttributeValue(null, "fkColumn");
        parentToChild = reader.getAttributeValue(null, "parentToChild");
        childToParent = reader.getAttributeValue(null, "childToParent");
        cascadeDelete = readBooleanAttribute(reader, null, "cascadeDelete", false);
        skipElement(reader);
    }

    private TableMetadata findTable(String schema, String table) {
        if(schema == null || schema.equals(owner.getName()))
            return owner.getColumnByName(table);
        SchemaMetadata child = owner.getChildSchemaByName(schema);
        return child == null ? null : child.getColumnByName(table);
    }

    /** The parent table, holding the key. */
    public TableMetadata getLeftTable() {
        if(leftTable == null)
            leftTable = findTable(pkSchema, pkTable);
        return leftTable;
    }

    /** The child table, referring to the parent. */
    public TableMetadata getRightTable() {
        if(rightTable == null)
            rightTable = findTable(fkSchema, fkTable);
        return rightTable;
    }

    /** The table the relationship leads to from the child: the parent table. */
    public TableMetadata getTable() {
        return getLeftTable();
    }

    /** The key column of the parent table. */
    public Column getTargetColumn() {
        if(targetColumn == null && getLeftTable() != null)
            targetColumn = getLeftTable().getColumnByName(pkColumn);
        return targetColumn;
    }

    /** The referring column of the child table. */
    public Column getColumn() {
        if(column == null && getRightTable() != null)
            column = getRightTable().getColumnByName(fkColumn);
        return column;
    }

    public String getParentToChildName() {
        return parentToChild;
    }

    public String getChildToParentName() {
        return childToParent;
    }

    public boolean isCascadeDelete() {
        return cascadeDelete;
    }

    /**
     * The native relationship held by the child's field that refers to the
     * parent's key, or null.
     */
    public ReverseRelationship getRelation() {
        Column child = getColumn();
        Column parent = getTargetColumn();
        if(child == null || parent == null)
            return null;
        MetaDataObject childObject = child.getTable().getMetaDataObject();
        MetaDataObject parentObject = parent.getTable().getMetaDataObject();
        if(childObject == null)
            return null;
        return childObject.findReverseRelationship(child.getAttribute(), parentObject, parent.getAttribute());
    }

    public ReverseRelationship getMetadata() {
        return getRelation();
    }
}
