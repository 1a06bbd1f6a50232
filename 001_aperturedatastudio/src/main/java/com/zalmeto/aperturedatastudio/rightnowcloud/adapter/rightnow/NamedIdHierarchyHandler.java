/*
 * Serializes a NamedIdHierarchy value into SOAP XML through a StAX writer, emitting a
 * NamedIDHierarchyValue element with optional ID and Name children and one Parents child built
 * from the hierarchy's single parent. Reading is not modelled: readSoapValue skips the incoming
 * element and returns a fixed marker string, while the CSV-side methods return null and 0. The
 * codec holds no per-call state and is reached only through its INSTANCE field.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.metadata.RightNowFieldMetadata;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.DataType;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.NamedId;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.NamedIdHierarchy;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.RequestContext;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.SoapElement;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

import java.util.List;

public class NamedIdHierarchyHandler extends AbstractSoapValueCodec
{
    static String revision = "$Revision$";
    
    /**
     * Shared instance; because the constructor below is private, callers can reach this codec only
     * through this field.
     */
    public static final AbstractSoapValueCodec INSTANCE = new NamedIdHierarchyHandler();
    
    private NamedIdHierarchyHandler()
    {
    }
    
    @Override
    final Object readValue(XMLStreamReader reader, char[] cbuf, RightNowFieldMetadata field) throws XMLStreamException
    {
        return null;
    }

    @Override
    public int parseRecords(RightNowSession session, RightNowFieldMetadata field, char[] cbuf, int offset, int max, List<Object> values, int index)
    {
        return 0;
    }
    
    @Override
    public Object readSoapValue(XMLStreamReader reader, RequestContext context) throws XMLStreamException
    {
        // Only a placeholder value is returned; the element itself is skipped
        String result = "<NAMED_ID_HIERARCHY>";
        SoapElement.skipElement(reader);
        return result;
    }
    
    @Override
    public void writeSoapValue(Object value, XMLStreamWriter writer, RequestContext context, DataType dataType) throws XMLStreamException, SchemaException
    {
        // A null value is written as xsi:nil="true" on the element the caller has already opened,
        // so this must run before any content of that element is written, since StAX accepts
        // attributes only directly after a start tag.
        if ((value != null))
        {
            NamedIdHierarchy namedIdHierarchy = (NamedIdHierarchy)value;
            
            final Long id = namedIdHierarchy.getId();
            final String name = namedIdHierarchy.getName();
            final List parents = namedIdHierarchy.getParents();

            writer.writeStartElement("ns2", "NamedIDHierarchyValue", "urn:generic.ws.rightnow.com/v1_4");
            // ID is written as an empty element carrying the number in an id attribute, while Name
            // is written as text content; either one is left out when it is null.
            if (id != null)
            {
                writer.writeStartElement("ns3", "ID", "urn:base.ws.rightnow.com/v1_4");
                writer.writeAttribute("id", id.toString());
                writer.writeEndElement();
            }
            if (name != null)
            {
                writer.writeStartElement("ns3", "Name", "urn:base.ws.rightnow.com/v1_4");
                writer.writeCharacters(name);
                writer.writeEndElement();
            }
            
            // The parent check runs after ID and Name are written, so when the list does not hold
            // exactly one entry, the error from ErrorFactory is thrown with the
            // NamedIDHierarchyValue start tag and those children already on the writer. A null
            // parent list fails here on size().
            final int numOfParents = parents.size();
            if (numOfParents != 1)
            {
                throw ErrorFactory.create(40, (Object) "NamedIDHierarchyValue is not implemented yet");
            } 

            NamedId parent = (NamedId)parents.get(0);
            
            writer.writeStartElement("ns3", "Parents", "urn:base.ws.rightnow.com/v1_4");
            writer.writeAttribute("xsi", "http://www.w3.org/2001/XMLSchema-instance", "type", "n2:NamedReadOnlyID");
            writer.writeNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
            final Long parentId = parent.getId();
            final String parentName = parent.getName();
            if (parentId != null)
            {
                writer.writeStartElement("ns3", "ID", "urn:base.ws.rightnow.com/v1_4");
                writer.writeAttribute("id", parent.getId().toString());
                writer.writeEndElement();
            }
            if (parentName != null)
            {
                writer.writeStartElement("ns3", "Name", "urn:base.ws.rightnow.com/v1_4");
                writer.writeCharacters(parentName);
                writer.writeEndElement();
            }
            // The first end tag closes Parents and the second closes NamedIDHierarchyValue; for id
            // 7, name Sub and a parent with id 3, the output is NamedIDHierarchyValue holding ID
            // id="7", Name Sub and Parents with ID id="3".
            writer.writeEndElement();
            writer.writeEndElement();
        }
        else
        {
            writer.writeAttribute("xsi", "http://www.w3.org/2001/XMLSchema-instance", "nil", "true");
        }
    }

}
