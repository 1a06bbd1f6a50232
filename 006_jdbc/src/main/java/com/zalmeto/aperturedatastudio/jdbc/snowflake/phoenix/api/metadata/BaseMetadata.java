package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata;

import javax.xml.stream.XMLStreamReader;

/**
 * Base of the named metadata elements read from and written to the XML configuration.
 */
public abstract class BaseMetadata {

    protected String name;

    public String getName() {
        return name;
    }

    /** The boolean attribute localName, or defaultValue when the element does not have it. */
    protected boolean getAttributeValue(XMLStreamReader reader, String namespace, String localName, boolean defaultValue) {
        String value = reader.getAttributeValue(namespace, localName);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    /** The int attribute localName, or defaultValue when the element does not have it. */
    protected int getAttributeValue(XMLStreamReader reader, String namespace, String localName, int defaultValue) {
        String value = reader.getAttributeValue(namespace, localName);
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }
}
