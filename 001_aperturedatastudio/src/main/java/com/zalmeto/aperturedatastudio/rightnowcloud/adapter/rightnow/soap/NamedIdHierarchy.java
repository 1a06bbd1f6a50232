package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap;

import static javax.xml.stream.XMLStreamConstants.END_ELEMENT;
import static javax.xml.stream.XMLStreamConstants.START_ELEMENT;

import java.util.ArrayList;
import java.util.List;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * A NamedIDHierarchy value: an ID, a Name and the named IDs of its Parents, outermost first.
 */
public class NamedIdHierarchy extends NamedId {

    protected final List<NamedId> parents = new ArrayList<NamedId>();

    public List<NamedId> getParents() {
        return parents;
    }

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
            } else if (local.equals("Parents")) {
                NamedId parent = new NamedId();
                parent.parseElement(reader, context);
                parents.add(parent);
            } else {
                skipElement(reader);
            }
        }
    }
}
