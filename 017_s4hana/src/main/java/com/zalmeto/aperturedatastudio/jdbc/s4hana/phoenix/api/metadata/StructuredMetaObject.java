package com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.metadata;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/** A meta object holding fields, contained in a schema or in another structured object. */
public abstract class StructuredMetaObject implements MetaContainer {
    static final String NAME_ATTR = "name";
    static final String TYPE_NAME_ATTR = "typeName";

    protected final MetaContainer parent;
    protected final MetaObjectKind kind;
    protected final int flags;
    /** The schema that owns this object, through any enclosing objects. */
    protected final MetaContainer ownerSchema;
    /** The structured object this one is nested in, or null directly under a schema. */
    protected final StructuredMetaObject enclosingObject;
    protected String name;
    protected String typeName;
    protected StructureMode structureMode;
    protected int structureFlags;
    protected List<Object> fields = new ArrayList<>();

    protected StructuredMetaObject(MetaContainer parent, MetaObjectKind kind, int flags) {
        this.parent = parent;
        this.kind = kind;
        this.flags = flags;
        enclosingObject = parent instanceof StructuredMetaObject ? (StructuredMetaObject) parent : null;
        ownerSchema = enclosingObject != null ? enclosingObject.ownerSchema : parent;
    }

    public String getName() {
        return name;
    }

    public String getTypeName() {
        return typeName;
    }

    /** The container holding this object directly. */
    public MetaContainer getContainer() {
        return parent;
    }

    public MetaContainer getParent() {
        return parent;
    }

    public void setStructureMode(StructureMode mode, int flags) {
        this.structureMode = mode;
        this.structureFlags = flags;
    }

    public StructureMode getStructureMode() {
        return structureMode;
    }

    @SuppressWarnings("unchecked")
    public void setFields(List fields) {
        this.fields = new ArrayList<>(fields);
    }

    public List<Object> getFields() {
        return fields;
    }

    protected void parseNativeAttributes(XMLStreamReader in) throws XMLStreamException {
        name = in.getAttributeValue(null, NAME_ATTR);
        typeName = in.getAttributeValue(null, TYPE_NAME_ATTR);
    }

    protected void persistNativeAttributes(XMLStreamWriter out) throws XMLStreamException {
        out.writeAttribute(NAME_ATTR, name);
        if (typeName != null) {
            out.writeAttribute(TYPE_NAME_ATTR, typeName);
        }
    }
}
