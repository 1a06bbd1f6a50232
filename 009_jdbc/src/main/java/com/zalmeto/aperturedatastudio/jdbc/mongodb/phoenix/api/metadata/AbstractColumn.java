package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * An element of the schema map that is known by its name and read from its XML attributes.
 */
public abstract class AbstractColumn {

    protected String name;

    public String getName() {
        return name;
    }

    /** Fails unless the reader is on the start of an element with this local name. */
    protected static void requireElement(XMLStreamReader reader, String localName) throws XMLStreamException {
        if (!reader.isStartElement() || !localName.equals(reader.getLocalName())) {
            throw new XMLStreamException("Expected element " + localName + ", found "
                    + (reader.isStartElement() ? reader.getLocalName() : "event " + reader.getEventType()), reader.getLocation());
        }
    }

    /** The attribute as an int; the default when it is absent or empty. */
    protected static int getAttributeValue(XMLStreamReader reader, String namespace, String localName, int defaultValue) {
        String value = reader.getAttributeValue(namespace, localName);
        return value == null || value.isEmpty() ? defaultValue : Integer.parseInt(value.trim());
    }

    /** The attribute as a boolean ("true" ignoring case); the default when it is absent or empty. */
    protected static boolean getAttributeValue(XMLStreamReader reader, String namespace, String localName,
            boolean defaultValue) {
        String value = reader.getAttributeValue(namespace, localName);
        return value == null || value.isEmpty() ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    /** Writes the attribute unless the value is null. */
    protected static void writeAttribute(XMLStreamWriter writer, String localName, String value) throws XMLStreamException {
        if (value != null) {
            writer.writeAttribute(localName, value);
        }
    }

    /** Writes the attribute unless the value is the default. */
    protected static void writeAttribute(XMLStreamWriter writer, String localName, boolean value, boolean defaultValue)
            throws XMLStreamException {
        if (value != defaultValue) {
            writer.writeAttribute(localName, Boolean.toString(value));
        }
    }

    /** Writes the attribute unless the value is the default. */
    protected static void writeAttribute(XMLStreamWriter writer, String localName, int value, int defaultValue)
            throws XMLStreamException {
        if (value != defaultValue) {
            writer.writeAttribute(localName, Integer.toString(value));
        }
    }

    protected static boolean areObjectsEquivalent(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /** True for the name of an anonymous element (a list member copied without a name). */
    public static boolean isArtificialName(String name) {
        return name == null || name.isEmpty();
    }
}
