package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.DriverApiBase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data.RecordSchema;

/**
 * An object (table-like entity) of the native schema: its top-level fields in order and by name,
 * and what the source allows on it. Subclasses make the fields of their source.
 */
public abstract class MetaObject extends AbstractColumn implements MetaItem, RecordSchema {

    private final List<AbstractMetaField> fields = new ArrayList<>();
    private final Map<String, AbstractMetaField> fieldsByName = new LinkedHashMap<>();
    /** The name of the table the map builds for the object itself. */
    public String primaryTableName;
    private boolean canQuery = true;
    private boolean canInsert = true;
    private boolean canUpdate = true;
    private boolean canDelete = true;
    private boolean isNew = true;
    /** The kind of table the object is shown as (TABLE, VIEW ...); null until the source says. */
    private TableType tableType;
    /** The package the object belongs to. */
    protected MetaObjectStore metaPackage;
    /** The relations to the child tables made from this object. */
    private final List<ChildRelation> childRelations = new ArrayList<>();

    protected MetaObject(MetaObjectStore metaPackage) {
        this.metaPackage = metaPackage;
    }

    public MetaObjectStore getOwner() {
        return metaPackage;
    }

    public AbstractNativeMetaData getMetaData() {
        return metaPackage.getMetaData();
    }

    /** A new relation of this object to a child table keyed on keyParts columns. */
    public ChildRelation createNativeMetaChildRelationship(int keyParts) {
        return new ChildRelation(this, keyParts);
    }

    /** The groups of fields a query must filter on; none unless the source says so. */
    public List<List<AbstractMetaField>> collectRequiredFilterFields(DriverApiBase factory, boolean filterOnlyRequired) {
        return Collections.emptyList();
    }

    /** Reads the "Object" element that persist wrote, through its end tag. */
    protected void parse(XMLStreamReader reader) throws XMLStreamException {
        isNew = false;
        name = reader.getAttributeValue(null, "name");
        primaryTableName = reader.getAttributeValue(null, "PrimaryTableName");
        canQuery(getAttributeValue(reader, null, "canQuery", true));
        canInsert(getAttributeValue(reader, null, "canInsert", true));
        canUpdate(getAttributeValue(reader, null, "canUpdate", true));
        canDelete(getAttributeValue(reader, null, "canDelete", true));
        tableType = TableType.parse(reader.getAttributeValue(null, "tableType"));
        for (int event = reader.next(); event != XMLStreamConstants.END_ELEMENT; event = reader.next()) {
            if (event == XMLStreamConstants.START_ELEMENT) {
                if ("Fields".equals(reader.getLocalName())) {
                    parseFields(reader, this);
                } else {
                    requireElement(reader, "Children");
                    for (int e = reader.next(); e != XMLStreamConstants.END_ELEMENT; e = reader.next()) {
                        if (e == XMLStreamConstants.START_ELEMENT) {
                            requireElement(reader, "Child");
                            ChildRelation child = createNativeMetaChildRelationship(getAttributeValue(reader, null, "keyParts", 1));
                            child.parse(reader);
                            childRelations.add(child);
                        }
                    }
                }
            }
        }
    }

    /** Reads the "Field" elements up to the end tag of the list; a native type "*KIND" is a complex field. */
    private void parseFields(XMLStreamReader reader, MetaItem parent) throws XMLStreamException {
        List<AbstractMetaField> read = new ArrayList<>();
        for (int event = reader.next(); event != XMLStreamConstants.END_ELEMENT; event = reader.next()) {
            if (event == XMLStreamConstants.START_ELEMENT) {
                requireElement(reader, "Field");
                String nativeType = reader.getAttributeValue(null, "nativeType");
                if (nativeType.startsWith("*")) {
                    MetaComplexField field = createNativeMetaComplexField(parent,
                            ComplexKind.valueOf(nativeType.substring(1)), getAttributeValue(reader, null, "arraySize", 0));
                    field.name = reader.getAttributeValue(null, "name");
                    String metaPath = reader.getAttributeValue(null, "metaPath");
                    field.path = metaPath == null ? null : MetaPath.parse(metaPath);
                    // the members are in the nested "Members" element persistFields writes
                    for (int e = reader.next(); e != XMLStreamConstants.END_ELEMENT; e = reader.next()) {
                        if (e == XMLStreamConstants.START_ELEMENT) {
                            requireElement(reader, "Members");
                            parseFields(reader, field);
                        }
                    }
                    read.add(field);
                } else {
                    MetaField field = createNativeMetaField(parent, nativeType);
                    field.parse(reader, createNativeMetaField(parent, nativeType));
                    read.add(field);
                }
            }
        }
        for (AbstractMetaField f : read) {
            parent.addChild(f);
        }
    }

