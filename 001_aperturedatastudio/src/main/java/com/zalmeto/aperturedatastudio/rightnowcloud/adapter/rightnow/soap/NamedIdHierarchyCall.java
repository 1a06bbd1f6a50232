/*
 * Fetches the hierarchical value list for one field through the SOAP transport and returns it as
 * NamedIdHierarchy objects. getValuesForNamedIdHierarchy writes the field name, invokes the call,
 * and walks the response wrapper's children, parsing each Entry in turn.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

import java.util.ArrayList;

import static javax.xml.stream.XMLStreamConstants.END_ELEMENT;
import static javax.xml.stream.XMLStreamConstants.START_ELEMENT;

public class NamedIdHierarchyCall {

    private static String revision = "$Revision$";

    public static NamedIdHierarchyCall instance = new NamedIdHierarchyCall();

    /**
     * Same shape as the named-id values call but with no package scope. Returns one NamedIdHierarchy
     * per Entry in response order, or an empty list.
     */
    public ArrayList<NamedIdHierarchy> getValuesForNamedIdHierarchy(
            SoapTransport client,
            RequestContext context,
            String fieldName)
            throws SchemaException {

        try {
            XMLStreamWriter writer = client.beginEnvelope(context, ServiceOperation.GETVALUESFORNAMEDIDHIERARCHY);
            writer.writeStartElement("FieldName");
            writer.writeCharacters(fieldName);
            writer.writeEndElement();
            client.invoke(context);

            XMLStreamReader reader = client.getXmlReader();
            reader.require(START_ELEMENT, "urn:messages.ws.rightnow.com/v1_4", ServiceOperation.GETVALUESFORNAMEDIDHIERARCHY.getResponseName());
            ArrayList<NamedIdHierarchy> entries = new ArrayList<>();

            // The loop stops at the first END_ELEMENT seen between entries, which must be the
            // wrapper's end tag. Text events are skipped, and any child start tag other than Entry
            // throws.
            for (int event = reader.next(); event != END_ELEMENT; event = reader.next()) {
                if (event == START_ELEMENT) {
                    reader.require(START_ELEMENT, "urn:messages.ws.rightnow.com/v1_4", "Entry");

                    NamedIdHierarchy entry = new NamedIdHierarchy();
                    // parseElement must consume the whole entry and leave the reader on Entry's
                    // end tag. The next loop step then moves past it rather than ending the loop
                    // early.
                    entry.parseElement(reader, context);

                    reader.require(END_ELEMENT, "urn:messages.ws.rightnow.com/v1_4", "Entry");

                    entries.add(entry);
                }
            }
            reader.require(END_ELEMENT, "urn:messages.ws.rightnow.com/v1_4", ServiceOperation.GETVALUESFORNAMEDIDHIERARCHY.getResponseName());

            return entries;
        } catch (XMLStreamException ex) {
            // Any XMLStreamException, including a failed require check, is rethrown as error code
            // 40.
            throw ErrorFactory.create(40, ex);
        }
    }
}
