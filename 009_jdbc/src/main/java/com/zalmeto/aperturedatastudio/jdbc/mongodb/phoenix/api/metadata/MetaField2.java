package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata;

/**
 * A field of a native object: a scalar (MetaField) or a complex one (MetaComplexField) with
 * members. A top-level field is registered with its owner, a member with its parent field.
 */
public abstract class MetaField2 {

    protected final MetaObject owner;
    protected final MetaComplexField parentField;
    protected final String name;
    protected final MetaPath metaPath;

    protected MetaField2(MetaObject owner, MetaComplexField parentField, String name, MetaPath metaPath) {
        this.owner = owner;
        this.parentField = parentField;
        this.name = name;
        this.metaPath = metaPath;
        if (parentField != null) {
            parentField.addMember(this);
        } else if (owner != null) {
            owner.addField(this);
        }
    }

    public MetaObject getOwner() {
        return owner;
    }

    /** The complex field this one is a member of, or null for a top-level field. */
    public MetaField2 getParentField() {
        return parentField;
    }

    public String getName() {
        return name;
    }

    /** The path from the owner to this field, with the type of each step. */
    public MetaPath getMetaPath() {
        return metaPath;
    }

    public boolean isComplex() {
        return false;
    }

    @Override
    public String toString() {
        return name;
    }
}
