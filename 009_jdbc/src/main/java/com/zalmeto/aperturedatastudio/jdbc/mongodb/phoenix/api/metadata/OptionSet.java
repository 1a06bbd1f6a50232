package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata;

import java.util.ArrayList;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * A named, ordered list of options (value, label, default flag) of the native metadata, read from
 * and written to an "OptionSet" element.
 */
public class OptionSet extends AbstractColumn {

    private final ArrayList<OptionItem> options = new ArrayList<>();

    /** Reads the set from its start element through its end element; options are appended. */
    void parse(XMLStreamReader reader) throws XMLStreamException {
        name = reader.getAttributeValue(null, "name");
        for (int event = reader.next(); event != XMLStreamConstants.END_ELEMENT; event = reader.next()) {
            if (event == XMLStreamConstants.START_ELEMENT) {
                reader.require(XMLStreamConstants.START_ELEMENT, null, "Option");
                OptionItem option = new OptionItem();
                option.parse(reader);
                options.add(option);
            }
        }
    }

    void persist(XMLStreamWriter writer) throws XMLStreamException {
        writer.writeStartElement("OptionSet");
        writer.writeAttribute("name", name);
        for (OptionItem option : options) {
            option.persist(writer);
        }
        writer.writeEndElement();
    }

    public int getOptionCount() {
        return options.size();
    }

    /** The option at the position; null out of range. */
    public OptionItem getOption(int index) {
        return index >= 0 && index < options.size() ? options.get(index) : null;
    }
}
