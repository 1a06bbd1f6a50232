package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap;

import static javax.xml.stream.XMLStreamConstants.END_ELEMENT;
import static javax.xml.stream.XMLStreamConstants.START_ELEMENT;

import java.util.ArrayList;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * A GenericObject: its ID, its GenericFields and its ObjectType (namespace and type name).
 */
public class GenericObject extends IdentifiedObject {

    protected ArrayList<GenericField> fields = new ArrayList<GenericField>();
    protected QualifiedType type;

    public ArrayList<GenericField> getFields() {
        return fields;
    }

    public QualifiedType getType() {
        return type;
    }

    public void setType(QualifiedType value) {
        type = value;
    }

    /** Reads the children up to the end tag of the object; unknown children are skipped. */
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
            } else if (local.equals("LookupName")) {
                lookupName = readString(reader, context);
            } else if (local.equals("GenericFields")) {
                GenericField field = new GenericField();
                field.parseElement(reader, context);
                fields.add(field);
            } else if (local.equals("ObjectType")) {
                type = new QualifiedType();
                type.parseElement(reader, context);
            } else {
                skipElement(reader);
            }
        }
    }
}
