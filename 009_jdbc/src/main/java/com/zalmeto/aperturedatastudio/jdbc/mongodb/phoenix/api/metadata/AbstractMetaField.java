package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata;

import java.util.Map;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data.SchemaField;

/**
 * A field of a native object: a scalar (MetaField) or a complex one (MetaComplexField) with
 * members. Its parent is the object or the complex field that holds it; the parent adds it
 * (addChild/addMember/setFields). Flag bits of _flags: 0x1 complex, 0x10 nullable, 0x20 upgrade,
 * 0x40 new; MetaField and its subclasses use the higher bits.
 */
public abstract class AbstractMetaField extends AbstractColumn implements SchemaField {

    /** The object at the top of the tree. */
    public final MetaObject ownerObject;
    /** The object or complex field holding this field. */
    protected MetaItem parent;
    /** The complex field this one is a member of, or null for a top-level field. */
    public MetaComplexField parentField;
    /** The position in the primary key of the object's table; -1 when not a key field. */
    protected int primaryKeyOrdinal = -1;
    /** The path from the owner to this field, with the type of each step. */
    public MetaPath path;
    protected String label;
    protected int _flags = 0x40;

    protected AbstractMetaField(MetaItem parent) {
        this.parent = parent;
        this.ownerObject = parent == null ? null : parent.getObject();
        this.parentField = parent instanceof MetaComplexField ? (MetaComplexField) parent : null;
        if (this instanceof MetaComplexField) {
            _flags |= 1;
        }
    }

    /** A copy of source for another owner object; the copy has no path until copyOfImpl sets one. */
    protected AbstractMetaField(MetaObject newOwner, AbstractMetaField source) {
        this.ownerObject = newOwner;
        this.parent = newOwner;
        this.name = source.name;
        this.label = source.label;
        this._flags = source._flags;
        this.primaryKeyOrdinal = source.primaryKeyOrdinal;
    }

    /** A copy of this field (its members too when needAll) at newFieldPath, recorded in translations. */
    protected abstract AbstractMetaField copyOf(Map<AbstractColumn, String> translations, boolean needAll, MetaPath newFieldPath);

    /** Finishes a copy: its path (this field's path when newFieldPath is null) and its entry in translations. */
    protected AbstractMetaField copyOfImpl(AbstractMetaField copy, Map<AbstractColumn, String> translations, boolean needAll,
            MetaPath newFieldPath) {
        copy.path = newFieldPath == null ? path : newFieldPath;
        copy.name = name;
        translations.put(copy, copy.name);
        return copy;
    }

    public MetaObject getOwner() {
        return ownerObject;
    }

    /** The object or complex field holding this field. */
    public MetaItem getContainer() {
        return parent;
    }

    /** The complex field this one is a member of, or null for a top-level field. */
    public MetaComplexField getParentField() {
        return parentField;
    }

    public int getPrimaryKeyOrdinal() {
        return primaryKeyOrdinal;
    }

    public void setPrimaryKeyOrdinal(int ordinal) {
        this.primaryKeyOrdinal = ordinal;
    }

    public void setName(String name) {
        this.name = name;
    }

    public MetaPath getMetaPath() {
        return path;
    }

    public boolean isComplex() {
        return (_flags & 1) != 0;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /** The names of the enclosing complex fields and this field's, joined by dots. */
    public String getQualifiedName() {
        MetaComplexField p = getParentField();
        return p == null ? name : p.getQualifiedName() + '.' + name;
    }

    public boolean isNew() {
        return (_flags & 0x40) != 0;
    }

    public void setNew(boolean b) {
        _flags = (_flags & ~0x40) | (b ? 0x40 : 0);
    }

    /** Marks the member of a VARIANT that a field of an older map became (MetaDatabase.diffComplex). */
    public boolean isUpgrade() {
        return (_flags & 0x20) != 0;
    }

    public void setUpgrade(boolean b) {
        _flags = (_flags & ~0x20) | (b ? 0x20 : 0);
    }

    public boolean isNullable() {
        return (_flags & 0x10) != 0;
    }

    public void setNullable(boolean b) {
        _flags = (_flags & ~0x10) | (b ? 0x10 : 0);
    }

    @Override
    public String toString() {
        return name;
    }
}
