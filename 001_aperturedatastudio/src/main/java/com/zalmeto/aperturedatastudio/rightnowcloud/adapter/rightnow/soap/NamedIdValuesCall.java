/*
 * Fetches the named values for a field, optionally scoped by a package name, and returns them as
 * NamedId objects in response order. The request is written and invoked, then the response
 * wrapper's Entry children are parsed one by one into the returned list.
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

public class NamedIdValuesCall {

    private static String revision = "$Revision$";

    public static NamedIdValuesCall instance = new NamedIdValuesCall();

    public ArrayList<NamedId> getValuesForNamedId(
            SoapTransport client,
            RequestContext context,
            String packageName,
            String fieldName)
            throws SchemaException {

        try {
            XMLStreamWriter writer = client.beginEnvelope(context, ServiceOperation.GETVALUESFORNAMEDID);
            // PackageName is omitted entirely when null, so the request then names the field
            // alone.
            if (packageName != null) {
                writer.writeStartElement("PackageName");
                writer.writeCharacters(packageName);
                writer.writeEndElement();
            }

            writer.writeStartElement("FieldName");
            writer.writeCharacters(fieldName);
            writer.writeEndElement();

            client.invoke(context);

            XMLStreamReader reader = client.getXmlReader();
            reader.require(START_ELEMENT, "urn:messages.ws.rightnow.com/v1_4", ServiceOperation.GETVALUESFORNAMEDID.getResponseName());

            ArrayList<NamedId> entries = new ArrayList<>();

            // The loop ends at the first END_ELEMENT between entries, which must be the wrapper's
            // end tag. An empty wrapper gives an empty list, and any child that is not Entry
            // throws.
            for (int event = reader.next(); event != END_ELEMENT; event = reader.next()) {
                if (event == START_ELEMENT) {
                    reader.require(START_ELEMENT, "urn:messages.ws.rightnow.com/v1_4", "Entry");

                    NamedId entry = new NamedId();
                    // NamedId.parseElement must leave the reader on the Entry end tag for the
                    // check below to pass.
                    entry.parseElement(reader, context);

                    reader.require(END_ELEMENT, "urn:messages.ws.rightnow.com/v1_4", "Entry");

                    entries.add(entry);
                }
            }

            reader.require(END_ELEMENT, "urn:messages.ws.rightnow.com/v1_4", ServiceOperation.GETVALUESFORNAMEDID.getResponseName());

            return entries;
        } catch (XMLStreamException ex) {
            throw ErrorFactory.create(40, ex);
        }
    }
}
