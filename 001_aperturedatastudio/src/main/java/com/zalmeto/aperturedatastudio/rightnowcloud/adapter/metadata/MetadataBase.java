package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Base of the named metadata objects read from and written to XML: the name
 * and the helpers that read the current element of a StAX reader.
 */
public abstract class MetadataBase {
    static String revision = "$Revision$";

    protected String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The name shown to users; the plain name unless a subclass maps it.
     */
    public String getEffectiveName() {
        return name;
    }

    /**
     * Tests that the reader is on a start element of the given local name.
     */
    protected static void expectElement(XMLStreamReader reader, String elementName) throws XMLStreamException {
        if(reader.getEventType() != XMLStreamReader.START_ELEMENT || !elementName.equals(reader.getLocalName()))
            throw new XMLStreamException("Expected element " + elementName + ", found "
                    + (reader.isStartElement() ? reader.getLocalName() : "event " + reader.getEventType()), reader.getLocation());
    }

    /**
     * Moves the reader to the next start element and tests its name.
     */
    protected static void expectStart(XMLStreamReader reader, String elementName) throws XMLStreamException {
        while(reader.getEventType() != XMLStreamReader.START_ELEMENT && reader.hasNext())
            reader.next();
        expectElement(reader, elementName);
    }

    /**
     * Tests the local name of the current element.
     * @return True when the name matches.
     */
    protected static boolean checkElementName(XMLStreamReader reader, String elementName) {
        return reader.isStartElement() && elementName.equals(reader.getLocalName());
    }

    protected static boolean readBooleanAttribute(XMLStreamReader reader, String namespace, String attribute, boolean defaultValue) {
        String value = reader.getAttributeValue(namespace, attribute);
        if(value == null)
            return defaultValue;
        return "true".equalsIgnoreCase(value.trim()) || "1".equals(value.trim());
    }

    protected static int readIntAttribute(XMLStreamReader reader, String namespace, String attribute, int defaultValue) throws XMLStreamException {
        String value = reader.getAttributeValue(namespace, attribute);
        if(value == null)
            return defaultValue;
        try {
            return Integer.parseInt(value.trim());
        }
        catch(NumberFormatException e) {
            throw new XMLStreamException("Attribute " + attribute + " is not a number: " + value, reader.getLocation());
        }
    }

    protected static long readLongAttribute(XMLStreamReader reader, String namespace, String attribute, long defaultValue) throws XMLStreamException {
        String value = reader.getAttributeValue(namespace, attribute);
        if(value == null)
            return defaultValue;
        try {
            return Long.parseLong(value.trim());
        }
        catch(NumberFormatException e) {
            throw new XMLStreamException("Attribute " + attribute + " is not a number: " + value, reader.getLocation());
        }
    }

    /**
     * Skips the rest of the current element, its children included.
     */
    protected static void skipElement(XMLStreamReader reader) throws XMLStreamException {
        int depth = 1;
        while(depth > 0) {
            int event = reader.next();
            if(event == XMLStreamReader.START_ELEMENT)
                depth++;
            else if(event == XMLStreamReader.END_ELEMENT)
                depth--;
        }
    }
}
