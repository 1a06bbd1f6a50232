package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

import java.util.ArrayList;
import java.util.List;

/**
 * A native object (table) read from the native XML: its fields, the
 * relationships it owns as parent ("Child" elements of a field) and the
 * reverse relationships it holds as child ("Parent" elements of a field).
 */
public abstract class MetaDataObject extends MetadataBase {
    static String revision = "$Revision$";

    private final NativeMetadata owner;
    private final ArrayList<MetaDataAttribute> columns = new ArrayList<MetaDataAttribute>();
    private final ArrayList<ForeignKeyMetadata> relationships = new ArrayList<ForeignKeyMetadata>();
    private final ArrayList<ReverseRelationship> reverseRelationships = new ArrayList<ReverseRelationship>();
    /** The schema the object names, none when its Object element has no schema attribute. */
    protected String schemaName;
    protected boolean canQuery = true;
    protected boolean canInsert;
    protected boolean canUpdate;
    protected boolean canDelete;

    protected MetaDataObject(NativeMetadata owner) {
        this.owner = owner;
    }

    /** Creates the field at the position. */
    protected abstract MetaDataAttribute createField(int position);

    /** Creates the reverse relationship held by the field. */
    protected abstract ReverseRelationship createRelation(MetaDataAttribute field);

    public NativeMetadata getOwner() {
        return owner;
    }

    public NativeMetadata getAdapter() {
        return owner;
    }

    public String getSchemaName() {
        return schemaName;
    }

    /**
     * Reads the Object element, the reader being on its start tag, up to and
     * including its end tag.
     */
    public void parse(XMLStreamReader reader) throws XMLStreamException {
        readAttributes(reader);
        for(int event = reader.next(); event != XMLStreamReader.END_ELEMENT; event = reader.next()) {
            if(event != XMLStreamReader.START_ELEMENT)
                continue;
            expectElement(reader, "Field");
            MetaDataAttribute field = createField(columns.size());
            field.readAttributes(reader);
            columns.add(field);
            parseRelations(reader, field);
        }
    }

    private void parseRelations(XMLStreamReader reader, MetaDataAttribute field) throws XMLStreamException {
        for(int event = reader.next(); event != XMLStreamReader.END_ELEMENT; event = reader.next()) {
            if(event != XMLStreamReader.START_ELEMENT)
                continue;
            if(checkElementName(reader, "Child")) {
                ForeignKeyMetadata relation = new ForeignKeyMetadata(this, field);
                relation.parse(reader);
                relationships.add(relation);
            }
            else if(checkElementName(reader, "Parent")) {
                ReverseRelationship relation = createRelation(field);
                relation.parse(reader);
                field.foreignKey = true;
                reverseRelationships.add(relation);
            }
            else
                skipElement(reader);
        }
    }

    protected void readAttributes(XMLStreamReader reader) throws XMLStreamException {
        if(name == null)
            name = reader.getAttributeValue(null, "name");
        schemaName = reader.getAttributeValue(null, "schema");
        canQuery = readBooleanAttribute(reader, null, "canQuery", true);
        canInsert = readBooleanAttribute(reader, null, "canInsert", false);
        canUpdate = readBooleanAttribute(reader, null, "canUpdate", false);
        canDelete = readBooleanAttribute(reader, null, "canDelete", false);
    }

    /**
     * Resolves the names of the relationships to tables and fields, once
     * every table of the owner is parsed.
     */
    public void resolve() throws SchemaException {
        for(ForeignKeyMetadata relation : relationships)
            relation.resolve();
        for(ReverseRelationship relation : reverseRelationships)
            relation.resolve();
    }

    public int getColumnCount() {
        return columns.size();
    }

    public MetaDataAttribute getColumn(int n) {
        return columns.get(n);
    }

    /**
     * @return The field of that name, upper-cased when the owner looks names up in upper case; null when none.
     */
    public MetaDataAttribute getColumnByName(String fieldName) {
        if(fieldName == null)
            return null;
        boolean upper = owner != null && Boolean.TRUE.equals(owner.getUpperCaseNames());
        for(MetaDataAttribute column : columns) {
            String columnName = column.getName();
            if(upper ? fieldName.equalsIgnoreCase(columnName) : fieldName.equals(columnName))
                return column;
        }
        return null;
    }

    public int getRelationshipCount() {
        return relationships.size();
    }

    public ForeignKeyMetadata getRelationship(int n) {
        return relationships.get(n);
    }

    public void removeRelationships(List<?> removed) {
        relationships.removeAll(removed);
    }

    public int getReverseRelationshipCount() {
        return reverseRelationships.size();
    }

    public ReverseRelationship getReverseRelationship(int n) {
        return reverseRelationships.get(n);
    }

    /**
     * Finds the reverse relationship held by the foreign key field that points
     * back to the parent table's field.
     * @return The relationship or null.
     */
    public ReverseRelationship findReverseRelationship(MetaDataAttribute foreignKey, MetaDataObject parentTable, MetaDataAttribute primaryKey) {
        for(ReverseRelationship relation : reverseRelationships) {
            if(relation.getField() == foreignKey && relation.getTarget() == parentTable && relation.getTargetField() == primaryKey)
                return relation;
        }
        return null;
    }

    /** @return True when a field is part of the object's key. */
    public boolean hasPrimaryKey() {
        for(MetaDataAttribute column : columns) {
            if(column.getPrimaryKeyOrdinal() != -1)
                return true;
        }
        return false;
    }

    /** @return True when the object holds references to parent objects. */
    public boolean hasJoins() {
        return !reverseRelationships.isEmpty();
    }

    /** @return True when a child object names this object as its primary object. */
    public boolean hasNestedTables() {
        for(ForeignKeyMetadata relation : relationships) {
            if(relation.getChildTable() != null && relation.getChildTable() != this && relation.isCascadeDelete())
                return true;
        }
        return false;
    }

    /** @return True when the object is parent of relationships. */
    public boolean hasRelations() {
        return !relationships.isEmpty();
    }

    public boolean isCanQuery() {
        return canQuery;
    }

    public boolean isCanInsert() {
        return canInsert;
    }

    public boolean isCanUpdate() {
        return canUpdate;
    }

    public boolean isCanDelete() {
        return canDelete;
    }
}
