package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap;

import static javax.xml.stream.XMLStreamConstants.END_ELEMENT;
import static javax.xml.stream.XMLStreamConstants.START_ELEMENT;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * A NamedID value: an ID element whose id attribute holds the number, and a Name.
 */
public class NamedId extends SoapElement {

    protected Long id;
    protected String name;

    public Long getId() {
        return id;
    }

    public void setId(Long value) {
        id = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        name = value;
    }

    /**
     * Reads the ID and Name children, skipping any other, and stops on the end tag of the
     * element that holds them.
     */
    @Override
    void parseElement(XMLStreamReader reader, RequestContext context) throws XMLStreamException {
        for (int event = reader.next(); event != END_ELEMENT; event = reader.next()) {
            if (event != START_ELEMENT)
                continue;
            String local = reader.getLocalName();
            if (local.equals("ID")) {
                String value = reader.getAttributeValue(null, "id");
                id = value == null ? null : Long.valueOf(value);
                skipElement(reader);
            } else if (local.equals("Name")) {
                name = readString(reader, context);
            } else {
                skipElement(reader);
            }
        }
    }
}
