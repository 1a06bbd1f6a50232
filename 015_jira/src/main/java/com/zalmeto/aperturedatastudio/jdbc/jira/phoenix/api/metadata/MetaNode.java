package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/** A complex field as the metadata persists it: subclasses add their own XML attributes. */
public abstract class MetaNode extends CollectionNode
{
    protected MetaNode(MetaParent parent, ColumnType type, int occurrence)
    {
        super(parent, type, occurrence);
    }

    protected MetaNode(MetaNode other)
    {
        super(other);
    }

    /** Reads the subclass's attributes of the field's element. */
    protected abstract void parseNativeAttributes(XMLStreamReader reader) throws XMLStreamException;

    /** Writes the subclass's attributes of the field's element. */
    protected abstract void persistNativeAttributes(XMLStreamWriter writer) throws XMLStreamException;

    /** An integer attribute; def when it is absent or empty. */
    protected static int getAttributeValue(XMLStreamReader reader, String namespace, String name, int def)
    {
        String v = reader.getAttributeValue(namespace, name);
        return v == null || v.isEmpty() ? def : Integer.parseInt(v);
    }
}
