package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data.RecordSchema;

/**
 * An object (table-like entity) of the native schema: its top-level fields in order and by name,
 * and what the source allows on it. Subclasses make the fields of their source.
 */
public abstract class MetaObject extends AbstractColumn implements MetaItem, RecordSchema {

    private final List<MetaField2> fields = new ArrayList<>();
    private final Map<String, MetaField2> fieldsByName = new LinkedHashMap<>();
    /** The name of the table the map builds for the object itself. */
    public String primaryTableName;
    private boolean canQuery = true;
    private boolean canInsert = true;
    private boolean canUpdate = true;
    private boolean canDelete = true;
    private boolean isNew = true;
    /** The kind of table the object is shown as (TABLE, VIEW ...); null until the source says. */
    private TableType tableType;

    /** A new scalar field of the native type under parent (this object or one of its complex fields). */
    public abstract MetaField createNativeMetaField(MetaItem parent, String nativeTypeName);

    /** A new complex field of the kind under parent. */
    public abstract MetaComplexField createNativeMetaComplexField(MetaItem parent, ComplexKind kind, int normalizationThreshold);

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public MetaObject getObject() {
        return this;
    }

    /** The top-level field of that name, or null. */
    public MetaField2 getField(String name) {
        return fieldsByName.get(name);
    }

    /** The top-level fields, in order. */
    public List<MetaField2> getFields() {
        return fields;
    }

    /** The top-level field at the position. */
    public MetaField2 getField(int index) {
        return fields.get(index);
    }

    public int getFieldCount() {
        return fields.size();
    }

    @Override
    public List<MetaField2> children() {
        return fields;
    }

    @Override
    public MetaField2 child(int index) {
        return fields.get(index);
    }

    @Override
    public void addChild(MetaField2 field) {
        fields.add(field);
        fieldsByName.put(field.getName(), field);
    }

    void addField(MetaField2 field) {
        addChild(field);
    }

    /** Replaces the top-level fields. */
    public void setFields(List<? extends MetaField2> list) {
        fields.clear();
        fieldsByName.clear();
        for (MetaField2 f : list) {
            addChild(f);
        }
    }

    public boolean canQuery() { return canQuery; }
    public void canQuery(boolean b) { canQuery = b; }
    public boolean canInsert() { return canInsert; }
    public void canInsert(boolean b) { canInsert = b; }
    public boolean canUpdate() { return canUpdate; }
    public void canUpdate(boolean b) { canUpdate = b; }
    public boolean canDelete() { return canDelete; }
    public void canDelete(boolean b) { canDelete = b; }

    /** Whether an update must send the whole row; false unless the source says so. */
    public boolean mustReplaceEntireRowForUpdate() {
        return false;
    }

    public TableType getTableType() {
        return tableType;
    }

    public void setTableType(TableType tableType) {
        this.tableType = tableType;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    @Override
    public String toString() {
        return name;
    }
}
