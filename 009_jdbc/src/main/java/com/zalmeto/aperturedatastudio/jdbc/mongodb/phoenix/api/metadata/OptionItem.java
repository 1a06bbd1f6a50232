package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * One value/label entry of an OptionSet; a missing label is the value.
 */
public class OptionItem extends AbstractColumn {

    private String value;
    private String label;
    private boolean defaultFlag;

    void parse(XMLStreamReader reader) throws XMLStreamException {
        value = reader.getAttributeValue(null, "value");
        label = reader.getAttributeValue(null, "label");
        if (label == null) {
            label = value;
        }
        defaultFlag = getAttributeValue(reader, null, "defaultValue", false);
        for (int event = reader.getEventType(); event != XMLStreamConstants.END_ELEMENT; event = reader.next()) {
            // skip to the end of the Option element
        }
    }

    void persist(XMLStreamWriter writer) throws XMLStreamException {
        writer.writeEmptyElement("Option");
        writer.writeAttribute("value", value);
        if (label != null && !value.equals(label)) {
            writer.writeAttribute("label", label);
        }
        if (defaultFlag) {
            writer.writeAttribute("defaultValue", "true");
        }
    }

    public String getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    public boolean isDefault() {
        return defaultFlag;
    }
}
