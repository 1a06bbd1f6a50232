package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Base of the named metadata elements read from and written to the XML configuration.
 */
public abstract class BaseMetadata {

    protected String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Fails unless the reader is on the start of an element with this local name. */
    protected static void requireElement(XMLStreamReader reader, String localName) throws XMLStreamException {
        if (!reader.isStartElement() || !localName.equals(reader.getLocalName())) {
            throw new XMLStreamException("Expected element " + localName + ", found "
                    + (reader.isStartElement() ? reader.getLocalName() : "event " + reader.getEventType()), reader.getLocation());
        }
    }

    /** The boolean attribute localName, or defaultValue when the element does not have it. */
    protected static boolean getAttributeValue(XMLStreamReader reader, String namespace, String localName, boolean defaultValue) {
        String value = reader.getAttributeValue(namespace, localName);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    /** The int attribute localName, or defaultValue when the element does not have it. */
    protected static int getAttributeValue(XMLStreamReader reader, String namespace, String localName, int defaultValue) {
        String value = reader.getAttributeValue(namespace, localName);
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }

    /** Takes over the state of another element of the same kind; subclasses add their fields. */
    protected void initialize(BaseMetadata source) {
        this.name = source.name;
    }

    /** Prefix of the names the mapper makes up for elements the source leaves unnamed (array items, anonymous objects). */
    public static final String ARTIFICIAL_PREFIX = "$";

    /** True for a name the mapper made up rather than one the source gave. */
    public static boolean isArtificialName(String name) {
        return name != null && name.startsWith(ARTIFICIAL_PREFIX);
    }

    /**
     * Puts the node into a name map of this element under its name. Returns true when the map
     * already held a node under that name (the caller then replaces the old node in its list).
     */
    protected <N extends BaseMetadata> boolean updateNameMap(N node, java.util.Map<String, N> byName) {
        return byName.put(node.getName(), node) != null;
    }

    /**
     * Records a node under another name in this element's name map: null when the node became
     * anonymous. Elements without a name map ignore it.
     */
    protected void updateNameMap(BaseMetadata node, String name) {
    }
}
