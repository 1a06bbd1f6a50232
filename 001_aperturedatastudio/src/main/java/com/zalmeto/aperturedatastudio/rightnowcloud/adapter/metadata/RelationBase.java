package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * A relationship owned by the parent table, held by its parent field.
 */
public abstract class RelationBase extends MetadataBase {
    static String revision = "$Revision$";

    protected final MetaDataObject parentTable;
    private final MetaDataAttribute parentField;
    protected boolean required;
    private boolean created;

    protected RelationBase(MetaDataObject parent, MetaDataAttribute field) {
        this.parentTable = parent;
        this.parentField = field;
    }

    /**
     * Reads the attributes of the relationship element.
     */
    protected void parse(XMLStreamReader reader) throws XMLStreamException {
        name = reader.getAttributeValue(null, "name");
        required = readBooleanAttribute(reader, null, "required", false);
        created = readBooleanAttribute(reader, null, "canNavigate", false);
    }

    public MetaDataObject getParentTable() {
        return parentTable;
    }

    public MetaDataAttribute getParentField() {
        return parentField;
    }

    public String getParentToChildName() {
        return name;
    }

    public boolean isRequired() {
        return required;
    }

    /** @return True when the relationship can be navigated and so is mapped. */
    public boolean isCreated() {
        return created;
    }
}