    /** Writes the object as an "Object" element with its fields and child relations. */
    protected void persist(XMLStreamWriter writer) throws XMLStreamException {
        writer.writeStartElement("Object");
        writer.writeAttribute("name", name);
        writeAttribute(writer, "PrimaryTableName", primaryTableName);
        writeAttribute(writer, "canQuery", canQuery, true);
        writeAttribute(writer, "canInsert", canInsert, true);
        writeAttribute(writer, "canUpdate", canUpdate, true);
        writeAttribute(writer, "canDelete", canDelete, true);
        if (tableType != null && !tableType.isDefault()) {
            writer.writeAttribute("tableType", tableType.toString());
        }
        persistNativeAttributes(writer);
        persistFields(writer, "Fields", fields);
        if (!childRelations.isEmpty()) {
            writer.writeStartElement("Children");
            for (ChildRelation child : childRelations) {
                child.persist(writer);
            }
            writer.writeEndElement();
        }
        writer.writeEndElement();
    }

    private void persistFields(XMLStreamWriter writer, String element, List<AbstractMetaField> list) throws XMLStreamException {
        writer.writeStartElement(element);
        for (AbstractMetaField f : list) {
            if (f instanceof MetaComplexField) {
                MetaComplexField complex = (MetaComplexField) f;
                writer.writeStartElement("Field");
                writer.writeAttribute("name", complex.name);
                writer.writeAttribute("nativeType", "*" + complex.kind.name());
                writeAttribute(writer, "arraySize", complex.getNormalizationThreshold(), 0);
                writeAttribute(writer, "metaPath", complex.path == null ? null : complex.path.toUnquotedString());
                persistFields(writer, "Members", complex.getMembers());
                writer.writeEndElement();
            } else {
                MetaField field = (MetaField) f;
                field.persist(writer, createNativeMetaField(field.parent, field.getNativeTypeName()));
            }
        }
        writer.writeEndElement();
    }

    /** Subclasses write the attributes of their source here. */
    protected void persistNativeAttributes(XMLStreamWriter writer) throws XMLStreamException {
    }

    /**
     * Gives every field without a path (one made from a server definition) its path, then resolves
     * the child relations once the metadata is read; one that does not resolve is dropped.
     */
    public void postInitialize(RestSession session) {
        for (AbstractMetaField field : fields) {
            assignPath(field, null, 0);
        }
        childRelations.removeIf(child -> !child.resolve(session));
    }

    /**
     * A top-level field's path is its name with the any-scalar step (a complex field: its kind); a
     * child of a UDT is addressed by name, of a VARIANT or SET by -1, of the others by position.
     */
    private static void assignPath(AbstractMetaField field, MetaComplexField parent, int index) {
        int type = field instanceof MetaComplexField ? ((MetaComplexField) field).kind.getOrdinal()
                : com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.DataType.ANY_SCALAR;
        if (field.path == null) {
            if (parent == null) {
                field.path = new MetaPath(field.getName(), type);
            } else if (parent.kind == ComplexKind.UDT) {
                field.path = new MetaPath(parent.path, field.getName(), type);
            } else if (parent.kind == ComplexKind.VARIANT || parent.kind == ComplexKind.SET) {
                field.path = new MetaPath(parent.path, -1, type);
            } else {
                field.path = new MetaPath(parent.path, index, type);
            }
        }
        if (field instanceof MetaComplexField) {
            int i = 0;
            for (AbstractMetaField child : ((MetaComplexField) field).children()) {
                assignPath(child, (MetaComplexField) field, i++);
            }
        }
    }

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
    public AbstractMetaField getField(String name) {
        return fieldsByName.get(name);
    }

    /** The top-level fields, in order. */
    public List<AbstractMetaField> getFields() {
        return fields;
    }

    /** The top-level field at the position. */
    public AbstractMetaField getField(int index) {
        return fields.get(index);
    }

    public int getFieldCount() {
        return fields.size();
    }

    @Override
    public List<AbstractMetaField> children() {
        return fields;
    }

    @Override
    public AbstractMetaField child(int index) {
        return fields.get(index);
    }

    @Override
    public void addChild(AbstractMetaField field) {
        fields.add(field);
        fieldsByName.put(field.getName(), field);
    }

    void addField(AbstractMetaField field) {
        addChild(field);
    }

    /** Replaces the top-level fields. */
    public void setFields(List<? extends AbstractMetaField> list) {
        fields.clear();
        fieldsByName.clear();
        for (AbstractMetaField f : list) {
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
