package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap;

import static javax.xml.stream.XMLStreamConstants.END_ELEMENT;
import static javax.xml.stream.XMLStreamConstants.START_ELEMENT;

import java.util.ArrayList;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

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

    /**
     * Writes the object as an RNObjects element of a Create, Update or Destroy request: its ID when
     * it has one, its ObjectType and its GenericFields.
     */
    @Override
    public void writeElement(XMLStreamWriter writer, RequestContext context) throws XMLStreamException, SchemaException {
        String generic = "urn:generic.ws.rightnow.com/v1_4";
        writer.writeStartElement("urn:messages.ws.rightnow.com/v1_4", "RNObjects");
        writer.writeNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
        writer.writeAttribute("xsi", "http://www.w3.org/2001/XMLSchema-instance", "type", "ns2:GenericObject");
        if (id != null) {
            writer.writeStartElement("ns3", "ID", "urn:base.ws.rightnow.com/v1_4");
            writer.writeAttribute("id", id.toString());
            writer.writeEndElement();
        }
        writer.writeStartElement("ns2", "ObjectType", generic);
        if (type.getNamespace() != null) {
            writer.writeStartElement("ns2", "Namespace", generic);
            writer.writeCharacters(type.getNamespace());
            writer.writeEndElement();
        }
        writer.writeStartElement("ns2", "TypeName", generic);
        writer.writeCharacters(type.getTypeName());
        writer.writeEndElement();
        writer.writeEndElement();
        for (GenericField field : fields)
            field.write(writer, context);
        writer.writeEndElement();
    }
}
