package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap;

import static javax.xml.stream.XMLStreamConstants.END_ELEMENT;
import static javax.xml.stream.XMLStreamConstants.START_ELEMENT;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * The Paging element of a result: how many objects the page returned.
 */
public class Paging extends SoapElement {

    protected Integer returnedCount;

    public Integer getReturnedCount() {
        return returnedCount;
    }

    @Override
    void parseElement(XMLStreamReader reader, RequestContext context) throws XMLStreamException {
        for (int event = reader.next(); event != END_ELEMENT; event = reader.next()) {
            if (event != START_ELEMENT)
                continue;
            if (reader.getLocalName().equals("ReturnedCount"))
                returnedCount = readInteger(reader, context);
            else
                skipElement(reader);
        }
    }
}
