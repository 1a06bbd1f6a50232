package com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata;

import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.MetadataHolder;

/**
 * The one-to-many side of a relationship, held by the parent object. The parent type name is the
 * name of the child object; the parent fields are the parent's key fields, and the parent field
 * names the child's columns that refer to them.
 */
public class ChildRelationship {
    private final MetadataHolder owner;
    private final MetaProperty[] parentFields;
    private final Object[] parentFieldNames;
    private String name;
    private Object parentTypeName;
    private boolean expandable = true;

    public ChildRelationship(MetadataHolder owner, int size) {
        this.owner = owner;
        this.parentFields = new MetaProperty[size];
        this.parentFieldNames = new Object[size];
    }

    public MetadataHolder getOwner() {
        return owner;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setParentTypeName(Object parentTypeName) {
        this.parentTypeName = parentTypeName;
    }

    public void setParentField(int index, MetaProperty field) {
        parentFields[index] = field;
    }

    public MetaProperty getParentField(int index) {
        return parentFields[index];
    }

    public void setParentFieldName(int index, Object fieldName) {
        parentFieldNames[index] = fieldName;
    }

    public int getSize() {
        return parentFields.length;
    }

    public void setExpandable(boolean expandable) {
        this.expandable = expandable;
    }

    /** The child object, looked up by name in the parent's package. */
    public MetadataHolder getChildObject() {
        return owner.getOwner().getMetaObject(String.valueOf(parentTypeName));
    }

    /** What the child object resolves from: its name. */
    public Object getObject() {
        return parentTypeName;
    }

    /** A side can be navigated when it is named after a navigation property. */
    public boolean isNavigable() {
        return name != null;
    }
}
