package com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata;

import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.MetadataHolder;

/**
 * The many-to-one side of a relationship, held by the child object. The child type name is the
 * name of the parent object; the child fields are the child's referring columns, and the child
 * field names the parent's key columns.
 */
public class ParentRelationship {
    private final MetadataHolder owner;
    private final MetaProperty[] childFields;
    private final Object[] childFieldNames;
    private String name;
    private Object childTypeName;

    public ParentRelationship(MetadataHolder owner, int size) {
        this.owner = owner;
        this.childFields = new MetaProperty[size];
        this.childFieldNames = new Object[size];
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setChildTypeName(Object childTypeName) {
        this.childTypeName = childTypeName;
    }

    public void setChildField(int index, MetaProperty field) {
        childFields[index] = field;
    }

    public void setChildFieldName(int index, Object fieldName) {
        childFieldNames[index] = fieldName;
    }

    public Object getChildFieldName(int index) {
        return childFieldNames[index];
    }

    public int getSize() {
        return childFields.length;
    }

    /** The parent object, looked up by name in the child's package. */
    public MetadataHolder getRelatedObject() {
        return owner.getOwner().getMetaObject(String.valueOf(childTypeName));
    }

    /** What the parent object resolves from: its name. */
    public Object getObject() {
        return childTypeName;
    }

    public boolean isNavigable() {
        return name != null;
    }
}
