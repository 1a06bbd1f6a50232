package com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata.ChildRelationship;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata.MetaComplexField;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata.MetaObject;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata.MetaOwner;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata.MetaParent;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata.MetaProperty;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata.ParentRelationship;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/** A metadata object (table) of a package: its fields and relationships. */
public abstract class MetadataHolder implements MetaOwner, MetaObject {
    protected final MetaPackageBase owner;
    protected String name;
    protected final List<MetaProperty> fields = new ArrayList<>();
    protected final List<ChildRelationship> childRelationships = new ArrayList<>();
    protected final List<ParentRelationship> parentRelationships = new ArrayList<>();
    private boolean inOptimization;

    protected MetadataHolder(MetaPackageBase owner) {
        this.owner = owner;
    }

    public abstract MetaObjectBase createNativeMetaField(MetaOwner owner, String name);

    public abstract MetaComplexField createNativeMetaComplexField(MetaOwner owner, MetaParent metaParent, int pathIndex);

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public MetaPackageBase getOwner() {
        return owner;
    }

    @Override
    public MetaContainer getMetaData() {
        return owner.getMetaData();
    }

    public MetaSource getFactory() {
        return getMetaData().getFactory();
    }

    public void setFields(List<MetaProperty> fields) {
        this.fields.clear();
        this.fields.addAll(fields);
    }

    @Override
    public int getFieldCount() {
        return fields.size();
    }

    @Override
    public MetaProperty getField(int index) {
        return fields.get(index);
    }

    /** The field of that name, or null. */
    public MetaProperty getField(String fieldName) {
        for (MetaProperty field : fields) {
            if (field.getName().equals(fieldName)) {
                return field;
            }
        }
        return null;
    }

    /** Marks the object as complete, so queries may be optimized over it. */
    public void setInOptimization(boolean inOptimization) {
        this.inOptimization = inOptimization;
    }

    public void addChildRelationship(ChildRelationship relationship) {
        childRelationships.add(relationship);
    }

    public void addParentRelationship(ParentRelationship relationship) {
        parentRelationships.add(relationship);
    }

    @Override
    public int getChildRelationshipCount() {
        return childRelationships.size();
    }

    @Override
    public ChildRelationship getChildRelationship(int index) {
        return childRelationships.get(index);
    }

    /** The parent relationship of that name, or null. */
    public ParentRelationship getParentRelationship(String relationshipName) {
        for (ParentRelationship relationship : parentRelationships) {
            if (relationshipName.equals(relationship.getName())) {
                return relationship;
            }
        }
        return null;
    }

    /**
     * The other side of a child relationship held by a parent object: the parent relationship
     * that names that parent and joins the same columns, or null.
     */
    public ParentRelationship getParentRelationship(ChildRelationship child) {
        String parentName = child.getOwner().getName();
        for (ParentRelationship relationship : parentRelationships) {
            if (parentName.equals(String.valueOf(relationship.getObject())) && relationship.getSize() == child.getSize()) {
                boolean same = true;
                for (int i = 0; i < child.getSize() && same; i++) {
                    same = child.getParentField(i).getName().equals(String.valueOf(relationship.getChildFieldName(i)));
                }
                if (same) {
                    return relationship;
                }
            }
        }
        return null;
    }

    /** A boolean attribute, or the default when it is absent. */
    protected boolean getAttributeValue(XMLStreamReader reader, String namespace, String attribute, boolean defaultValue) {
        String value = reader.getAttributeValue(namespace, attribute);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    /** Writes this object as an "object" element with its scalar fields. */
    public void persist(XMLStreamWriter writer) throws XMLStreamException {
        writer.writeStartElement("object");
        writer.writeAttribute("name", name);
        persistNativeAttributes(writer);
        for (MetaProperty field : fields) {
            if (field instanceof MetaObjectBase) {
                ((MetaObjectBase) field).persist(writer);
            }
        }
        writer.writeEndElement();
    }

    /** Reads the name, then the fields, from the reader positioned on an "object" start tag. */
    protected void parse(XMLStreamReader reader) throws XMLStreamException {
        name = reader.getAttributeValue(null, "name");
        List<MetaProperty> parsed = new ArrayList<>();
        while (reader.nextTag() == XMLStreamReader.START_ELEMENT) {
            MetaObjectBase field = createNativeMetaField(this, reader.getAttributeValue(null, "type"));
            field.parseNativeAttributes(reader);
            reader.nextTag();
            parsed.add(field);
        }
        setFields(parsed);
    }

    /** Writes the attributes of a driver's object; the base has none. */
    protected void persistNativeAttributes(XMLStreamWriter writer) throws XMLStreamException {
    }
}
