package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * A relation from an object or complex field (the parent) through one or more key fields of the
 * parent.
 */
public abstract class MetaRelation extends AbstractColumn {

    /** The object or complex field the relation starts from. */
    protected MetaItem parentRef;
    /** The parent's key fields, fixed in number at construction. */
    protected final MetaField[] keyFields;
    /** True unless the XML says canNavigate="false"; a required relation needs all its key columns. */
    protected boolean required = true;

    protected MetaRelation(MetaItem parent, int keyCount) {
        this.parentRef = parent;
        this.keyFields = new MetaField[keyCount];
    }

    protected void parse(XMLStreamReader reader) throws XMLStreamException {
        name = reader.getAttributeValue(null, "name");
        required = getAttributeValue(reader, null, "canNavigate", true);
    }

    /** Writes the attributes of the element the caller has just opened. */
    void persist(XMLStreamWriter writer) throws XMLStreamException {
        writer.writeAttribute("name", name);
        if (!required) {
            writer.writeAttribute("canNavigate", "false");
        }
        // One key part is the default and is not written.
        if (keyFields.length > 1) {
            writer.writeAttribute("keyParts", Integer.toString(keyFields.length));
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The object the relation starts from. */
    public MetaObject getReferencedObject() {
        return parentRef.getObject();
    }

    public MetaItem getParentRef() {
        return parentRef;
    }

    public int getKeyCount() {
        return keyFields.length;
    }

    public MetaField getParentKeyColumn(int i) {
        return keyFields[i];
    }

    public void setParentKeyColumn(int i, AbstractMetaField field) {
        keyFields[i] = (MetaField) field;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }
}
